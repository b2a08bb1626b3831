/*
 * Drives a radio playlist screen. It shows a list of tracks, binds to a playback service and an
 * audio cache service in onStart and unbinds in onStop, and turns button, row and menu events into
 * intents started on those services. The playlist is either built straight from track resource
 * arrays or, when it can be expanded, loaded and saved through a playlist manager service. The
 * manager reports back by local broadcast to PlaylistManagerReceiver, which installs the new list,
 * syncs it to the service and refreshes the adapter. AudioServiceReceiver updates the title,
 * elapsed time, play and pause buttons and a blinking paused indicator, but only while the service
 * holds this screen's playlist. Track info is fetched by a lookup task chosen in onPrepareDialog,
 * and its result fills the trackInfo fields that the info dialog reads when prepared.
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
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's row
 * click and context menu listener, so one object receives list taps, menu building and menu
 * selection. Screen state lives in instance fields that onSaveInstanceState writes and onCreate
 * reads back. The service bindings and broadcast receivers are set up in onStart and torn down in
 * onStop.
 */
public class Radio83197 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker themeChecker = new ParentChecker();

    // Request codes; the first three are also the context menu groups for the ringtone types.
    private static final int REQ_PERMISSION_RINGTONE = 1;
    private static final int REQ_PERMISSION_NOTIFICATION = 2;
    private static final int REQ_PERMISSION_ALARM = 3;
    /**
     * Request code for the system screen that grants the write-settings permission.
     * onActivityResult matches on it and then resumes the ringtone flow from the stored
     * permissionRequestCode and pendingRingtoneType. Its value lies outside 1 to 3, so it cannot
     * collide with the storage permission requests.
     */
    private static final int REQ_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Managed dialog id for the track info dialog; the progress dialog shown while info is fetched
     * uses the literal id 3 throughout, in showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Keys in this activity's own preferences, from getPreferences. saveListPosition writes all
     * three, but only the list index is read back, by restoreListPosition, where a missing value
     * reads as 0, the top of the list.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for state that onSaveInstanceState writes and onCreate reads back; the track
     * info text fields and the scroll offset use literal keys instead.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastBadHtml, the stream URL whose status page came back empty, so a recreated activity
     * still skips fetching it again.
     */
    private static final String SAVE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Holds refreshSpinning, whether a spinner start is still waiting; onCreateOptionsMenu starts
     * the spinner when this comes back true.
     */
    private static final String SAVE_PROGRESS_IS_SHOWING = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";

    /**
     * Extra key for the player type; every play or start intent sent from here puts 3 under it,
     * the same value written to audioService.playerType.
     */
    private static final String INTENT_EXTRA_PLAYER_TYPE = "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE";
    /**
     * Extra key under which the service's NOW_PLAYING_TEXT_CHANGED broadcast carries the title to
     * show.
     */
    private static final String INTENT_EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT";

    /**
     * Dominant colour from the toolbar swatch, used as the music controls background; it changes
     * only when onToolbarSwatchReady gets a value other than -1.
     */
    private int toolbarBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved with the
     * instance state, reapplied in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * outlive the binding that onStop releases; every user checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until onStop unbinds or the connection
     * drops; onStart binds only while it is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; while it is null, the context menu handlers fall back to starting
     * AudioCacheService with an action intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it from the trackInfo fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved with the instance state
     * and applied by a posted scrollTo when the dialog is prepared; every path that opens a fresh
     * dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's model: setTrackInfo, TrackTagsListener and
     * ShowTrackDialogRunnable write them, onPrepareDialog shows each non-empty one, and they
     * round-trip through the instance state so a rebuilt dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set by the track info menu entry just before the progress
     * dialog is shown. Non-null means a lookup is running or about to start; it is cleared when a
     * result is shown or the lookup is cancelled, and saved across recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * every result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose status lookup came back empty, written by
     * RadioActivityLoadListener and compared by hasHtmlChanged. volatile makes a write from one
     * thread visible to later reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the manager can expand. It decides whether
     * onCreate loads through the manager or builds the list directly, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of the
     * service connection or refreshPlaylistAdapter first has both a playlist and a service
     * consumes it and clears it, so auto-play is tried at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu; null until the menu is built, or when the refresh
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays it, and startRefreshProgress clears it once the spinner is really started.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; it is set only when the playlist is expandable,
     * so a list built straight from resources offers no refresh.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After the service connects it can be the very object the
     * service holds, so changes to it, such as the current index, reach the service's list too.
     */
    private Playlist playlist;
    private CacheListener playlistFetcher;
    /**
     * Looked up lazily by resetSeekBar and forgotten in onStop; while it is null the progress
     * paths update only the elapsed time text.
     */
    private SeekBar seekBar;
    /**
     * Elapsed time text, found on first use by setCurrentTimeText; it is also the view the paused
     * blink toggles and the one progressUpdater reposts on when there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * Cached title view. playTrack and onStop set it back to null, and updateNowPlayingUi rewrites
     * the title only while it is null, so clearing it is how a new title gets pushed.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource id of the app label, looked up once in onCreate; share falls back to a
     * message naming the app when there is no track text.
     */
    int appNameId = -1;
    /**
     * Ringtone request carried across the permission dialogs and the settings screen: the request
     * code (1 to 3) picks the sound type and pendingRingtoneType holds the list position of the
     * item. -1 in either means nothing is pending, and each exit path sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and text, replaced by applyToolbarColor; secondaryColor is
     * derived from it through the toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true between the player connection's callback and onStop. bindRequested
     * marks a bind already asked for, so onStart does not bind a second time while the first is
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the sound and share context entries; onCreateItemContextMenu adds an entry only
     * when its switch is on and onContextItemSelected checks it again. With the values set here,
     * only share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is pinned to the toolbar with an icon; when false, it is removed
     * from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so it posts to the main looper; lookup results
     * reach the UI through it.
     */
    final private Handler mainHandler = new Handler();
    /**
     * Display rotation taken in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it takes priority
     * over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it takes the service object, refreshes the
     * controls, adopts or hands over the playlist and runs the one-time auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException. If
            // serviceRef yields null, audioService stays null and the checks below skip the
            // playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            updateNowPlayingUi();
            // A service paused on this playlist makes the elapsed time blink, as a Paused state
            // broadcast would.
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Without a playlist yet, as while the manager is still loading, nothing is handed
            // over and the auto-play flags stay set for refreshPlaylistAdapter.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service whose playlist is non-empty keeps it unless it isSameAs this one; a
                // null or empty list in the service is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Work with the service's copy of this playlist.
                        playlist = servicePlaylist;
                        // 3 is the player type every play path here writes to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so this screen's playlist becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // A track index from the launch intent wins over the default of playing the first
                // track. As in refreshPlaylistAdapter, either starts only when the service is
                // stopped, or paused on another playlist. Both flags are cleared so auto-play
                // happens only once per launch.
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another playlist gives true, so the launch takes
                // over; paused on this same playlist gives false, so the user's paused track is
                // left alone. A playing service always gives false.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here keeps the fallback below from also playing track 0.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; while bound, the context menu and CacheSyncTask call it
     * directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchFile runs before mergeAndDelete, so the service is already on
            // "audio_cache.dat" when it is asked to fold in and remove "Radio83197_cache.dat".
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83197_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears playlistFetcher together with the flag; audioCacheService itself is not
            // cleared.
            playlistFetcher = null;
            isCachingEnabled();
        }
    };

    /**
     * Paused indicator: each run of this callback shows or hides the elapsed time text, so one
     * full on and off blink takes two runs.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Example: blinkOn starts false, so the first run hides the text and sets blinkOn,
                // the second shows it again, and so on.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself one second later for as long as the service reports playing, so a single post
     * from updateNowPlayingUi keeps the time ticking until playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar, both the bar and the text move and the next run is posted on
                // the seek bar.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition gives -1 when there is no position; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text moves and the next run is posted on the time
                // view.
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "Listening to" text for an item: its title with artist, album and year,
     * followed by its URL when it can be shared.
     */
    private String getNowPlayingText(AudioItem item) {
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
                // Details go in parentheses after the title, comma separated in the order artist,
                // album, year, skipping empty ones. Example: title "Song", artist "Band", no album
                // and year "1999" give "Song (Band, 1999)"; album "LP" and year only give "Song
                // (LP, 1999)"; year only gives "Song (1999)".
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
                // A remote item gets its uri after a space; the title is non-empty on this branch,
                // so the space is always added.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used, and with neither the text stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is wrapped by the listening_to format.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and list position first, because the explanation dialog, the system
     * request and onRequestPermissionsResult finish later and read them back from the fields. Only
     * when storage write permission is already held does it set the sound at once and clear the
     * fields.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        // Without WRITE_EXTERNAL_STORAGE it either explains first with a dialog or asks the system
        // directly; both paths return with the pending fields still set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system for the permission under the stored code;
                                // Cancel drops the pending request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio83197.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                } else {
                                    permissionRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under this request code, which maps
            // it back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map one to one onto RingtoneManager types: 1 ringtone, 2 notification, 3
        // alarm; any other code sets nothing.
        switch (requestCode) {
            case REQ_PERMISSION_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_PERMISSION_NOTIFICATION:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_PERMISSION_ALARM:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Sends the LOAD action to the playlist manager with the file name and maxAge in milliseconds
     * as its maximum age extra; onCreate passes 0 while an info dialog is showing or pending. The
     * result comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {

        // Load the saved playlist, or have the manager report that there isn't one.

        Intent launchIntent = new Intent("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.action.LOAD",
                null, this, Radio83197_PlaylistManager.class);
        String filename = "Radio83197_playlist.json";
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(launchIntent);
    }

    /**
     * Ends a lookup and shows its result. The lookup fields are cleared at once on the calling
     * thread; the dialog work is posted to the main handler, which closes the progress dialog,
     * fills the trackInfo fields, resets the scroll and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog on first use and calls onPrepareDialog every
                    // time, which copies the fields just set into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrack = null;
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
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * one object, then stores its name under PLAYLIST_MODE in the audio preferences, where
     * getPlaylistMode reads it back. A null or empty message skips the toast, which is how the
     * options menu sets the mode without one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern for repeat mode, except the service gets it through setRepeatMode rather than
     * by editing its playlist, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Fills the track info fields from an item and, for streams, its Shoutcast metadata.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String text;
        // StreamMetadata.empty() is compared by identity, so only that returned instance, or null,
        // counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String cr = System.getProperty("line.separator");
            // With a song title, the dialog title is the station title, a blank line and the song;
            // otherwise just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + cr + cr + metadata.getSongTitle() : item.title;
            // One line each for online status, current and unique listeners, peak, maximum and
            // bitrate, joined with the platform line separator.
            text = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(cr)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(cr)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(cr)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(cr)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        // Artist, album and year are blanked, so values left by an earlier file lookup do not show
        // here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside calls the cancel listener instead, so callers clear pending state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing this screen's playlist; in every other case,
     * including the service playing another list, play is shown. Both buttons are looked up once
     * and cached.
     */
    public void updatePlayPauseButtons(boolean playing) {

        // Don't show play and pause at the same time, ever.

        boolean exists = playing && isServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (exists) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (exists) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fixed switch for this screen: seeking is off.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path getCachedPath
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Returns false for a null URL, so a stream without one never has its status fetched.
     */
    private boolean hasHtmlChanged(String url) {

        // A stream whose status page was last found unreadable is not fetched again.

        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then explains why settings must be written. OK opens the
     * system's manage-write-settings screen, whose return arrives in onActivityResult; Cancel or
     * back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                            startActivityForResult(intent, REQ_PERMISSION_WRITE_SETTINGS);
                        } else {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track
     * selected when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service there is nothing to carry over; the new list is
            // simply handed to it below.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Three cases: the service holds a list that isSameAs this screen's, so only the
                // state is copied; it matches neither list, so the method returns with no change;
                // or it matches only the new list, so the service's current track is located in
                // it.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index points at the item it reports as current, that index
                    // is used in the new list as is. Otherwise the item is searched for in the new
                    // list, first as an item and then by uri; found at 2, the new list selects 2.
                    // An index not valid for the new list leaves its selection unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // In both remaining cases the new list takes on the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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
     * Fixed switch: the screen always has a time display.
     */
    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. -1 means use the toolbar
     * theme's primary colour; since -1 is also opaque white as an ARGB int, white always takes the
     * theme path. When the theme attribute is missing, the previous primaryColor stays.
     */
    private void applyToolbarColor(int color) {

        if (color == -1) {
            int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeID));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor defaults to the primary colour and is replaced by the theme's secondary
        // colour when the toolbar theme exists.
        secondaryColor = primaryColor;
        int newThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (newThemeID != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, newThemeID), primaryColor);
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
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for the ringtone type only, a phone radio. Each failure shows its own long
     * toast and stops; success hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work happens in SetRingtoneService; its RINGTONE_SET or ERROR broadcast
                    // reaches SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the elapsed time text in the music controls.
     * @param title
     */
    private void setCurrentTimeText(final String title) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    /**
     * Fixed switch: the now playing text is always shown.
     */
    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Selects the track in this screen's playlist; then, only if the adapter has an item at that
     * position and a service reference exists, hands the playlist to the service and sends a play
     * intent with the index. Otherwise only the selection changes.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // Relies on recyclerView, which onCreate sets.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(track) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi write the new title.
            trackTitleView = null;
            // If the binding was dropped, the same play intent is used to bind again and the
            // connection callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Sets the track title in the music controls.
     * @param title
     */
    private void setTrackTitle(final String title) {

        // statusText is updated even when the view cannot be found, so the title survives in the
        // saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Fixed switch: caching is reported as off, and the service connection passes this false to
     * setAutoPlay.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Names the sound type for toasts; only the three RingtoneManager types are accepted, and any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resID;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resID);
    }

    /**
     * Builds "radio_event" from the fixed word.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. It first stores a playlist built without adding tracks, carrying the folder,
     * modes and id, as the manager's current playlist, then starts the spinner; the
     * PLAYLIST_EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {

        Intent launchIntent = new Intent("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83197_PlaylistManager.class);
        Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
        pex.folder = "Radio83197/radio_playlist_17";
        pex.source = Playlist.PlaylistSource.AUTOMATIC;
        pex.shuffleMode = getPlaylistMode();
        pex.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, as on the non-expandable path in onCreate.
        pex.id = getClass().getName();
        Radio83197_PlaylistManager.setCurrentPlaylist(pex.build());
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83197_track_files);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83197_track_titles);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83197_track_descriptions);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83197_track_types);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83197_playlist.json");
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(launchIntent);
        startRefreshProgress();
    }

    /**
     * Creates the list adapter the first time, or points the existing one at the current playlist,
     * then scrolls to the saved position. With both a playlist and a service it also runs the
     * one-time auto-play; otherwise the flags stay set for the service connection.
     */
    private void refreshPlaylistAdapter() {

        if (this.recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context and as the row click and context menu
            // listeners.
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, this.playlist, R.layout.audio_list_row_radio83197);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSameAs(servicePlaylist);
                // Starts only when the service is stopped, or paused on another playlist; the
                // track index is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for audio settings, separate from getPreferences in
     * saveListPosition, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored PLAYLIST_MODE first, then this playlist's mode, then
     * the service's, then SEQUENTIAL. A stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Scrolls to the saved first visible row, 0 when nothing was saved.
     */
    private void restoreListPosition() {

        // Get and set position in list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, as with an empty list, together with
     * the playlist's playback state name and current index.
     */
    private void saveListPosition() {

        // Save position in list, so we'll always know where we were.
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt(PREF_LIST_INDEX, firstPos);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Ends the blink with the text visible, so a stop between ticks never leaves it hidden;
     * nothing happens while the time view has not been found.
     */
    private void stopBlinking() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs this screen's; the controls and
     * the audio receiver act only in that case.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases this reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Zeros the seek bar, looking it up on first use, and sets the time text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reports false only when a TelephonyManager exists and says the phone type is none; a missing
     * manager counts as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        } else {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            } else {
                return true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show the spinner; a start requested before the
     * menu exists is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start it once the menu item exists.
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    /**
     * Refreshes the controls from the service, but only when it holds this playlist. An active
     * service updates the time and, while playing, schedules progressUpdater; an inactive one
     * shows 0:00. The title is written only when the cached title view was cleared.
     */
    private void updateNowPlayingUi() {

        if (audioService != null && isServicePlaylist()) {

            if (audioService.isActive()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends SAVE to write "Radio83197_playlist.json". The intent carries only the file name; the
     * playlist itself goes through setCurrentPlaylist, set just before the service is started.
     */
    private void savePlaylist() {

        Intent launchIntent = new Intent("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.action.SAVE",
                null, this, Radio83197_PlaylistManager.class);
        String filename = "Radio83197_playlist.json";
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        Radio83197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(launchIntent);
    }

    /**
     * Ignores negative positions such as RecyclerView.NO_POSITION, then plays the tapped row and
     * logs a play event.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String eventParam = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83197");
    }

    /**
     * Builds a row's menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row position, which is how
     * onContextItemSelected knows both. Sound entries appear only when their switch is on, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {

        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83197_activity_title);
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
        // Class names of the parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If the permission is now held and a request is
     * pending, the storage permission step runs next with the stored values; otherwise the pending
     * request is dropped. Every result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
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
     * Routes the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it holds this playlist and otherwise just move the
     * selection and redraw the list; shuffle and repeat change modes with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            switch (view.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        // Play always hands this playlist to the service first, so it starts the
                        // list shown here at its current index, or at 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);
                        startService(intent);
                        String eventName = getEventName();
                        String eventParam = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83197");
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    if (isServicePlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Not playing this playlist, so just move the selection.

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
                    break;
                }

                case R.id.next: {
                    if (isServicePlaylist()) {

                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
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
                    // The toggle reads the stored mode through getPlaylistMode, so it flips
                    // whatever was saved last.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {

                    // Repeat: Off --> One --> All --> Off

                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    // A playlist without a repeat mode counts as OFF, so the first press sets
                    // ONE_TRACK.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }

        }
    }

    /**
     * This listener handles context menu item clicks.
     *
     * @param item The menu item that was clicked
     * @return true if the item was handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int pos = item.getItemId();

        // The item id is the list position; -1 means there is no item.

        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        boolean notify = false;

        // The group id picks the action. Groups 1 to 4 and 6 come from onCreateItemContextMenu;
        // every handled group returns true even when its switch is off or it finds nothing to act
        // on.
        switch (item.getGroupId()) {

            case 1:
                // Set as Ringtone
                if (ringtoneEnabled) {

                    // Ringtone flow: without write-settings permission the settings screen comes
                    // first and onActivityResult resumes; then the storage permission step, and
                    // finally setRingtone, either directly or through onRequestPermissionsResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQ_PERMISSION_RINGTONE, pos);
                    } else {
                        requestWriteSettingsPermission(REQ_PERMISSION_RINGTONE, pos);
                    }
                }
                break;

            case 2:
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQ_PERMISSION_NOTIFICATION, pos);
                    } else {
                        requestWriteSettingsPermission(REQ_PERMISSION_NOTIFICATION, pos);
                    }
                }
                break;

            case 3:
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQ_PERMISSION_ALARM, pos);
                    } else {
                        requestWriteSettingsPermission(REQ_PERMISSION_ALARM, pos);
                    }
                }
                break;

            case 4:
                // Share

                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {

                            String text = getNowPlayingText(item1);
                            if (text.length() == 0) {

                                text = getString(R.string.listening_to, AppLabels.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

            case 6:
                // Track info: show the progress dialog, which starts fetching the info.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the lookup.
                        pendingTrack = item1;
                        showDialog(3);
                    }
                }
                break;

            // Download then play: a play intent for the service, carrying the track index, player
            // type, playlist id, the manager's preferences name, the title and a PendingIntent
            // that reloads the playlist file, is wrapped in a PendingIntent and handed to the
            // cache service with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {

                        // Each PendingIntent takes a fresh code from RequestCodes.next(), so one
                        // does not match and replace another built from a similar intent.
                        int startReqCode2 = RequestCodes.next();

                        Playlist pl2 = playlist;
                        String trackTitle = item1.title;
                        Intent startIntent2 = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent2.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", pos);
                        startIntent2.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);

                        if (pl2 != null) {
                            startIntent2.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", pl2.id);
                        }
                        startIntent2.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83197_PlaylistManager.getPreferencesName());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent2.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
                        }

                        Intent refreshIntent = Radio83197_PlaylistManager.createLoadIntent(this, "Radio83197_playlist.json");
                        startIntent2.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), refreshIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, startReqCode2, startIntent2, 0);
                        if (pi != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // request goes as a DOWNLOAD intent with autoplay set and the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                String url = item1.uri;
                                audioCacheService.download(url, false, true, pi);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
                                intent2.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pi);
                                startService(intent2);
                            }
                            String eventName = getEventName();
                            String eventParam = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83197");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same DOWNLOAD request with autoplay false, or requestDownload
            // when bound.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(item1.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(pos);
                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83197");
                break;

            case 16:
                // Pause, only if this is the track the service is on.

                if (audioService != null && playlist != null) {
                    // The row must be the selected one of the playlist the service holds, so
                    // another list's playback is never paused from here.
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop, only if this is the track the service is on.

                if (audioService != null && playlist != null) {
                    // Same guard as pause: only the selected row of the playlist the service holds
                    // can be stopped.
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Reset the cached download progress of the item.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    // For the current track the service's position is reset too; for any other row
                    // only the cached progress is zeroed, and only when the cache service is
                    // bound. The list is redrawn whenever one of these resets happened.
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, directly when bound or through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(item1.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in order: music controls, button listeners and list, restored state,
     * auto-play decision, playlist source, volume keys, ad, rotation and colours. The playlist
     * source comes after the restore, since whether the info dialog is showing or pending picks
     * the maximum age of the saved playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83197_activity_title);

        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            // Replaces the stub with the radio controls layout; NO_ID as inflated id leaves the
            // inflated view with its own layout id.
            view.setLayoutResource(R.layout.radio_controls);
            view.setInflatedId(View.NO_ID);
            View stub = view.inflate();
            // If nothing was inflated the stub is hidden.
            if (stub == null) {
                view.setVisibility(View.GONE);
            }
        }

        // Add listener to Play button

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Add listener to Pause button

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Add listener to Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD7_HTML);
            pendingTrack = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            // A restored lookup in progress also counts as pending info, even if the dialog was
            // not yet showing.
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restored here and applied by the posted scroll when the dialog is next prepared.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner flag is replayed by onCreateOptionsMenu; needRefresh decides whether the
            // refresh item appears.
            refreshSpinning = savedInstanceState.getBoolean(SAVE_PROGRESS_IS_SHOWING);
            needRefresh = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);

        } else {
            trackInfoPending = false;
        }

        boolean autoPlayFromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is used only on a fresh launch; a recreated activity never
            // takes a track from it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlayFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            autoPlayFromNotification = false;
        }

        // Example: a fresh launch without the fromNotification extra sets autoPlayPending, so the
        // first track plays once service and playlist are ready; a launch with fromNotification
        // true, or a recreation, does not.
        autoPlayPending = (savedInstanceState == null) && !autoPlayFromNotification;

        // Read the playlist, or build it from the resources if it can't be expanded.

        if (!Radio83197_PlaylistManager.isLoading(this)) {

            // The manager is not loading, so the playlist is requested or built now; otherwise
            // only the flags and the spinner are set below.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83197_track_types,
                    R.array.Radio83197_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The saved file is requested with a maximum age of 86,400,000 ms, that is 24
                // hours, only when no info dialog is showing or pending; otherwise the maximum age
                // is 0.
                boolean useCache = !showingTrackInfo && !trackInfoPending;
                long maxAge = useCache ? 86400000L : 0L;
                loadPlaylist(maxAge);    // Load and use saved playlist or expand default playlist if there isn't one.
            } else {
                // A non-expandable playlist is built straight from the four track resource arrays,
                // with the stored shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
                pex.folder = "Radio83197/radio_playlist_17";
                Playlist.PlaylistExpander pex2 = pex.addTracks(this,
                        R.array.Radio83197_track_files,
                        R.array.Radio83197_track_titles,
                        R.array.Radio83197_track_descriptions,
                        R.array.Radio83197_track_types);
                pex2.source = Playlist.PlaylistSource.AUTOMATIC;
                pex2.shuffleMode = getPlaylistMode();
                pex2.repeatMode = Playlist.RepeatMode.OFF;
                pex2.id = getClass().getName();
                playlist = pex2.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy: a fresh start works out expandability itself, while a
            // restored one already read it from the bundle. The spinner shows only while the
            // manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83197_track_types,
                        R.array.Radio83197_track_files);
            }
            if (Radio83197_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded now and again when onDelayedAdLoad runs.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's primary colour.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog gets a view filled later in onPrepareDialog,
     * and OK and cancel both clear showingTrackInfo so it is not restored. The progress dialog is
     * indeterminate, and cancelling it cancels the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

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

            // Progress dialog shown while the track info is fetched.

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Only a running task is cancelled; removeDialog then discards the dialog
                        // so the next request prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                // This way, if our id isn't recognized, let the superclass' method handle it.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins or removes the share item, and keeps the refresh item only when
     * needRefresh is set, replaying a spinner start requested before the menu existed. The refresh
     * item reference is reset to null whenever the item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption) {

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

        if (needRefresh) {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // super is called through an overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that do their work mark complete and return true; the rest,
     * including the two shuffle items, also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean complete = false;

        switch (item.getItemId()) {

            // The item only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                complete = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistAdapter return to it once
                // the expanded playlist arrives.
                saveListPosition();

                // Always get a new playlist.

                expandPlaylist();

                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83197");
                complete = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    complete = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    complete = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    complete = true;
                }
                break;

            case R.id.share:

                // Share text in order of preference: the service's now playing text unless it is
                // the no_track placeholder, with the uri of a remote current item appended; else
                // the selected item of this playlist; else a message naming the app. Example: now
                // playing "Song" from a remote item gives the listening_to text for "Song", a
                // space and the uri.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }

                    // If we're playing a track that has a URL, append the URL.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                complete = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                complete = true;
                break;

            default:
                break;
        }

        // complete short-circuits, so super runs only for items not handled here.
        return (complete) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state whenever the screen is paused.
     */
    @Override
    public void onPause() {

        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Prepares a managed dialog each time it is shown. For the info dialog each section (artist,
     * album, year, stream status, description) is shown with its heading and rule only when its
     * text is non-empty. For the progress dialog it starts the lookup matching the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    /*
                     * Track Title
                     */

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    /*
                     * Artist
                     */

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView val = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (val != null) {
                            val.setText(trackInfoArtist);
                            val.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (val != null) {
                            val.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Album
                     */

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    val = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (val != null) {
                            val.setText(trackInfoAlbum);
                            val.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (val != null) {
                            val.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Year
                     */

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    val = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (val != null) {
                            val.setText(trackInfoYear);
                            val.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (val != null) {
                            val.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Shoutcast Metadata
                     */

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    val = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (val != null) {
                            val.setText(trackInfoShoutcast);
                            val.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (val != null) {
                            val.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Description
                     */

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    val = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (val != null) {
                            val.setText(trackInfoDescription);
                            val.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has been laid out
                            // with the new text, rather than during preparation.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Restore the scroll position saved with the instance state.
                                                sv.scrollTo(0, Radio83197.this.trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (val != null) {
                            val.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                AudioItem currentTrack = pendingTrack;
                // With no pending track the progress dialog is removed through a posted runnable,
                // after showDialog has finished, rather than while it is being prepared.
                if (currentTrack == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }

                // Start a task that gets the info for the kind of track: stream, asset or remote file.

                if (currentTrack.type.isLiveStream()) {

                    // Streaming track: read the server's status page, unless it was unreadable last time.

                    if (hasHtmlChanged(currentTrack.uri)) {

                        // Live streams fetch the server's status unless that URL came back empty
                        // last time. pendingTrack stays set while the task runs, so it is saved
                        // with the instance state.
                        pendingTrack = currentTrack;

                        RadioActivityLoadListener loadListener = new RadioActivityLoadListener(this, currentTrack);
                        StreamInfoTask task = new StreamInfoTask(loadListener);
                        trackInfoTask = task;
                        task.execute(currentTrack.uri);
                    } else {
                        // A URL that failed last time opens the info at once with the empty
                        // metadata and no fetch.
                        showTrackInfo(currentTrack, StreamMetadata.empty());
                    }
                } else {
                    // non-streaming track.

                    pendingTrack = currentTrack;
                    TrackTagsListener onLoadFinished = new TrackTagsListener(this, currentTrack);
                    // Files bundled as assets are read through a file descriptor; any other file
                    // goes to RemoteInfoTask with its uri.
                    if (currentTrack.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(onLoadFinished);
                        trackInfoTask = task;
                        try {
                            String assetName = currentTrack.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // An asset is opened under the playlist's folder when there is one.
                            // Example: folder "Radio83197/radio_playlist_17" and uri "a.mp3" open
                            // "Radio83197/radio_playlist_17/a.mp3".
                            if ((folder != null) && (!"".equals(folder))) {
                                assetName = folder + "/" + assetName;
                            }
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            // openFd throws for a missing or compressed asset; the lookup is then
                            // abandoned and the dialog shows the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ShowTrackDialogRunnable(this, currentTrack));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(onLoadFinished);
                        trackInfoTask = task;
                        String uriString = currentTrack.uri;
                        task.execute(uriString);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step: a grant sets the sound type matching the request code
     * for the stored position; a denial, or an empty result as when the request is interrupted,
     * does nothing. The pending fields are cleared for every code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On coming back from stopped, an expandable playlist is refreshed according to the manager's
     * saved status: EXPANDED triggers a new expansion, SAVED reloads the file with a one-day
     * maximum age, and any other status leaves it as is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetState();

            PlaylistStatus status = Radio83197_PlaylistManager.readStatus(this);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, the failed stream URL, the info dialog text and scroll, the menu flags and
     * the title. The scroll offset is read from the live view, and written, only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a non-null pending track is saved, so its absence on restore means no lookup was
        // running.
        if (pendingTrack != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(SAVE_LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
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

        outState.putBoolean(SAVE_PROGRESS_IS_SHOWING, refreshSpinning);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds to both services, registers the three local receivers and
     * refreshes the controls. Each registration is guarded by a null check and onStop unregisters
     * and nulls them, so start and stop can alternate without double registration.
     */
    @Override
    public void onStart() {

        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action intent is used only to bind; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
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
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service reference is still null this does nothing, and the connection callback
        // runs it again once bound.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services, unregisters the receivers, forgets the cached title view and seek
     * bar, and stops the spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist if it's expandable and not already being saved.
        if (playlistExpandable && !Radio83197_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        // Dropping the title view makes the next updateNowPlayingUi write the title afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Colours the music controls background with the dominant colour unless it is -1, and tints
     * the controls with the vibrant colour, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {

        if (dominantColor != -1) {
            toolbarBackgroundColor = dominantColor;
            LinearLayout llButtons = (LinearLayout) findViewById(R.id.music_controls);
            if (llButtons != null) {
                llButtons.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColor(vibrantColor);
    }

    /**
     * The superclass's version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Content layout for the screen, set through the superclass's setContentView hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the track info from a stream's Shoutcast status.
     */
    private static class RadioActivityLoadListener implements StreamInfoTask.DownloadListener2 {

        final Radio83197 activity;
        final AudioItem item;

        RadioActivityLoadListener(Radio83197 act, AudioItem item) {
            activity = act;
            this.item = item;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            // Remember a stream whose status page couldn't be read, so it isn't fetched again.
            if (metadata == null || metadata == StreamMetadata.empty()) {
                activity.lastBadHtml = item.uri;
            }
            // showTrackInfo posts the UI work to the main handler, so the dialog opens on the main
            // thread whatever thread delivers this callback.
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Shows the track info read from the tags of a file.
     */
    private static class TrackTagsListener implements TrackInfoListener {

        final Radio83197 activity;
        final AudioItem item;

        TrackTagsListener(Radio83197 act, AudioItem item) {
            activity = act;
            this.item = item;
        }

        /**
         * Reads the tags, clears the lookup fields, then posts the dialog work to the main thread.
         * A null info or an empty tag title leaves the item's own title, and the stream status
         * text is blanked.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            final String title = info != null ? info.title : null;
            final String album = info != null ? info.album : null;
            final String artist = info != null ? info.artist : null;
            final String year = info != null ? info.year : null;
            activity.trackInfoTask = null;
            activity.pendingTrack = null;
            activity.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(3);
                    activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    activity.trackInfoAlbum = album;
                    activity.trackInfoArtist = artist;
                    activity.trackInfoYear = year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Shows the track info that the item itself holds.
     */
    private static class ShowTrackDialogRunnable implements Runnable {

        final Radio83197 activity;
        final AudioItem item;

        ShowTrackDialogRunnable(Radio83197 act, AudioItem item) {
            activity = act;
            this.item = item;
        }

        /**
         * Used when an asset cannot be opened: shows the item's own title and description with no
         * metadata.
         */
        @Override
        public void run() {
            activity.removeDialog(3);
            activity.setTrackInfo(item, null);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog when there is no track to get info for.
     */
    private static class TrackInfoErrorRunnable implements Runnable {

        final Radio83197 activity;

        TrackInfoErrorRunnable(Radio83197 act) {
            activity = act;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown once the sound has been set.
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown either.
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install the new playlist with
     * repeat off and the stored shuffle mode, sync it to the service and redraw the list; LOADED
     * also saves and refreshes the controls, EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced: the service counts as on this
                // screen's list when it has no playlist or its playlist isSameAs the old one.
                boolean isPlayingThis = false;
                if (audioService != null) {
                    Playlist svcPl = audioService.getPlaylist();
                    isPlayingThis = (svcPl == null || svcPl.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio83197_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // isPlayingThis can only be true when the service reference existed above, so
                    // the service gets the new list too.
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    hasTimeDisplay();
                    updateNowPlayingUi();
                    // A service paused on this list restarts the blink, as in the connection
                    // callback.
                    if (audioService != null && isServicePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }

            } else if ("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingThis = false;
                if (audioService != null) {
                    Playlist svcPl = audioService.getPlaylist();
                    isPlayingThis = (svcPl == null || svcPl.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio83197_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorCode = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (errorCode != null) {

                    // valueOf throws IllegalArgumentException if the status names no
                    // PlaylistStatus constant; a missing extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);

                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Updates the music controls when the audio service reports a change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored, so this screen's controls
            // follow only its own list.
            if (!isServicePlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing shows the pause button, takes the new title from the service and
                    // zeroes the time.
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

                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isSeekEnabled();
                        hasTimeDisplay();
                        // updateNowPlayingUi starts progressUpdater while the service is playing.
                        updateNowPlayingUi();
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

                // Every state change redraws the list, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                hasNowPlayingText();
                String text = intent.getStringExtra(INTENT_EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows the no_track placeholder. Non-empty text while the service is
                // stopped blanks the title instead, unless it already shows the placeholder;
                // example: stopped with title "Song" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and
     * with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio83197 activity;

        /**
         * Runs off the main thread and returns whether any cache state changed. For each item
         * already in the cache it matches the complete flag to the file on disk, starts queued
         * downloads when allowed, marks items stopped that are marked playing but are no longer
         * the service's track, and then gives the current track the service's state. Without a
         * service only the file matching runs.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {

                // The flag from NetworkState.isAvailable gates the file checks; the one from
                // isDownloadAllowed gates starting queued downloads.
                boolean storageAvailable = NetworkState.isAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingLastSetList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is tested against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isPlayingLastSetList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String key = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(key)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // Example: an item marked complete whose file is gone becomes
                                // incomplete; an item in DOWNLOADED state but not complete becomes
                                // complete if its file exists, or returns to NONE if not.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start a queued download when the network allows it; items no
                                // longer playing are marked stopped.

                                CacheItem.CacheState oldState = cacheItem.state;
                                // oldState is the state read before the changes above.
                                if (networkAvailable && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING
                                        || oldState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingLastSetList || !currentTrack)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes the state of the service.

                            if (isPlayingLastSetList && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its state, and continue skips marking a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
