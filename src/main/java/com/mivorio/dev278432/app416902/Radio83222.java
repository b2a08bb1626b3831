/*
 * Shows one radio playlist, controls AudioService playback through intents, and shows per-track
 * info dialogs. A fixed playlist is built in onCreate from resource arrays. An expandable one is
 * loaded or expanded by Radio83222_PlaylistManager, whose answers arrive as local broadcasts at
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop undoes each step, so the bind flags and receiver fields must stay paired.
 * Track info is a chain: a context menu choice sets pendingTrack and shows the progress dialog,
 * onPrepareDialog starts a lookup task, and the trackInfo fields are read when the info dialog is
 * prepared.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity handles its own control button clicks and also serves as PlaylistAdapter2's row
 * click and context menu listener; refreshPlaylistView hands it to the adapter as this.
 */
public class Radio83222 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * File name used for every load, expand and save request and for the load PendingIntent built
     * for download-and-play, so all of them work on the same stored playlist.
     */
    private static final String SAVED_PLAYLIST = "Radio83222_playlist.json";
    /**
     * Keys in this activity's own getPreferences file. saveScrollPosition writes all three, and
     * only PREF_LIST_INDEX is read back, by restoreScrollPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Context menu group ids. onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Used as the request code for requestPermissions and as the selector for the sound type
     * afterwards.
     */
    private static final int PERMISSION_REQUEST_RINGTONE_ACCESS = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Ids of the two managed dialogs. Preparing DIALOG_GETTING_TRACK_INFO starts the lookup, and
     * showTrackInfo removes it before showing DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_PREFS = 50;
    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this activity
     * hands its playlist to the service or starts playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * Instance state keys, written in onSaveInstanceState and read in onCreate. The scroll key is
     * written only while the info dialog is up and its view exists, so reading it falls back to 0.
     */
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys. Renaming one makes restored state fall back to its default on the next
     * recreation.
     */
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Launch intent extra naming a row to play. onCreate reads it only on a fresh start, and -1
     * means no row.
     */
    private static final String AUTOPLAY_TRACK_NUM = "AutoPlayTrack";
    /**
     * Actions and extras for starting AudioCacheService with an intent while it is not bound.
     * While it is bound, its methods are called directly instead.
     */
    private static final String DOWNLOAD_ITEM_INTENT = "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD";
    private static final String DELETE_ITEM_INTENT = "com.mivorio.dev278432.app416902.AudioCache.action.DELETE";
    private static final String EXTRA_URI = "com.mivorio.dev278432.app416902.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev278432.app416902.extra.AUTOPLAY";
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance, and the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy. Binding completes after onStart
     * returns, so every user checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers one only when its field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll offset. It stays null until the dialog is
     * first created, and both users check for that.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description's ScrollView. It is saved with the instance, reset to 0
     * for each new metadata result, and applied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Package-private, so classes in the same package can set them. onPrepareDialog hides any
     * section whose value is null or empty, and all six are saved and restored with the instance.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set by the track info menu choice, read when the
     * progress dialog is prepared, cleared by a result or a cancel, and saved with the instance
     * while it is set.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and backUpTrackInfoSettings set it to null when the lookup ends.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares a live stream's uri with it to decide whether to query that stream
     * again, and it is saved with the instance. Being volatile, a write made on another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a list the playlist manager must load or expand. It
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * consumes it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; showRefreshSpinner and hideRefreshSpinner check it before acting.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed. It is saved with the instance, and
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the list is expandable and
     * saved with the instance.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should show. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown and played. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with a newly loaded or expanded one.
     */
    private Playlist playlist;
    private CacheListener pendingRequest;
    /**
     * Looked up lazily by the Stopped handler and dropped in onStop. progressRunnable and the
     * position handler use it only when it is set.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate sets it from AppLabels.getLabelId; the share fallback passes it to
     * AppLabels.getLabel.
     */
    int accentColor = -1;
    /**
     * -1 means no pending request. pendingPermissionType holds a playlist row.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * onStart binds only when both are false. bindRequested is set when a bind is issued,
     * serviceBound when the connection arrives, and onStop resets both after unbinding, so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * None of these is assigned after initialization, so the context menu offers only the track
     * info and share entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True keeps the share menu item and shows it on the action bar; false removes it from the
     * menu.
     */
    private boolean showShareOption = true;
    /**
     * Visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means no track was requested by the launch intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. onStart binds it, and so does playTrack when no connection
     * exists yet; onStop unbinds it.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // Runs once the audio service binding completes. If the service already holds a non-empty
        // list that isSame as ours, its instance is adopted so the activity and the service share
        // one Playlist object. If the service has no list, or an empty one, ours is given to it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi may already have run from onStart and found no service; it runs
            // again now that audioService is set.
            updatePlaybackUi();
            // A paused session of this playlist makes the elapsed time blink again after a
            // reconnect.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            // Nothing happens while the playlist has not loaded yet; refreshPlaylistView runs the
            // same autoplay check once it arrives.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // A non-empty service list belonging to another playlist is left in place, and
                    // its playback is not touched.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // From here both sides share one object, so index and state changes the
                        // service makes also appear in this activity's list.
                        playlist = currentPlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(isCacheEnabled());
                        // The adapter is pointed at the adopted instance, so rows are drawn from
                        // it and not from the list that was just replaced.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                // An explicit track from the launch intent wins over autoPlayFirst. Both are
                // cleared so a later reconnect does not start playback again. As in
                // refreshPlaylistView, playback starts only when the service is stopped, or paused
                // on another playlist.
                boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // For example, a service paused on this same playlist gives false, so a relaunch
                // leaves that pause alone; paused on another playlist, or stopped, gives true.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                // Reached only when no explicit track was given; plays the first row on a fresh
                // launch.
                if (autoPlayFirst) {
                    if (mayPlay) playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the service is switched to audio_cache.dat before Radio83222_cache.dat is merged
     * and deleted, and that order is kept. On disconnect the pending cache request is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83222_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick applies the stored visibility and then flips it, so the time alternates between
     * shown and hidden. It runs while paused; the state handlers stop it and force the view
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                // INVISIBLE keeps the view's space in the layout, so the controls do not shift
                // while the time blinks.
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time once a second and reposts itself only while the service is
     * playing, so it stops by itself after a pause or stop. A position of -1 means the service has
     * none and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A fresh position is read on every tick, so the seek bar follows the service
                    // instead of counting on its own.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // With a seek bar present the next tick is posted on it, otherwise on the time
                    // view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio83222.this.progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(Radio83222.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Always false, so each setAutoPlay call that uses it turns autoplay off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Title "Song" with artist "A", album "B" and year "1999" gives "Song (A, B, 1999)". Title
     * "Song" with only a year gives "Song (1999)". An item without a title uses its uri alone. A
     * null item, or one with neither title nor uri, gives an empty item text, which is still
     * formatted through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // For each of the three parts, a null or empty string counts as missing.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: artist "A" with year "1999" and no album gives "Song (A, 1999)".
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) text = text + ", " + album;
                        if (hasYear) text = text + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) text = text + year;
                    } else {
                        text = text + album;
                        if (hasYear) text = text + ", " + year;
                    }
                    title = text + ")";
                }
                // The title is never empty here, so a remote item always gets a space before its
                // uri, e.g. "Song (A) " followed by the uri.
                itemText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * requestCode is one of the PERMISSION_REQUEST_* values and position is a playlist row. Both
     * are stored before any dialog or prompt because the answer arrives later, and the dialog
     * listener and onRequestPermissionsResult read them back from the fields.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        // Only the storage permission is checked here. The write-settings permission has already
        // been handled by the callers, either in onContextItemSelected through canWriteSettings or
        // in onActivityResult.
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, an explanation comes first. A positive answer asks the
            // system again with the stored request code; any other ending, including cancel, drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clearing both fields leaves onActivityResult, which checks them
                                // for -1, with nothing to resume.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio83222.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            }
            // The result of this prompt lands in onRequestPermissionsResult, and the pending
            // fields stay set until then.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }
        // If the permission is already held, the sound is set at once. An unknown request code
        // does nothing, and the pending fields are cleared in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE_ACCESS: setItemAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case PERMISSION_REQUEST_ALARM_SOUND: setItemAsSound(position, RingtoneManager.TYPE_ALARM); break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.action.LOAD", null, this,
                Radio83222_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        // onCreate passes 0 while track info is shown or being fetched, and DAY_IN_MILLIS
        // otherwise; onRestart always passes DAY_IN_MILLIS.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from a task's finish listener, and the dialog work is posted to the handler so it
     * runs on the UI thread. The pending fields are cleared first, so the progress dialog's cancel
     * listener no longer cancels anything.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutCastInfo = "";
                    // StreamMetadata.empty() is compared by reference. With a song title, the
                    // dialog title becomes the item title, two line breaks, then the song title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item "Radio One" with song "Tune" gives "Radio One", an
                            // empty line and "Tune". An empty song title leaves only the item
                            // title.
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows as offline; any other value shows as online.
                        shoutCastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCastInfo;
                    // Artist, album and year are blanked so their sections are hidden, and the
                    // scroll offset starts again at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is already true, so onPrepareDialog fills the view from the
                    // fields that were just set.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to our list and to the service's list, which may be a separate object. It
     * then writes it synchronously with commit. A null or empty message shows no toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String message) {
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
        // The shared AudioActivity file keeps the mode, so getPlayOrder finds it on a later launch
        // and expandPlaylist and the receivers apply it to new lists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getPlayOrder turns back into a mode with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlayOrder, except the service gets the mode through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A back press
     * or a touch outside the dialog goes to the cancel listener instead.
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
     * Playing counts only for this playlist, and exactly one of play and pause is visible.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        // Buttons are looked up on first use and cached, so later calls skip findViewById.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is unbound or the name is empty. Otherwise true only if a file
     * exists at the service's cached path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void backUpTrackInfoSettings() {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void scrollDescriptionToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to stop.
     */
    void stopRotatingTrackInfo() {
    }

    /**
     * A null uri never counts as new.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * For ringtone, notification and alarm this runs before the storage permission. The pending
     * values wait through the trip to the system settings screen and are read back in
     * onActivityResult under REQUEST_CODE_PREFS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens for
                        // this app. The result returns under REQUEST_CODE_PREFS whatever the user
                        // chose there, and onActivityResult checks canWriteSettings again.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, REQUEST_CODE_PREFS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping the service
     * on the track it already has. If the service holds a different list that is not the same
     * playlist, the method returns early and nothing is handed over. If the service already holds
     * this very object, only the playback state is copied.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service list's current index no longer points at the item the service
                    // reports as current, the index is looked up again in the new list. The lookup
                    // tries the item first and then its uri, and -1 means neither was found.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackToMaintain = audioService.getCurrentItem();
                        if (trackToMaintain != null) {
                            // Example: the service is playing X, found at index 2 of the new list,
                            // so index becomes 2. If X itself is absent but its uri is at 5, index
                            // becomes 5.
                            index = newPlaylist.indexOf(trackToMaintain);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackToMaintain.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when no index was matched, so the new list reports the
                // service's Playing, Paused or Stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Unless the early return was taken, the service always ends up holding the new list,
            // even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queueing.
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
     * -1 means take the color from the toolbar theme. When that attribute does not resolve (0),
     * primaryColor keeps its earlier value.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.primaryColor = color;
        }
        // secondaryColor starts as the primary and changes only when the toolbar theme resolves;
        // the views below are all tinted with the primary color.
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colors with the filter color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.primaryColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in this order, and each failure ends with a long toast: external storage mounted,
     * playlist present, position in range, not a live stream, and for ringtones a phone radio.
     * Notification and alarm sounds skip the telephony check. SetRingtoneService does the work,
     * and its result comes back to SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range position gives null and ends in the could-not-get-item toast rather than
        // an exception.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Looks the view up once and caches it. If the layout has no time_current view, each call does
     * nothing.
     */
    private void setTimeText(String text) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(text);
    }

    /**
     * Moves the list cursor first, so the index changes even when the adapter or service is
     * missing and nothing plays. The service receives this playlist before the play intent, and
     * the TRACK_INDEX extra picks the row.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            // Both the action and the class come from the bound service, so the intent reaches
            // that same service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi take the title from
            // the service again.
            titleView = null;
            // When the service is not bound, the UI update waits for onServiceConnected.
            // bindRequested keeps onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is set before the view lookup, so it holds the title even when the view is
     * missing, and it is what the instance state saves.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, e.g. "Invalid type: 99".
     */
    private String getSoundTypeName(int androidRingtoneType) {
        int nameId;
        switch (androidRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(androidRingtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The expander is handed to the manager before the service starts. The result is saved after
     * expanding and arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83222_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83222/radio_playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The saved play order is used, and repeat is always OFF for a newly expanded list.
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83222_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83222_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83222_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83222_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83222_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        showRefreshSpinner();
    }

    /**
     * The adapter is created once and afterwards only receives the new playlist, so the list keeps
     * its adapter across reloads.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The adapter gets the row layout audio_list_row_radio83222 and this activity for its
            // listener roles.
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83222));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scrolls to the row stored by onPause or before a refresh, so a reload returns to the
        // same place in the list.
        restoreScrollPosition();
        // Autoplay waits until both the playlist and the service exist; until then the flags stay
        // set for onServiceConnected to pick up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. A running player, or a pause on this same playlist,
                // is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when playback was not started, so it is
                // tried only once.
                autoPlayTrack = -1;
            } else {
                // With no explicit track and autoPlayFirst already false, the method returns here
                // and nothing is cleared.
                if (!autoPlayFirst) return;
                boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent) {
                    playTrack(0);
                }
            }
            // Reached from both branches, so autoPlayFirst is also dropped after an explicit track
            // was handled.
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, which is separate from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE name, then the playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        SharedPreferences prefs = getPrefs();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) order = playlist.shuffleMode;
            else if (audioService != null) order = audioService.getShuffleMode();
            else order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Row 0 is used when no index has been saved yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * A value of -1, when no row is fully visible, is stored as 0. The scroll position, playlist
     * state and current index go to this activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares with isSameAs, not by identity, and does not check that the service is actually
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so it always counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, a device without a
     * phone radio, makes this false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setItemAsSound checks this first, before the playlist or the item.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The menu item may not exist yet. progressWhenReady remembers the request, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        boolean doLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            doLater = false;
        } else {
            doLater = true;
        }
        progressWhenReady = doLater;
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only when titleView
     * was dropped, which playTrack and onStop do.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second ticks only while playing; progressRunnable keeps
                // reposting itself after that.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through the static setPlaylist before the service starts;
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.action.SAVE", null, this,
                Radio83222_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        Radio83222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position plays nothing and logs nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83222");
    }

    /**
     * The row position becomes the menu item id and is read back in onContextItemSelected. Entries
     * are added only for valid rows, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry needs an item; without one the header falls back to the
                // generic menu title.
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyAvailable()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83222_activity_title);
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, the storage check runs next if the permission is
     * now held and a request is still pending. Otherwise the pending request is dropped. These
     * values live only in fields and are not part of the saved instance state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PREFS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        // super runs for every request code, REQUEST_CODE_PREFS included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop become intents to the bound service and do nothing while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        Intent intent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands over this playlist first, so the service plays this list even if it
                // held another.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the current index, or row 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83222");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Prev and next go to the service when it plays this playlist. Otherwise only the
            // local cursor moves and the list is redrawn, and nothing plays.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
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
        }
    }

    /**
     * The menu item id carries the playlist row and the group id the action, as set in
     * onItemContextMenu. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem audioItem;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need write-settings, then the storage
            // permission.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE_ACCESS, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE_ACCESS, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog, because preparing the
                        // progress dialog reads it to start the lookup; if it is null there, the
                        // dialog is closed with an error toast instead.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to the app label when no text could be built.
                            if (text.length() == 0) text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Only a built intent is sent; the error paths have already shown their toast.
                    if (intent != null) startActivity(intent);
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are handled; other rows
                    // are ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate RequestCodes.next() values keep the play and load
                        // PendingIntents distinct. With flags 0, a PendingIntent matching an
                        // existing one would reuse that one and its old extras.
                        int requestId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83222_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        Intent loadIntent = Radio83222_PlaylistManager.buildLoadIntent(this, SAVED_PLAYLIST);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the download and
                            // the autoplay PendingIntent go in an intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent(DOWNLOAD_ITEM_INTENT, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83222");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent(DOWNLOAD_ITEM_INTENT, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                // Play and play-now share one path.
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83222");
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_CLEAR_PROGRESS:
                // Resets the stored position to 0, on the service as well when the row is current.
                // The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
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
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // As with downloads, an unbound cache service is reached through a start
                        // intent.
                        if (audioCacheService == null) {
                            intent = new Intent(DELETE_ITEM_INTENT, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_URI, audioItem.uri);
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
        return true;
    }

    /**
     * The views are found and the recycler is set up before the saved state is read, because
     * setTrackTitle and refreshPlaylistView below use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83222_activity_title);
        // Inflate the media controls into their placeholder
        ViewStub modalControls = (ViewStub) findViewById(R.id.music_controls);
        if (modalControls != null) {
            modalControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in radio_controls.
            modalControls.setInflatedId(-1);
            if (modalControls.inflate() == null) modalControls.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so some layout
        // passes can be skipped.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = AppLabels.getLabelId(this);
        boolean trackInfoActive;
        // Restores dialog, spinner and title state. A pending lookup counts as an active info
        // dialog.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SAVED_TRACK_INFO_SHOWING);
            showingTrackInfo = trackInfoActive;
            // Restored so isNewBadHtml keeps comparing against the same value after a recreation.
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrack != null) trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            // 0 when the key is absent, which happens when the info dialog was not up at save
            // time.
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read only on a fresh start, so a recreation does not play the same row again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_TRACK_NUM, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // The first track autoplays only on a fresh start that did not come from the notification.
        // An AUTOPLAY_TRACK_NUM of -1 means no specific track.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // While the playlist manager is loading or expanding, no new request is sent. On a fresh
        // start the expandable flag is worked out again, and the spinner shows if an expansion is
        // running.
        if (!Radio83222_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83222_track_types, R.array.Radio83222_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh menu item for an expandable list.
                needRefresh = true;
                // An expandable playlist is read from the saved file with a maximum age of one
                // day, 86,400,000 ms. The age is 0 while track info is showing or being fetched.
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoActive) maxAgeMillisecs = 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed playlist is built directly from the resource arrays and shown without
                // going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83222/radio_playlist_1";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio83222_track_files,
                        R.array.Radio83222_track_titles, R.array.Radio83222_track_descriptions, R.array.Radio83222_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlayOrder();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a recreation the flags restored from the Bundle are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83222_track_types, R.array.Radio83222_track_files);
            }
            if (Radio83222_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 takes the primary color from the toolbar theme; onToolbarSwatchReady may recolor the
        // controls later.
        applyThemeColor(-1);
    }

    /**
     * These are managed dialogs created once per id. Both closing the info dialog and cancelling
     * it clear showingTrackInfo, so it is not rebuilt after a recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A Dialog is cancelable by default, so a back press reaches the cancel listener
                // below.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a lookup is pending; cancel(true) may interrupt the
                        // running task.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            // removeDialog drops the instance, so the next showDialog creates and
                            // prepares a new one, which starts a new lookup.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // showShareOption is true as initialized, so the share item is shown on the action bar
        // with the share icon.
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
        // The refresh item stays only when needRefresh is set, which happens for an expandable
        // playlist.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        // With audioService null, the handlers that check it do nothing from here on.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // didThis marks items handled here; any item left false also goes to the superclass.
        boolean didThis = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didThis = true;
                break;
            case R.id.refresh:
                // Saved first so refreshPlaylistView can restore the scroll position once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83222");
                didThis = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise super
                // receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didThis = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didThis = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didThis = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder. A
                // remote item's uri is appended after a space.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: with no active service and no current index, text stays empty and
                // becomes listening_to formatted with the app label.
                if (text.length() == 0) text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                didThis = true;
                break;
            }
            // The shuffle items leave didThis false, so super also receives them.
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                didThis = true;
                break;
            default:
                break;
        }
        return didThis || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved each time the activity leaves the foreground, so restoreScrollPosition has it on
        // return.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo. Each section's heading, line and text are shown
            // together when its value is non-empty and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title string.
                if (titleText != null) titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading;
                View separatorLine;
                TextView contentText;
                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                separatorLine = trackInfoView.findViewById(R.id.artist_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (contentText != null) {
                        contentText.setText(trackInfoArtist);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (contentText != null) contentText.setVisibility(View.GONE);
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                separatorLine = trackInfoView.findViewById(R.id.album_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (contentText != null) {
                        contentText.setText(trackInfoAlbum);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (contentText != null) contentText.setVisibility(View.GONE);
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                separatorLine = trackInfoView.findViewById(R.id.year_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (contentText != null) {
                        contentText.setText(trackInfoYear);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (contentText != null) contentText.setVisibility(View.GONE);
                }
                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (contentText != null) {
                        contentText.setText(trackInfoShoutcast);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (contentText != null) contentText.setVisibility(View.GONE);
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                separatorLine = trackInfoView.findViewById(R.id.description_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (contentText != null) {
                        contentText.setText(trackInfoDescription);
                        contentText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new text is not laid out yet, and
                            // ScrollView limits scrollTo to the current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the post runs, not when it is
                                    // queued.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (contentText != null) contentText.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here, so every showDialog of the progress dialog starts one task,
            // which reports back through showTrackInfo. A null pendingTrack closes the dialog
            // instead.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBadHtml.
                    // Otherwise the dialog opens with empty metadata and no request is made.
                    if (isNewBadHtml(track.uri)) {
                        // The reassignment keeps pendingTrack set while the task runs;
                        // showTrackInfo and the cancel listener clear it.
                        pendingTrack = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio83222MetadataListener(this, track));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    // showTrackInfo clears pendingTask and pendingTrack and posts the info dialog,
                    // so the progress dialog closes with nothing fetched.
                    showTrackInfo(track, StreamMetadata.empty());
                    return;
                }
                pendingTrack = track;
                TrackInfoListener listener = new Radio83222TrackInfoListener(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String assetFileName = track.uri;
                        // The asset path is the playlist folder, a slash and the file name, or the
                        // name alone without a folder. For example, folder "audio" and "a.mp3"
                        // give "audio/a.mp3".
                        String folderName = playlist != null ? playlist.folder : null;
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + assetFileName : assetFileName;
                        // The asset has to be opened on the UI thread
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Radio83222ShowInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets go to RemoteInfoTask with their
                // uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // No pending track, e.g. after a recreation without one: the progress dialog is closed
            // on the next loop pass, with a toast.
            if (handler != null) {
                handler.post(new Radio83222ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingPermissionType holds the playlist row saved before the prompt. A denial, or an empty
     * result array, sets nothing, and the pending fields are cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE_ACCESS:
                // grantResults can be empty when the request was interrupted, hence the length
                // check before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For an expandable playlist, status EXPANDED expands again and SAVED reloads a file up to a
     * day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Ads are refreshed only for an expandable playlist.
            AdManager.refresh();
            PlaylistStatus status = Radio83222_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // retainingInstance marks a recreation in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A saved pendingTrack marks a lookup in progress, and onCreate treats it like a showing
     * dialog. The scroll offset is captured only while the info dialog is up and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrack);
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_TRACK_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset replaces the field before saving, so a rebuilt dialog
                // returns to it.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS, progressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH, needRefresh);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service only once; bindRequested covers the gap until onServiceConnected
     * sets serviceBound. Receivers go through LocalBroadcastManager, so only broadcasts from this
     * process arrive, and each is created only after onStop has cleared it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read fresh from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel in the bind intent.
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache binding has no requested flag, so cacheBound alone guards it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is already bound, this refreshes the controls at once; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, and unregisters the receivers. It also unbinds and resets both bind flags so
     * the next onStart binds again. The cached title view and seek bar are dropped and looked up
     * again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio83222_PlaylistManager.isSavingOrExpanding(this)) {
            // isSavingOrExpanding skips the save while a save or an expansion is still running.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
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
        titleView = null;
        seekBar = null;
        // onCreate starts the spinner again when an expansion is still running, and a new
        // expansion starts it too.
        hideRefreshSpinner();
    }

    /**
     * A primary of -1 leaves the controls' background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
        }
        // The secondary swatch becomes the tint for the control icons and texts; -1 falls back to
        // the toolbar theme.
        applyThemeColor(secondary);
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
     * Each handled broadcast takes the list from the static
     * Radio83222_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // useCurrent is computed before the playlist field is replaced, so it compares the
                // service's list with the old playlist. It is true when the service has no list or
                // holds the same playlist.
                boolean useCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Every loaded list gets repeat OFF and the play order from getPlayOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Radio83222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs first and keeps the service on its track; useCurrent may
                    // then hand the same list over again.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back after the sync and the modes were applied to
                    // it.
                    savePlaylist();
                    if (useCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    // A paused session on the new list restarts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED, except that the list is not saved here, the blinker is
                // not touched and the spinner is hidden.
                boolean useCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Radio83222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (useCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83222.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    /**
     * Every broadcast is ignored while the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check also drops every broadcast while the service is unbound, because
            // isPlayingCurrentPlaylist needs audioService.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the service's title and the pause button before audio
                        // plays, and resets the time and seek bar to the start.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up only here; the other handlers use it only once
                        // it is set.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Goes through updatePlaybackUi, which also starts the once-a-second
                        // ticks.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Only the blinker starts; the ticks stop by themselves because
                        // progressRunnable reposts only while playing.
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows as the start.
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any title other than no_track is
                // blanked instead.
                if (value == null || value.length() == 0) value = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) value = "";
                setTrackTitle(value);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing one leaves the title unchanged.
                if (value != null) setTrackTitle(value);
            }
        }
    }

    /** Brings the cache state of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute. The background work reads the activity's playlist and
         * services through it off the UI thread.
         */
        Radio83222 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // doInBackground runs on a worker thread and reads activity fields that the UI thread
            // may change meanwhile.
            Playlist currentPlaylist = activity.playlist;
            boolean didSomething = false;
            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isAvailable();
                boolean hasNet = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist playing, isPlayingCurrent is false, so no row takes
                    // the playing branch below.
                    AudioItem playingItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for each item, so a cancel ends the loop between
                    // items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // Rows without a cache entry skip these checks but can still get a
                            // play state below.
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete entry whose file is gone, or whose storage is
                                // unavailable, is marked incomplete.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: an incomplete DOWNLOADED entry becomes complete if
                                    // its file exists, or goes back to NONE if it does not.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }
                                // status comes from the entry fetched before the updates above, so
                                // it holds the earlier state.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only with a network, and only
                                // when downloadable and not live. PLAYING or STREAMING on any item
                                // other than the one being played becomes STOPPED.
                                if (hasNet && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }
                            // The item being played gets STREAMING or PLAYING, or PAUSED. Any
                            // other player state leaves its entry unchanged.
                            if (isPlayingCurrent && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    didSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file consistency is checked, and play states
                    // are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // An intact complete entry is skipped and does not count
                                        // as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Incomplete entries need checking only in the DOWNLOADED
                                        // state.
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            return didSomething;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
