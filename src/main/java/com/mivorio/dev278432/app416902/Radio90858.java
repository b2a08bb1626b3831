/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start intents. The playlist is either built at once from array
 * resources or loaded and expanded in the background by Radio90858_PlaylistManager; its broadcasts
 * reach PlaylistManagerReceiver, which swaps in the playlist, hands it to the service and
 * refreshes the list. AudioServiceReceiver turns player broadcasts into title, time, button and
 * blink updates, but ignores them while the service holds a different playlist. Context menu
 * entries start per-track work: an info lookup shown in a dialog, a permission chain that ends in
 * setting a ringtone, sharing, and caching through AudioCacheService. Services are bound and
 * receivers registered in onStart and released in onStop, while dialog, spinner and title state is
 * carried across recreation in the saved instance bundle.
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

public class Radio90858 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener
{
    // Dialog ids
    private static final int TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog. GETTING_TRACK_INFO is the wait prompt: its onPrepareDialog starts
     * the lookup, and showTrackInfo later removes it and shows TRACK_INFO with the results.
     */
    private static final int GETTING_TRACK_INFO = 3;

    // Permission requests can only request one permission at a time.
    // The request code will be one of these
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These values do three jobs. They are the permission request codes, they are stored in
     * pendingPermissionType, and onRequestPermissionsResult maps each back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Used with startActivityForResult for the system "modify settings" screen, so
     * onActivityResult can tell that return apart from the permission codes above.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In the context menu the group id picks the branch in onContextItemSelected, and the item id
     * carries the playlist index of the row.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_ITEM_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_STOP_CACHING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TOGGLE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // The player type used by this activity
    private static final int RADIO_PLAYER_TYPE = 3;

    // The preference "Settings" keys
    private static final String PREFS_KEY = "com.mivorio.dev278432.app416902.AudioActivity";
    /**
     * Both modes are stored as enum name() strings in the PREFS_KEY file. getPlaylistMode reads
     * the shuffle value back with valueOf, which throws IllegalArgumentException on a stored
     * string that is not a ShuffleMode name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean showControls = true;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker =
        new MivorioActivity.ParentChecker();

    /* toolbarColor is used for the controls background.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and reapplied in onCreate, and the Stopped handling compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and set back to null in onDestroy.
     * onServiceDisconnected only clears serviceBound, so this reference outlives a lost
     * connection.
     */
    private AudioService audioService;
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop. The null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. While cacheService is null, the cache menu actions fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync cannot report back into a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view inflated once for the TRACK_INFO dialog. onPrepareDialog fills it from the
     * trackInfo strings, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, restored in onCreate and reapplied by a posted scrollTo, and a new
     * lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. A null or empty value hides that section's heading, rule and
     * text. setTrackInfo sets artist, album and year to empty on both of its paths.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value marks a pending lookup: it is saved as
     * the "GettingTrackInfo" parcelable, and onCreate then treats the info dialog as being
     * restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled when the wait prompt is cancelled and in onDestroy, and
     * cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;

    // Stream URL of the last stream info request.
    volatile String lastBadHtml;

    /**
     * True when the track arrays call for expansion by the playlist manager. In that case the
     * playlist is loaded from and saved to Radio90858_playlist.json, saved in onStop and refreshed
     * in onRestart.
     */
    private boolean playlistExpandable;

    /* This is set to true only when the user starts the activity and it
     * isn't triggered by a notification.
     */
    private boolean autoPlayFirst;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;

    /**
     * The adapter on this list is always a PlaylistAdapter2 set by refreshList, and other methods
     * cast to it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    // Options menu items
    private MenuItem refreshItem;

    // Set when the refresh spinner has to be started once the options
    // menu is ready.
    private boolean startProgressWhenReady;

    // Whether the options menu needs the track list refresh option.
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo shows the dialog until OK or cancel clears it. It is
     * saved across recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist behind the list. It can be replaced by the service's matching object in
     * onServiceConnected, so that both share one instance, or by the manager's result in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheListener cacheStatusHelper;

    /**
     * Cached view lookups. Each is found lazily with findViewById when null, and onStop nulls
     * seekBar and trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Label id for the fallback share text. It stays -1 until onCreate fetches it from AppLabels.
     */
    int shareSuffixId = -1;

    /**
     * Request context kept across a permission dialog or the settings screen, with -1 meaning none
     * pending. The cancel, negative and denied paths reset both values to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick series of messages updates the same toast instead
     * of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Initial values that applyToolbarColor replaces. Only textColor is applied to the control
     * views.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * bindingPending stops onStart and playTrack from calling bindService again while a bind is
     * outstanding. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /* Context menu actions require these privileges, so they are
     * disabled by default.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Gate the ringtone, notification and alarm context entries. They start false and nothing in
     * this class sets them, so those entries are added only if the values change.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the context menu share entry. shareActionAllowed decides whether the
     * options menu keeps the share icon pinned or drops it.
     */
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    /**
     * Visibility that the blinker runnable applies next. It flips on each run, so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false; // for use in blinker Runnable

    /**
     * Built on the thread that creates the activity. Lookup callbacks post through it, so dialog
     * work runs there whichever thread delivers the metadata.
     */
    private final Handler handler = new Handler();

    // Flag used to detect orientation display change.
    private int lastRotation = -1;

    /* If the intent that started the activity includes an integer
     * extra named "AutoPlayTrack" then when the player service is
     * bound, the player will start the track with that index in the
     * current playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the player service binds. It first shows the service's state, then merges
     * playlists, and finally performs the one-time autoplay requested at launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service)
        {
            // The binder hands the service out through a reference whose get() may yield null, so
            // the later steps test audioService before using it.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Pulls title and time from the service right away, before any state broadcast
            // arrives.
            updateNowPlaying();

            // A paused playlist of ours is shown by the blinking time text.
            if ((audioService != null) && isPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinker();
            }

            /* If we have a playlist then attach the service to it or
             * take over the service's matching playlist.
             */
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already has a non-empty playlist, it is adopted when it is the
                // same playlist and otherwise left alone. A null or empty service playlist is
                // replaced with ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's object means index and state changes made by the
                        // service show up in the list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        // Autoplay is switched off on the service so that only the explicit
                        // playTrack calls below start playback.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it gets this activity's playlist and
                    // player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // A track index passed in "AutoPlayTrack" wins over autoPlayFirst. Both are
                // consumed once, so a later reconnect does not start playback again. playTrack
                // also hands this playlist to the service, replacing a different one left in place
                // above. As in refreshList, playback starts only if the service is stopped, or is
                // paused on another playlist.
                boolean playerIsCurrent = playlist.isSameAs(
                    audioService.getPlaylist());
                // Example: after a rotation with our playlist playing, isStopped is false and the
                // paused test fails, so nothing restarts. A service paused on some other playlist
                // gives true, and our track starts.
                boolean mayPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playerIsCurrent);
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when mayPlay was false, so a later reconnect does not retry.
                    autoPlayTrack = -1;
                    autoPlayFirst = false; // already doing work
                    return;
                }
                if (autoPlayFirst)
                {
                    if (mayPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false; // already doing work
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService still points at the old service object until
            // onDestroy or the next connection.
            serviceBound = false;
        }
    };

    /**
     * Binding for the cache service. Once connected, the menu's cache, delete and reset actions
     * call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service)
        {
            ServiceBinder typedService = (ServiceBinder)service;

            cacheService = (AudioCacheService)typedService.serviceRef
                .get();
            cacheBound = true;
            // switchFile runs before mergeAndDelete, so the merge works on the service after it
            // has moved to "audio_cache.dat".
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio90858_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStatusHelper = null;
        }
    };

    /**
     * BlinkTimer runs this runnable for the paused display. Each run toggles currentTimeView, and
     * stopBlinker ends on VISIBLE so the time is not left hidden in mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second. It reposts itself only while the service reports
     * playing, so it winds down by itself after a pause or stop. It uses the seek bar when one was
     * found and otherwise only the time text.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int elapsed = audioService.getPosition();

                // A position of -1 means the service has none, and the time text shows "0:00".
                if (elapsed != -1)
                {
                    seekBar.setProgress(elapsed);
                    setCurrentTime(TimeFormatter.format(elapsed));
                }
                else
                {
                    seekBar.setProgress(elapsed);
                    setCurrentTime("0:00");
                }
                // The next tick is posted on the seek bar view, so it runs on the UI thread.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }

            // we have a currentTimeView instead
            int elapsed = audioService.getPosition();

            if (elapsed != -1)
            {
                setCurrentTime(TimeFormatter.format(elapsed));
            }
            else
            {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
            {
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)", and a remote item then gets " " and its uri appended. The
     * result is formatted into the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String name = audioItem.title;

            if ((name != null) && (name.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null)
                        && (album.length() > 0);
                boolean haveArtist = (artist != null)
                        && (artist.length() > 0);
                boolean haveYear = (year != null)
                        && (year.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // present. Present fields are joined with ", " in the order album, artist, year.
                if (haveAlbum || haveArtist || haveYear)
                {
                    String builtName = name + " (";

                    if (haveAlbum)
                    {
                        builtName = builtName + album;
                        if (haveArtist)
                        {
                            builtName = builtName + ", " + artist;
                        }
                        if (haveYear)
                        {
                            builtName = builtName + ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            builtName = builtName + artist;
                            if (haveYear)
                            {
                                builtName = builtName + ", " + year;
                            }
                        }
                        else if (haveYear)
                        {
                            builtName = builtName + year;
                        }
                    }
                    name = builtName + ")";
                }

                // Remote items carry their uri so the recipient can open the stream.
                if (audioItem.isRemote())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }
                    name += audioItem.uri;
                }

                nowPlayingText = name;
            }
            else
            {
                // With no title, the uri alone is used and no metadata is added. With neither, the
                // text stays empty inside the listening_to format.
                String uri = audioItem.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // getString fills the listening_to format with the built text, which can be an empty
        // string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /* Each context action requires permission for a specific action.
     * This builds a simple permission request dialog and starts the
     * request a permission.
     */
    private void checkPermissionAndSetRingtone(int type, int trackIndex)
    {
        // Saved before any dialog or request, because the callbacks that finish the job only see
        // these fields.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, the explanation dialog shows first and the
            // request goes out only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickHandler =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionType, the same
                                        // REQUEST_ value stored above, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(
                                                Radio90858.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        clickHandler,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                // Don't request any yet, wait for the dialog listener
                return;
            }

            // Direct request with type as the request code. The ringtone is set later in
            // onRequestPermissionsResult if access is granted.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                type);
            // Don't set the ringtone yet (see onRequestPermissionsResult())
            return;
        }
        // Permission is already granted, set type
        switch (type)
        {
            case REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtone(trackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtone(trackIndex,
                    RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reset values to invalid
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Radio90858_playlist.json with the given maximum
     * age. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one makes PlaylistManagerReceiver expand the playlist.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent loadIntent = new Intent(
            "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.LOAD",
            null, this, Radio90858_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
            "Radio90858_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void updateTrackInfoViews() {
        // Only the stored offset changes here; onPrepareDialog applies it with a posted scrollTo.
        trackInfoScrollY = 0;
    }

    /**
     * Delivers lookup results. The pending markers are cleared at once, so a state save from here
     * on no longer records a running lookup, and the dialog work goes through handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // The fields must be filled before showDialog, because onPrepareDialog reads them to
            // fill the view.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hide the "Getting track info" wait prompt
                    removeDialog(GETTING_TRACK_INFO);
                    // removeDialog drops the managed wait dialog entirely, so the next
                    // showDialog(GETTING_TRACK_INFO) builds a new one and its prepare step starts
                    // a fresh lookup.
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Turns the lookup result into the dialog strings. It writes the title, stream status, artist,
     * album, year and description fields.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        String shoutcastInfo;

        // StreamMetadata.empty() is compared by identity, so only that exact object takes the
        // plain path. The other path is taken by any metadata object the lookup returns.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String newline = System.getProperty("line.separator");

            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune". An empty song title leaves just "Station".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                audioItem.title + newline + newline + metadata.getSongTitle() :
                audioItem.title;
            // A status of 0 reads as offline and any other value as online. The listener counts,
            // peak, maximum and bitrate follow, one per line.
            shoutcastInfo = getString(
                    metadata.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline
                )
                + newline +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners)
                + newline +
                getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                + newline +
                getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                + newline +
                getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /* Shuffle needs a string to toast. Null or empty text means no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
        String shuffleMessage)
    {
        /* Store the mode selection in the playlist. Also save to the
         * preferences.
         */
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist can be a separate object from this one, for example when the
        // service kept a different playlist in onServiceConnected. Both are updated so either one
        // plays in the chosen mode.
        Playlist audioServicePlaylist = (audioService != null) ?
            audioService.getPlaylist() : null;

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so expandPlaylist and the receivers read the new
                // mode through getPlaylistMode straight away.
                editor.commit();
            }
        }
        if ((shuffleMessage != null) && (shuffleMessage.length() > 0))
        {
            showToast(shuffleMessage);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and onto the local playlist, and is also
     * saved under PREF_REPEAT_MODE. PlaylistManagerReceiver resets loaded playlists to
     * RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((repeatMessage != null) && (repeatMessage.length() > 0))
        {
            showToast(repeatMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A back
     * press or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String dialogMessage,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause. A true argument is honoured only while the service
     * holds our playlist, so another playlist's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
        {
            playing = isPlaylistPlaying();
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service or the name is null or empty. Otherwise it checks for
     * the file at the service's cached path.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) &&
            (fileName.length() > 0) &&
            new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null URL counts as not different, so no stream lookup runs for it. A URL equal to the last
     * failed one skips the network lookup in onPrepareDialog.
     */
    private boolean isDifferentFromLastBad(String streamUrl)
    {
        return (streamUrl != null) && !streamUrl.equals(lastBadHtml);
    }

    /* Opens the Android setting for the current application, where
     * the user can allow it permission to "modify system settings".
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        // The target screen returns no grant result, so onActivityResult checks canWriteSettings
        // again and uses these saved values to continue.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens this app's
                            // entry directly, and the return lands in onActivityResult under
                            // REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.mivorio.dev278432.app416902"));
                            startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /* Attaches the loaded playlist to the service, carrying over the
     * service's current track when the service uses the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // With no service playlist, the loaded one is handed over as it is. Otherwise the current
        // track and playback state are carried over first, when the service's playlist is a match.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service still holds the playlist this activity had before the load, no
                // index search is done and only the state is copied.
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    // The service is on an unrelated playlist, so it is left untouched and is not
                    // given the loaded one.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept only while its item matches what the service
                    // is playing. Otherwise the loaded list is searched.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((currentIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Looked up by item, then by uri. Example: the service plays item X at
                            // index 4 and the reloaded list has X at 2, so the loaded playlist's
                            // current index becomes 2.
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 from a failed search is not valid, so the loaded playlist
                    // keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes the service's playback state, so the list shows
                // playing or paused rows correctly.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // Created once with empty text; each later call only replaces the text and shows it
            // again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the controls for the toolbar. An iconColor of -1 means none was given, and then the
     * primary color of the toolbar_theme attribute is used when that theme exists. With no theme,
     * textColor keeps its previous value.
     */
    private void applyToolbarColor(int iconColor)
    {
        // Without an icon color fall back to the toolbar theme's text color
        if (iconColor == -1)
        {
            int colorScheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (colorScheme != 0)
            {
                iconColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, colorScheme));
                textColor = iconColor;
            }
        }
        else
        {
            textColor = iconColor;
        }
        // accentColor starts from textColor and is replaced by the theme's secondary color when a
        // toolbar theme resolves.
        accentColor = textColor;
        int colorScheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (colorScheme != 0)
        {
            // Our custom toolbar_theme colors might override the default
            accentColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, colorScheme), textColor);
        }

        // Each control is tinted with SRC_IN, so the icon keeps its shape and takes textColor.
        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, each with a long toast on failure: mounted storage, a playlist, a valid
     * item, not a live stream, and a phone for the ringtone type. Then the work goes to
     * SetRingtoneService.
     */
    private void setRingtone(int position, int type)
    {
        // getRingtoneTypeName throws for anything but the three RingtoneManager types, so type
        // must be one of them.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position gives null and the "could not get selected item" toast instead
        // of an exception.
        AudioItem selectedItem = playlist.isValidIndex(position) ?
            playlist.getItem(position) : null;

        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no fixed file to copy, so it is refused before the service is started.
        if (selectedItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Assume non-phone can't set ringtones
        if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the type go to the service. It reports back through
        // the RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver listens for.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

        ringtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM",
            selectedItem);
        ringtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE",
            type);
        startService(ringtoneIntent);
    }

    /**
     * Finds the time view lazily; without one in the layout the call does nothing.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Makes position current, hands our playlist to the service and starts the track. The index is
     * set before the checks, so it stays moved even when nothing plays.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter. With no adapter or no item at position, or no bound
        // service, nothing is started.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)trackList.getAdapter();

        AudioItem selectedItem = (adapter != null ?
            adapter.getItem(position) : null);

        if ((selectedItem == null) || (audioService == null))
        {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = RADIO_PLAYER_TYPE;
        audioService.setAutoPlay(false);

        // The track index goes in the play intent, so the service starts the chosen row rather
        // than its own current one.
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());

        // Play the correct track when starting the audioService
        playIntent.putExtra(
            "com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Clear the playing title until bound.
        trackTitleView = null;

        // While unbound, the bind is started here and onServiceConnected runs updateNowPlaying.
        // When bound, the title is refreshed at once. Because trackTitleView was nulled above,
        // updateNowPlaying fetches the title again.
        if (!serviceBound)
        {
            bindingPending = true;
            bindService(playIntent, playerConnection,
                Context.BIND_AUTO_CREATE);
            return;
        }
        updateNowPlaying();
    }

    /**
     * Records the text in statusText before touching the view, so the title survives recreation
     * even when the view is not found.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int stringId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a background rebuild of the playlist from the track arrays. The result comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent(
            "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio90858_PlaylistManager.class);
        // The expander only sets identity and modes: path, automatic source, stored shuffle,
        // repeat off and owner class. The tracks come from the resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio90858/radio_playlist_70";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName(); // fully qualified
        // The shell playlist is placed in the manager's static slot before startService, so the
        // service finds it when it handles EXPAND.
        Radio90858_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra(
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio90858_track_files);
        playlistIntent.putExtra(
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio90858_track_titles);
        playlistIntent.putExtra(
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio90858_track_descriptions);
        playlistIntent.putExtra(
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio90858_track_types);
        playlistIntent.putExtra(
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
            "Radio90858_playlist.json");
        // Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
        // reads.
        playlistIntent.putExtra(
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Called after startService. If the options menu does not exist yet, the spinner is
        // deferred through startProgressWhenReady.
        startRefreshSpinner();
    }

    /* Refreshes the track list from the backing playlist.
     */
    private void refreshList()
    {
        // Before the layout's RecyclerView is found there is nothing to refresh, and the autoplay
        // below is skipped as well.
        if (trackList == null)
        {
            return;
        }
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls swap only the playlist.
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                R.layout.audio_list_row_radio90858));
        }
        else
        {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore any scrolling to the previous position
        restoreListPosition();

        // The autoplay runs here only when the service is already bound. Otherwise
        // onServiceConnected does the same work. In onCreate, audioService is still null, so a
        // fresh launch plays from the connection callback.
        if ((playlist != null) && (audioService != null))
        {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, row 3 plays and
            // the request is cleared. With the service already playing any playlist it is cleared
            // without playing.
            if (autoPlayTrack >= 0)
            {
                boolean playerIsCurrent = playlist.isSameAs(
                    audioService.getPlaylist());

                // So it doesn't trigger processing during a resume.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playerIsCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no request pending, the method returns early, leaving autoPlayFirst as it
                // was.
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean playerIsCurrent = playlist.isSameAs(
                    audioService.getPlaylist());

                // So it doesn't trigger processing during a resume.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playerIsCurrent))
                {
                    playTrack(0);
                }
            }
            // Reached only after one of the autoplay branches, so autoPlayFirst is consumed once
            // the service is known.
            autoPlayFirst = false;
        }
    }

    /**
     * This named file holds the play modes. getPreferences, used for the list position, is a
     * separate file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences preferences = getPrefs();
        String storedMode = (preferences != null) ?
            preferences.getString(PREF_PLAYLIST_MODE, null) : null;
        // The order is stored preference, then the local playlist's mode, then the service's, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ?
            Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(
            Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // Defaults to the first row when nothing was saved.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and the first row is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(
                Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state name and current index are written next to the scroll
                        // position in the same commit.
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Both the timer and the view must exist. Visibility is forced back to VISIBLE because the
     * timer may have stopped while the text was hidden.
     */
    private void stopBlinker()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds the same playlist as ours, whether it is playing, paused or
     * stopped. Callers use it to decide whether service events belong to this screen.
     */
    private boolean isPlaylistPlaying()
    {
        return ((audioService != null) &&
                    (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE rules
        // ringtones out.
        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise onCreateOptionsMenu
     * calls this again once refreshItem is set.
     */
    private void startRefreshSpinner()
    {
        boolean pending;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            pending = true; // when the menu exists
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for finished
     * work.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Paired with stopBlinker; the state handlers start it on Paused and stop it on Preparing,
     * Stopped and Playing.
     */
    private void startBlinker()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Updates title, time and buttons from the service, but only while it holds our playlist.
     */
    void updateNowPlaying()
    {
        if ((audioService != null) && isPlaylistPlaying())
        {
            // When the service has no track, the time shows "0:00" and the title is left alone.
            if (audioService.hasTrack())
            {
                // The title is fetched only when no view is cached; playTrack nulls the cache to
                // force a fresh title.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int elapsed = audioService.getPosition();

                setCurrentTime((elapsed != -1) ?
                    TimeFormatter.format(elapsed) : "0:00");
                // Starts the once-a-second polling in progressRunnable while playing.
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            // updatePlayPauseButtons does its own playlist check on the true case.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Writes the current playlist to Radio90858_playlist.json through the manager service, using
     * the same static handoff as expandPlaylist.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
            "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.SAVE",
            null, this, Radio90858_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
            "Radio90858_playlist.json");
        // Must be set before startService, because the manager takes the playlist from this static
        // slot.
        Radio90858_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio90858");
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row index as its item id so
     * onContextItemSelected can find the item again.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // The track info entry needs a real item; an empty slot gets the generic header
                // only.
                menu.add(MENU_GROUP_ITEM_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // These only show if the feature is enabled
            if (ringtoneAllowed && hasPhone())
            {
                // The ringtone entry also needs a phone, matching the check setRingtone makes
                // before it sets one.
                menu.add(MENU_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio90858_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent is decided by the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returning from the settings screen, the grant is checked again. If it was given, the flow
     * continues to the storage permission step with the saved type and index; if not, the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both values must still be set. checkPermissionAndSetRingtone stores them again
                // and clears them when it finishes.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and mode indicators by view id. Playback buttons act through
     * service intents, while prev and next fall back to moving the local index when the service
     * holds another playlist.
     */
    @Override
    public void onClick(View target)
    {
        if (target == null)
        {
            return;
        }

        int viewId = target.getId();

        // Play claims the service for this playlist, then starts the current index, or 0 when
        // there is no playlist.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

                playIntent.putExtra(
                    "com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(
                    "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE",
                    RADIO_PLAYER_TYPE);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                    "Play", "Radio90858");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is on another playlist, only the local current index moves. The
            // list is redrawn so the highlighted row follows, and nothing starts playing.
            if (isPlaylistPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // A missing playlist or repeat mode counts as OFF. Each tap moves OFF to ONE_TRACK,
            // ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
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
        }
    }

    /**
     * Dispatches context actions by group. The item id is the playlist index set in
     * onCreateItemContextMenu, and known groups return true even when their checks stop the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();

        // An id of -1 does not name a row, so the superclass handles it.
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        if (groupId == MENU_GROUP_ITEM_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    // trackInfoItem must be set before showDialog, because onPrepareDialog for the
                    // wait prompt reads it to choose and start the lookup.
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO);
                }
            }
        }
        else if (groupId == MENU_GROUP_RINGTONE)
        {
            // The write-settings grant comes first and the storage permission second; both flows
            // end in setRingtone.
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    checkPermissionAndSetRingtone(REQUEST_RINGTONE, index);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
            }
        }
        else if (groupId == MENU_GROUP_NOTIFICATION)
        {
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    checkPermissionAndSetRingtone(REQUEST_NOTIFICATION, index);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                }
            }
        }
        else if (groupId == MENU_GROUP_ALARM)
        {
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    checkPermissionAndSetRingtone(REQUEST_ALARM, index);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_ALARM, index);
                }
            }
        }
        else if (groupId == MENU_GROUP_SHARE)
        {
            if (shareAllowed)
            {
                Intent shareIntent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        String nowPlayingText = getNowPlayingText(audioItem);

                        // Falls back to the app label text when the built text is empty.
                        if (nowPlayingText.length() == 0)
                        {
                            nowPlayingText = getString(R.string.listening_to,
                                AppLabels.getLabel(this, shareSuffixId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                            nowPlayingText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
        }
        else if (groupId == MENU_GROUP_CACHE_PLAY)
        {
            // Download then play. The play request is wrapped in a PendingIntent that the cache
            // service fires once the file is ready. The playlist id, manager prefix and a load
            // PendingIntent are included so the service can find or reload this playlist.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                // Only downloadable items that are not live streams can be cached, because a live
                // stream has no end.
                if ((audioItem != null) &&
                    audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from RequestCodes, so separate
                    // requests are not merged into one existing PendingIntent with the flags set
                    // to 0.
                    int requestCode = RequestCodes.next();
                    Playlist sourcePlaylist = playlist;
                    String itemTitle = audioItem.title;
                    Intent playIntent = new Intent(
                        "com.mivorio.dev278432.app416902.audio.action.PLAY", null,
                        this, AudioService.class);

                    playIntent.putExtra(
                        "com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                    playIntent.putExtra(
                        "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    if (sourcePlaylist != null)
                    {
                        playIntent.putExtra(
                            "com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", sourcePlaylist.id);
                    }
                    playIntent.putExtra(
                        "com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio90858_PlaylistManager.getActionPrefix());
                    if ((itemTitle != null) && !itemTitle.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE",
                            itemTitle);
                    }
                    Intent loadIntent = Radio90858_PlaylistManager.createLoadIntent(
                        this, "Radio90858_playlist.json");
                    playIntent.putExtra(
                        "com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingPlayIntent = PendingIntent.getService(
                        this, requestCode, playIntent, 0);

                    if (pendingPlayIntent != null)
                    {
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true carries the same PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri,
                                false, true, pendingPlayIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY",
                                true);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                pendingPlayIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio90858");
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if (groupId == MENU_GROUP_CACHE)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if ((audioItem != null) &&
                    audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream())
                {
                    // Same download without autoplay. The intent fallback is used only while the
                    // cache service is unbound.
                    if (cacheService == null)
                    {
                        Intent cacheIntent = new Intent(
                            "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);

                        cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                            audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY",
                            false);
                        startService(cacheIntent);
                    }
                    else
                    {
                        cacheService.requestDownload(audioItem.uri);
                    }
                }
            }
        }
        else if (groupId == MENU_GROUP_STOP_CACHING)
        {
            // Cancelling needs the bound cache service; without it, nothing happens.
            if ((playlist != null) && (cacheService != null))
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
        }
        else if ((groupId == MENU_GROUP_PLAY) ||
            (groupId == MENU_GROUP_PLAY_TOGGLE))
        {
            // Plain play and play toggle both start the row through playTrack.
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio90858");
        }
        else if (groupId == MENU_GROUP_PAUSE)
        {
            // Pause and stop act only on the row the service is currently playing from our
            // playlist.
            if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index))
            {
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());

                startService(pauseIntent);
            }
        }
        else if (groupId == MENU_GROUP_STOP)
        {
            if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index))
            {
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

                startService(stopIntent);
            }
        }
        else if (groupId == MENU_GROUP_RESET_POSITION)
        {
            // For the row being played, the player's position and the cache progress are both
            // reset. For any other row, only the cache progress is reset, which needs the cache
            // service.
            if ((audioService != null) && (playlist != null))
            {
                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    changed = true;
                }

                // Redrawn only when something was reset, so progress shown in the rows updates.
                if (changed)
                {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if (groupId == MENU_GROUP_DELETE)
        {
            // Delete any local copy only
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    // Removes the cached copy only; the playlist entry stays.
                    if (cacheService == null)
                    {
                        Intent cacheIntent = new Intent(
                            "com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);

                        cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                            audioItem.uri);
                        startService(cacheIntent);
                    }
                    else
                    {
                        cacheService.deleteDownload(audioItem.uri);
                    }
                }
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
        // Every recognised group ends here as handled.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, reads the launch
     * extras, then builds or requests the playlist. Services are not bound yet, so all playback is
     * left to onStart and the connection callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio90858_activity_title);

        // Add and inflate the player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The controls layout is inflated into the music_controls stub. If inflation yields no
        // view, the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();

            if (contentView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the calls below use it without a null check.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Fetched only once per instance.
        if (shareSuffixId == -1)
        {
            shareSuffixId = AppLabels.getLabelId(this);
        }

        boolean restoringTrackInfo;

        // A saved bundle means recreation, so the info dialog state, spinner flags and title come
        // back from it.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup also counts as restoring the info dialog, which changes the
            // load age chosen below.
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and sends its own.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        boolean jumpStart;
        Intent startIntent = getIntent();

        if (startIntent != null)
        {
            // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not play
            // the track again.
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            jumpStart = startIntent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            jumpStart = false;
        }
        // Only a fresh launch that did not come from a notification plays the first track on its
        // own.
        autoPlayFirst = (savedInstanceState == null) && !jumpStart;

        // When the manager is idle, the playlist is either requested from it or built here from
        // the arrays.
        if (!Radio90858_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio90858_track_types, R.array.Radio90858_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, 24 hours, in the normal case, and 0 while an
                // info dialog is being restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four track
                // arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio90858/radio_playlist_70";
                Playlist.PlaylistExpander radioPlaylistExpander = expander.addTracks(this,
                    R.array.Radio90858_track_files,
                    R.array.Radio90858_track_titles, R.array.Radio90858_track_descriptions,
                    R.array.Radio90858_track_types);
                radioPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                radioPlaylistExpander.shuffleMode = getPlaylistMode();
                radioPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
                radioPlaylistExpander.ownerClassName = getClass().getName(); // fully qualified
                playlist = radioPlaylistExpander.build();
                // The service is not bound this early, so refreshList only sets up the adapter and
                // the autoplay is left to onServiceConnected.
                refreshList();
            }
        }
        else // expanding / loading will finish asynchronously
        {
            // A load or expansion is already running. Its broadcast is picked up by the receiver
            // registered in onStart, and the expandable flags are recomputed only on a fresh
            // start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio90858_track_types, R.array.Radio90858_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner; a running load does not.
            if (Radio90858_PlaylistManager.isExpanding(this))
            {
                // Show running expand
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
        // Determine the current display rotation mode
        Display display = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // Colours the controls from the toolbar theme until onToolbarSwatchReady supplies real
        // colours.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog, while onPrepareDialog
     * runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            // The info dialog and its view are kept for reuse. Dismissing it through OK or cancel
            // only clears showingTrackInfo.
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // The wait prompt is removed after each lookup, so each request gets a new one.
            case GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel the running task on back button press
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancels the running lookup and removes the prompt. If no task is
                        // running, only the dialog's own cancel takes effect.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share icon is pinned or removed by shareActionAllowed, and
     * the refresh item is kept only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed)
        {
            MenuItem shareItem = menu.findItem(
                R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(
                R.id.refresh);

            // Starts a spinner that was deferred because the menu did not exist yet.
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(
                R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference so late callbacks do not reach a dead
     * activity through it.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that leave handled false, including shuffle, also pass the
     * item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion, so refreshList can restore it
                // once the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh",
                    "Radio90858");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text is built from the service's now-playing text plus a remote uri, then
            // from the local current item, then from the app label.
            case R.id.share:
                String nowPlayingText = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String name = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if ((name != null) && (name.length() > 0) &&
                        !name.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to,
                            name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = getNowPlayingText(
                        playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                        AppLabels.getLabel(this, shareSuffixId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(sendIntent);
                handled = true;
                break;
            // These two cases change the mode without a toast and fall through to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items this method did not handle go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the saved strings, or, for the wait prompt, starts the lookup
     * that suits the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO)
        {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null))
            {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(
                R.id.title_text);

            if (titleText != null)
            {
                titleText.setText(
                        ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(
                R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(
                R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(
                R.id.artist_text);

            // Every section follows the same rule: heading, rule and text become visible with a
            // non-empty value and GONE otherwise. Artist, album and year are always GONE after a
            // fresh lookup, because setTrackInfo empties them.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(
                R.id.album_heading);
            View albumLine = trackInfoView.findViewById(
                R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(
                R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(
                R.id.year_heading);
            View yearLine = trackInfoView.findViewById(
                R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(
                R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(
                R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(
                R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(
                R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(
                R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(
                R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(
                R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                        R.id.scrollview);

                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling earlier could be clamped to the old height.
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == GETTING_TRACK_INFO)
        {
            // The item is copied into a final local so the listeners below keep it after the field
            // is cleared.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null)
            {
                // For a live stream, stream metadata is fetched unless this URL failed last time.
                // In that case empty metadata is shown at once.
                if (audioItem.type.isLiveStream())
                {
                    if (isDifferentFromLastBad(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        // A failed lookup records the URL and calls no callback here, so nothing
                        // in this listener dismisses the wait prompt in that case.
                        StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2()
                        {
                            @Override
                            public void onError(String streamUrl, int code)
                            {
                                // Only a failed lookup records the URL. A good lookup
                                // leaves lastBadHtml unchanged.
                                lastBadHtml = streamUrl;
                            }

                            @Override
                            public void onMetadata(StreamMetadata metadata)
                            {
                                showTrackInfo(audioItem,
                                    (metadata != null) ? metadata : StreamMetadata.empty());
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                // Non-stream items use the file-metadata listener. A null result becomes
                // StreamMetadata.empty(), so setTrackInfo takes its plain path.
                trackInfoItem = audioItem;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onMetadata(StreamMetadata metadata)
                    {
                        showTrackInfo(audioItem,
                            (metadata != null) ? metadata : StreamMetadata.empty());
                    }
                };

                // Asset items are read through an AssetFileDescriptor opened from the app's
                // assets, with the playlist folder prefixed when it is set.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String resourcePath = audioItem.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;

                        // Example: audioFolder "sounds" and uri "a.mp3" open the asset
                        // "sounds/a.mp3". A null or empty folder uses the uri as it is.
                        if ((audioFolder != null) && !"".equals(audioFolder))
                        {
                            resourcePath = audioFolder + "/" + resourcePath;
                        }
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(resourcePath) });
                    }
                    catch (IOException ioex)
                    {
                        ioex.printStackTrace();
                        // Opening the asset failed, so the empty-info dialog is posted and the
                        // wait prompt is replaced as usual.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem,
                                        StreamMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Anything else is looked up by uri through RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { audioItem.uri });
                return;
            }

            // Nothing to look up, just hide the wait prompt
            if (handler != null)
            {
                // Removal is posted instead of done directly, because this runs while the dialog
                // is being prepared for showing.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code to a ringtone type and sets it if the first result is a grant; a
     * denial does nothing. Codes that are not ours go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the result, so a later request starts clean.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen an expandable playlist is refreshed by its manager status:
     * EXPANDED is expanded again and SAVED is reloaded with the 24-hour age. Any other status
     * leaves it as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio90858_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks the stop as a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog text, the scroll offset, the pending lookup item, the spinner flags
     * and the title. The keys must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave)
    {
        super.onSaveInstanceState(toSave);

        // A pending lookup item is saved only while one exists, so its absence reads as no lookup.
        if (trackInfoItem != null)
        {
            toSave.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        toSave.putString("LastBad7Html", lastBadHtml);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the bundle has no offset and onCreate uses 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scroller = trackInfoView.findViewById(
                R.id.scrollview);

            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
        toSave.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        toSave.putBoolean("NeedRefreshAction", needRefreshAction);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        toSave.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers. Each step is
     * guarded so a repeat onStart does not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read again on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. The intent carries the START action and
        // this screen's player type.
        if (!serviceBound && !bindingPending)
        {
            bindingPending = true;

            Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null,
                this, AudioService.class);

            playIntent.putExtra(
                "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(playIntent, playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process through the same
        // manager.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter(
                "com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            // The filters include CATEGORY_DEFAULT, so broadcasts sent with that category still
            // match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                "com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction(
                "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Usually the service is not connected yet here, so this does nothing and
        // onServiceConnected updates the screen.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist, stops the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views. onStart repeats the setup in the same order.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // No save is started while the manager is already saving or expanding.
        if (playlistExpandable && !Radio90858_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindingPending is cleared here too, so the next onStart can bind again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so the next lookup after a restart finds fresh ones.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A title color of -1 leaves the controls' background unchanged; the icon color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int iconColor)
    {
        if (titleColor != -1)
        {
            toolbarColor = titleColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The layout must hold the music_controls stub and the recycler view that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen. Loaded and expanded playlists replace
     * ours and are handed to the service, NOT_LOADED starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before playlist is replaced. It records whether the service had no
                // playlist or held the old one, which decides whether it should follow the new
                // one.
                boolean audioServicePlaylistSynched = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio90858_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Loaded playlists start with repeat off and the stored shuffle mode, whatever
                    // the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service keeps its current track across the reload, then the list is
                    // redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the loaded playlist back to the JSON file.
                    savePlaylist();

                    // A service that was following this screen, or had nothing, is handed the new
                    // object again along with the player type.
                    if (audioServicePlaylistSynched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && isPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinker();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // When no saved playlist is available, it is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same handoff as for a loaded playlist, without the save, because the expand
                // request already asked the manager to save.
                boolean audioServicePlaylistSynched = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio90858_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (audioServicePlaylistSynched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                // Stops the spinner whether or not a playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status extra must be a PlaylistStatus name, because valueOf throws on any
                // other string.
                String status = intent.getStringExtra(
                    "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // Only an expansion error needs handling here, to stop the refresh spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);

                    switch (state)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns player broadcasts into screen updates. Each broadcast is dropped unless the service
     * holds our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This stops another playlist's playback from changing this screen's title, time or
            // buttons.
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                    "com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState; valueOf throws on null or any other
                // string.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title and the pause button, and resets the time
                    // before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows play. It blanks the title unless the
                    // no_track placeholder is showing.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        // Example: "Song A" is cleared to an empty title, while the no_track text
                        // stays.
                        if ((statusText != null) && !statusText.equals(
                            getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra defaults to 0, shown as "0:00".
                if (seekBar != null)
                {
                    int playbackPosition = intent.getIntExtra(
                        "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(playbackPosition);
                    setCurrentTime(TimeFormatter.format(playbackPosition));
                }
                else
                {
                    int playbackPosition = intent.getIntExtra(
                        "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(playbackPosition));
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra(
                    "com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While stopped, a real title is
                // shown as empty unless the placeholder is already on screen.
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() ==
                            AudioService.PlaybackState.Stopped))
                {
                    // Don't show current track name when stopped
                    if ((statusText != null) && !statusText.equals(
                            getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");

                // A service error message takes the title slot; a missing message leaves the title
                // as it is.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /* Brings the cache states of the playlist items in line with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads the activity's fields directly, so this must be set before execute.
         */
        Radio90858 activity;

        // This is executed on the background thread
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the UI thread and reconciles each item's cache record with the files on
            // disk and with what the service is playing. It returns true when any record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean synchRequired = false;

            // Nothing is synced without a playlist and a bound cache service.
            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Read once per run, so every item in the pass is judged by the same network
                // state.
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean playlistMatch = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared with
                    // each item instead of the service's current item.
                    AudioItem currentItem = playlistMatch ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size();
                            (i < n) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String audioUri = audioItem.uri;
                            boolean audioIsCurrent = audioItem.isSameAs(currentItem);

                            // Only items that already have a cache record are checked against the
                            // disk.
                            if (activity.cacheService.isInCache(audioUri))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(audioUri);

                                // Example: a complete record whose file was deleted, or any
                                // complete record while the network check is false, is marked
                                // incomplete.
                                if (cacheItem.complete)
                                {
                                    // The cached file went missing
                                    if (!(cacheEnabled &&
                                        activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setComplete(audioUri, false);
                                        synchRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record becomes complete if its file exists and
                                    // is reset to NONE otherwise; both outcomes count as a change.
                                    if (cacheEnabled &&
                                        activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(audioUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    synchRequired = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are requested again when downloads are allowed, as
                                // long as they are downloadable and not live streams.
                                if (downloadsAllowed &&
                                    (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playlistMatch || !audioIsCurrent))
                                {
                                    activity.cacheService.setStatus(audioUri,
                                        CacheItem.CacheState.STOPPED);
                                    synchRequired = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (playlistMatch && audioIsCurrent)
                            {
                                CacheItem.CacheState playingState;

                                if (activity.audioService.isPlaying())
                                {
                                    playingState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A current item that is neither playing nor paused keeps its
                                    // record as it is.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(audioUri, playingState);
                                synchRequired = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the file checks run and play states are left
                    // unchanged.
                    for (int i = 0, n = activity.playlist.size();
                            (i < n) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String audioUri = audioItem.uri;

                            if (activity.cacheService.isInCache(audioUri))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(audioUri);

                                // A complete record with its file present and the network check
                                // true needs no change and is skipped.
                                if (cacheItem.complete)
                                {
                                    if (cacheEnabled &&
                                        activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(audioUri, false);
                                }
                                else
                                {
                                    // Records that are neither complete nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled &&
                                        activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(audioUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                synchRequired = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return synchRequired;
        }

        @Override
        protected final void onCancelled()
        {
        }

        // This is executed on the UI thread.
        @Override
        protected final void onPostExecute(Object sync)
        {
            // Runs on the UI thread; the list is redrawn only when the task was not cancelled and
            // something changed.
            Boolean updateView = (Boolean)sync;

            if (!isCancelled() && updateView && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
