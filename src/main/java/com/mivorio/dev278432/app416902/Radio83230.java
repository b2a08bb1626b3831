/*
 * Activity that shows one radio playlist, controls the shared AudioService through start intents
 * and a bound connection, and keeps the rows in line with AudioCacheService records. The playlist
 * is either built synchronously from resource arrays or delivered asynchronously by
 * Radio83230_PlaylistManager broadcasts. Those broadcasts replace the playlist field and hand it
 * to the service through syncServicePlaylist. Player state returns as local broadcasts to
 * AudioServiceReceiver, which updates the title, time, seek bar and play/pause buttons only while
 * the service plays this playlist. The track-info dialogs 2 and 3 share the trackInfo* fields,
 * which showTrackInfo, the helper listeners and onPrepareDialog fill and onSaveInstanceState
 * preserves. Services are bound and receivers registered in onStart, and all are released in
 * onStop.
 */
package com.mivorio.dev278432.app416902;

import android.Manifest;
import android.app.AlarmManager;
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
 * The activity is the click listener for the player buttons and, through the two PlaylistAdapter2
 * interfaces, the listener for row taps and row context menus. refreshPlaylistView passes it to
 * the adapter in all three roles.
 */
public class Radio83230
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener
{
    /**
     * Intent extra with the track index to play on launch. -1 means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. A value written under one name and
     * read under another comes back as null, false or 0 without error, so both sides must use
     * these constants. The keys "NeedRefreshAction" and "StatusText" are spelled as literals in
     * both methods instead.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST7_HTML = "LastBad7Html";
    private static final String STATE_PENDING_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_DIALOG = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

    /**
     * One file name is shared by save, load, expansion and the download's reload intent. They must
     * keep the same value.
     */
    private static final String PLAYLIST_FILENAME = "Radio83230_playlist.json";

    private TrackLoadTask syncTask;
    private int lastRotation = -1;
    /**
     * Blink phase for blinkTask. Each tick shows the time view when this is true and hides it when
     * false, then flips it, so successive ticks alternate VISIBLE and INVISIBLE. Callers that stop
     * the blink force VISIBLE without touching this flag.
     */
    private boolean timeVisibleToggle = false;
    /**
     * Track index from EXTRA_AUTOPLAY_TRACK on a fresh launch, -1 otherwise. refreshPlaylistView
     * and onServiceConnected both try it once the playlist and the service are present. Each
     * resets it to -1 after the attempt, whether or not playback was allowed.
     */
    private int autoPlayTrack = -1;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * cacheService is set when audioCacheConnection connects, and cacheBound tracks that binding
     * for onStart and onStop. Cache actions in onContextItemSelected call the service directly
     * when the reference exists and otherwise send an AudioCacheService start intent. Deleting a
     * download has no such fallback.
     */
    private boolean cacheBound;
    private CacheListener pendingBinding;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Mirror of the title text, written by setTrackTitle even before the view exists. The Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string, so that message
     * is kept while real titles are blanked. onSaveInstanceState stores it under "StatusText" so
     * onCreate can show it again.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives broadcasts from the {@link SetRingtoneService} for this activity.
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
     * Receives broadcasts from the {@link Radio83230_PlaylistManager} for this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each manager outcome arrives as its own action on the local bus, matching the filter
            // that onStart builds for this receiver.
            String action = intent.getAction();

            // The manager loaded the saved playlist file. playing is computed against the old
            // playlist before it is replaced. It is true when the service has no playlist or
            // already holds this one, and false when there is no service.
            if ("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playing = false;
                if (audioService != null)
                {
                    playing = (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));
                }

                // Repeat is always reset to OFF on load. The shuffle mode comes from
                // getPlaylistMode, not from the loaded file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // getCurrentPlaylist is a static handover slot: savePlaylist and
                // startPlaylistExpand put a playlist there before starting the manager, and this
                // reads whatever it holds now. A null result leaves the field, the adapter and the
                // service as they were.
                Playlist p = Radio83230_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    // The new instance gets this screen's repeat and shuffle modes before the
                    // service or the adapter sees it, so neither picks up other modes from the
                    // loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This runs before the list view is refreshed, so the current index carried
                    // over from the service is the one the adapter highlights.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the merged playlist back to PLAYLIST_FILENAME, so the next load
                    // starts from it.
                    savePlaylist();
                    // Only when the service was idle or already on this playlist is it switched to
                    // the new instance. A service playing another screen's list keeps it.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Runs even when the service was left on another list. updateNowPlayingUi
                    // itself does nothing unless the service now plays this playlist.
                    updateNowPlayingUi();

                    // If playback of this playlist is paused, the time display resumes blinking.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        // Example: the service was paused on this playlist before a reload. After
                        // adoption isPlayingPlaylist is true and the state is Paused, so the blink
                        // starts again, as it would in onServiceConnected.
                        if (audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                // startPlaylistExpand also starts the refresh animation.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the PLAYLIST_LOADED branch without savePlaylist. The expand request
                // asked the manager to save after expanding.
                boolean playing = false;
                if (audioService != null)
                {
                    playing = (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio83230_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same reconciliation as on load. A service that already held a playlist of
                    // this identity keeps its current track selected in the expanded list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Always stops the animation, even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is a PlaylistStatus constant name, and a missing extra ends
                // handling silently. Expansion is the only manager request that started the
                // refresh animation, which is why its error is the one that collapses it.
                String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expansion error needs UI work here.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s)
                    {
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

    /**
     * In-process broadcast bus obtained in onCreate. onStart registers all three receivers on it
     * and onStop unregisters them, so it must be set before the first onStart. Broadcasts sent
     * through the global Context API do not reach these receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Player service
    private AudioService audioService;
    /**
     * audioService comes from playerConnection and is nulled only in onDestroy, so it can still
     * hold a reference after onStop unbinds. serviceBound follows the connection callbacks.
     * bindPending is set by onStart and playTrack when they call bindService, and onStop clears it
     * together with serviceBound.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switch the ringtone, notification and alarm entries on or off. Each flag is checked twice:
     * when onCreateItemContextMenu builds the menu, and again in onContextItemSelected, where a
     * selection with its flag off is consumed with no effect.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Same two-step check as the sound flags, for the per-row share entry.
     */
    private boolean shareEnabled = true;
    /**
     * Governs the toolbar share action. When true, onCreateOptionsMenu pins it with an icon; when
     * false, it removes the item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Kept so onStop can unregister the same instance that onStart registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Updates the player controls from the service's local broadcasts. It registers in onStart and
     * unregisters in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions must match those added to the filter in onStart. An action registered there
            // but missing from this chain, or the reverse, is dropped without notice.
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            // Playback started from another screen does not change these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

                // Each case rewrites the same controls: seek bar, time text, play/pause visibility
                // and blink. For example, Stopped gives progress 0, "0:00", the play button and a
                // steady visible time.
                switch (state)
                {
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The track title is blanked on stop, but the no-track message is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Playing: {
                        // updateNowPlayingUi rewrites the title only if trackTitleView was
                        // cleared. It sets the time from the service position and, while playing,
                        // schedules progressUpdater one second later.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Preparing:
                        if (audioService != null)
                        {
                            // While preparing, the service's now-playing text replaces the title
                            // at once, even though the cached title view is still set.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // true shows the pause button already during preparation.
                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Paused starts the blink. Every other state stops it and makes the time
                    // visible.
                    case Paused:
                        // false shows the play button, because the service is paused rather than
                        // playing.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // recyclerView is set in onCreate before receivers are registered in onStart, so
                // it is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra defaults to 0 and shows as the formatted zero
                    // position.
                    int p = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);

                    String s = TimeFormatter.format(p);
                    setTimeText(s);
                }
                else
                {
                    int p = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    String s = TimeFormatter.format(p);
                    setTimeText(s);
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. While stopped, a late title update is
                // blanked, matching the Stopped case, unless the no-track message is showing.
                if (s == null || s.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        s = "";
                    }
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
            {
                // Errors without a message leave the title unchanged.
                String s = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (s != null)
                {
                    setTrackTitle(s);
                }
            }
        }
    }

    // ----------- permission handling for Android 6+
    private int pendingPermissionType = -1;
    /**
     * Both fields stay -1 while no sound-setting request is waiting for a permission.
     */
    private int pendingPermissionItem = -1;

    // ----------- context menu handling
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    /**
     * Only a menu group id. requestSetSound starts nothing for it and it never appears as a
     * permission request code.
     */
    private static final int TYPE_SHARE = 4;
    /**
     * These values are context-menu group ids and must stay distinct from one another.
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are also used as permission request codes.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Row actions in onContextItemSelected. Their group ids must not equal 1 to 4, or a selection
     * would be routed to the sound or share handling instead.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_DOWNLOADED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_ERASE_STATS = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * -1 until onCreate resolves the label resource through AppLabels.
     */
    int appLabelRes = -1;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. In onCreate
     * it chooses between the asynchronous manager load and the synchronous build. It also decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it. It is
     * restored from the saved state when the manager is busy during a recreation.
     */
    private boolean playlistExpandable;

    private static boolean initialized = true;
    /**
     * Set on a fresh launch not opened from the notification. It is cleared the first time the
     * playlist and the service are both present, in refreshPlaylistView or onServiceConnected. At
     * that point it starts track 0, but only if the service is stopped or paused on another list.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null before onCreateOptionsMenu runs and whenever the menu
     * omits the refresh action, so both animation helpers check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an animation request made while refreshMenuItem was null. It is saved across
     * recreation, so an expansion that started before a rotation shows its animation again once
     * the new menu exists.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it for expandable
     * playlists, and after recreation it is restored from the saved state.
     */
    private boolean refreshNeeded;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The playlist shown in the list. Manager broadcasts replace it. onServiceConnected also
     * replaces it with the service's own instance when that has the same identity, so code reads
     * the field each time rather than keeping a copy.
     */
    private Playlist playlist;
    /**
     * Reused by showToast so one message replaces the next; it is created on the first non-empty
     * message.
     */
    private Toast toast = null;

    /**
     * Preferences file for PLAYLIST_MODE and REPEAT_MODE, reached through getPrefs. The list
     * scroll position and player state go to getPreferences, a separate file private to this
     * activity.
     */
    private static final String SETTINGS_FILE =
            "com.mivorio.dev278432.app416902.AudioActivity";

    // ----------- track info dialog handling
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Must differ from DIALOG_TRACK_INFO and from dialog ids used by the superclass. These are the
     * ids 2 and 3 named in the dialog method docs.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * True while info dialog 2 is meant to be open. Every fill path sets it just before
     * showDialog(2), and the dialog's OK and cancel handlers clear it. onPrepareDialog fills the
     * view only while it is true. It is saved across recreation, and a true value makes onCreate
     * load the saved playlist with maxAge 0.
     */
    boolean showingTrackInfo;

    /**
     * Dominant swatch colour last painted on the music controls background. It changes only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF (223 of 255, about 87%). It is used until applyToolbarColor
     * resolves a colour.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Starts equal to primaryColor in applyToolbarColor and is then replaced by the toolbar
     * theme's secondary colour whenever a toolbar theme resolves.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Content view inflated by onCreateDialog for dialog 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its ScrollView offset; while it is null, both skip that work.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the info dialog's ScrollView. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog restores it with a posted scrollTo. showTrackInfo resets it
     * to 0 so a new item opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Dialog content shared by showTrackInfo, the helper listeners and runnables, and
     * onPrepareDialog. Each value is saved and restored as a string. A null or empty value hides
     * its section, except the title, which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item being looked up. The context menu sets it before showDialog(3), and onPrepareDialog
     * reads it to start the fetch. showTrackInfo and the failure paths clear it.
     * onSaveInstanceState parcels it, so a recreated progress dialog restarts the same lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can call
     * cancel(true). It is nulled whenever a result is shown or an asset could not be opened.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from another thread is seen by the next read on the main
     * thread. onPrepareDialog compares a live item's uri with it, and a match skips the network
     * request.
     */
    volatile String lastBadHtml;

    /**
     * Cached view lookups. setTrackTitle, setTimeText and updatePlayPauseButtons find a view again
     * while its field is null, and onStop nulls trackTitleView and seekBar so the next update
     * looks them up afresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(
            int soundType)
    {
        String typeName;

        // Example: RingtoneManager.TYPE_ALARM gives the alarm_sound string. Every caller in this
        // class maps its choice to one of the three RingtoneManager types first, so the default
        // branch is not reached from here.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * statusText is updated even when the view is missing. The saved state and the stop checks
     * always see the latest text.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
        {
            // The lookup is retried on each call while the view is missing.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    private void setTimeText(String s)
    {
        // Same lazy lookup as setTrackTitle. The receivers, progressUpdater and updateNowPlayingUi
        // all write through here, so whichever runs first finds the view.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the visible one instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                // setText on the reused toast swaps the message and show() restarts its short
                // display, so rapid mode changes do not stack up.
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * An unavailable TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // Example: a tablet whose TelephonyManager reports PHONE_TYPE_NONE gives false. The
        // ringtone entry is then hidden and a ringtone request is refused with the wifi message.
        return manager == null || (manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * MEDIA_MOUNTED means mounted read-write. Read-only media fails this check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates, populates and shows a permission dialog.
     * @param msg           The dialog message
     * @param clickListener The click listener
     * @param cancelListener The cancel listener
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener
                                      cancelListener)
    {

        // Both buttons share clickListener, which tells them apart by the button argument. Back or
        // a touch outside goes to cancelListener instead. The listeners passed in here clear the
        // pending request on everything except the positive button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Records the request first. The permission result and the return from the settings screen
     * both resume from pendingPermissionType and pendingPermissionItem.
     */
    private void requestSetSound(final int which, final int position)
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingPermissionType = which;
        pendingPermissionItem = position;

        // Only external storage write access is checked here. canWriteSettings has already been
        // passed or requested by the caller.
        if (ContextCompat.checkSelfPermission(Radio83230.this,
                permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale flag is true when the user denied this permission before without
            // choosing not to be asked again, so an explanation dialog comes before the system
            // prompt. On a first request, or after a permanent denial, it is false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Radio83230.this,
                    permission))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int btn)
                            {
                                switch (btn)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type (1 to 3), so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the sound to set.
                                        ActivityCompat.requestPermissions(
                                                Radio83230.this,
                                                new String[]
                                                        {
                                                                Manifest.permission
                                                                        .WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the explanation drops the request entirely.
                                        // The system prompt is never shown, so nothing reaches
                                        // onRequestPermissionsResult.
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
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
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale, the system prompt is shown directly, again using the sound
                // type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        which);
            }
        }
        else
        {
            // With permission already held, the sound is set at once and the pending request is
            // cleared. TYPE_SHARE and other values start nothing.
            switch (which)
            {
                case TYPE_RINGTONE:
                    startSetSoundService(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case TYPE_NOTIFICATION:
                    startSetSoundService(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case TYPE_ALARM:
                    startSetSoundService(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Below Android 6 (API 23) the write-settings permission is granted at install time, so no
     * runtime check applies.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Settings.System.canWrite reports the special write-settings grant, which the user
            // changes on a system screen rather than through the runtime permission prompt.
            canWrite = Settings.System.canWrite(Radio83230.this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Asks the user to allow changing system settings. Only the positive button opens the system
     * screen; any other answer or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int which, final int position)
    {
        pendingPermissionType = which;
        pendingPermissionItem = position;

        // The stored type and position survive the trip to the system screen. onActivityResult
        // with code 50 reads them back to continue with requestSetSound.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int btn)
                    {
                        switch (btn)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this uri must match the app's package name.
                                // Otherwise the settings screen opens for a different app.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                // Request code 50 is matched in onActivityResult. It must not
                                // collide with other activity request codes handled here or in the
                                // superclass.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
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
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream. A ringtone also needs a phone radio. Each failure shows a long toast and starts no
     * service.
     */
    private void startSetSoundService(int position, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range position yields a null item and falls through to the
                // could-not-get-selected-item toast instead of throwing.
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (item != null)
                {
                    // Example: a live stream at position 2 requested as the alarm sound shows
                    // unable_to_set_live_stream with the alarm_sound name, and no service starts.
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones are refused on devices without phone service. Notification and
                        // alarm sounds are still allowed there.
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist folder and the RingtoneManager type.
                    // Results come back through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE",
                            soundType);

                    // Started, not bound. The actions RINGTONE_SET and ERROR that
                    // SetRingtoneReceiver is registered for in onStart carry the outcome back.
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the adapter position.
     * onContextItemSelected relies on both.
     */
    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu,
            int adapterPosition)
    {
        // A missing playlist or an invalid position leaves the menu empty: no header is set and no
        // entry is added.
        if (playlist != null &&
                playlist.isValidIndex(adapterPosition))
        {
            AudioItem item = playlist.getItem(adapterPosition);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row resolves to an item. The sound
                // and share entries follow for any valid position.
                menu.add(
                        CONTEXT_MENU_TRACK_INFO,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when ringtones are enabled and the device has phone
            // service.
            if (ringtoneEnabled && hasPhoneService())
            {
                // Group TYPE_RINGTONE with item id adapterPosition. For row 4 that is group 1, id
                // 4, which onContextItemSelected routes to the ringtone path for row 4.
                menu.add(
                        TYPE_RINGTONE,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(
                        TYPE_NOTIFICATION,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(
                        TYPE_ALARM,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(
                        TYPE_SHARE,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A baseColor of -1 takes the control colour from the toolbar theme. Opaque white (0xFFFFFFFF)
     * is also -1 as an int, so it cannot be passed as an explicit colour.
     */
    private void applyToolbarColor(int baseColor)
    {
        // With -1 and no toolbar theme, primaryColor keeps its previous value, which on the first
        // call from onCreate is the field default.
        if (baseColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = baseColor;
            }
        }
        else
        {
            primaryColor = baseColor;
        }
        secondaryColor = primaryColor;

        // adjust for dark theme
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        // The theme id is resolved again here for any baseColor, so the secondary shade is derived
        // even when an explicit colour was passed in.
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour. The title and time texts take the same primary colour.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Items added by onCreateTrackMenu carry the row position as id, and position 0 is valid.
        // Only NO_ID (-1) is left to the superclass.
        if (index == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }

        // Every case handled below returns true, even when its checks fail and nothing happens.
        // Only NO_ID items and unknown group ids reach the superclass.
        switch (item.getGroupId())
        {
            case TYPE_RINGTONE:
                if (ringtoneEnabled)
                {
                    // A sound is set only after the user may write system settings. Storage
                    // permission is requested after that.
                    if (canWriteSettings())
                    {
                        // Example: choosing ringtone on row 3 with settings access calls
                        // requestSetSound(TYPE_RINGTONE, 3). That may still prompt for storage
                        // access before startSetSoundService runs.
                        requestSetSound(TYPE_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_RINGTONE, index);
                    }
                }
                break;

            case TYPE_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(TYPE_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_NOTIFICATION, index);
                    }
                }
                break;

            case TYPE_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(TYPE_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_ALARM, index);
                    }
                }
                break;

            case TYPE_SHARE:
                Intent share = null;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem sharingItem = playlist.getItem(index);
                        if (sharingItem != null)
                        {
                            // buildTrackLabel returns the label already wrapped in listening_to,
                            // and the app-name fallback formats through the same string.
                            String title = buildTrackLabel(sharingItem);
                            if (title.length() == 0)
                            {
                                String appName = AppLabels.getLabel(this, appLabelRes);
                                title = getString(R.string.listening_to, appName);
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, title);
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

                    if (share != null)
                    {
                        startActivity(share);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem trackInfoItem = playlist.getItem(index);
                    if (trackInfoItem != null)
                    {
                        // Only the item is stored here. onPrepareDialog starts the fetch when the
                        // progress dialog is shown.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    // Download-and-play needs an item that is downloadable and not a live stream;
                    // otherwise the selection is consumed with no effect.
                    if(downloadItem != null &&
                            downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code. PendingIntents that differ
                        // only in extras are otherwise treated as the same, and with flags 0 the
                        // existing one is returned with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;

                        String title = downloadItem.title;
                        // The play intent names AudioService explicitly and carries the track
                        // index, player type, playlist id, manager prefix and optional title.
                        // Wrapped in a PendingIntent, it can be fired later by another component
                        // without this activity.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev278432.app416902.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                        if(downloadPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
                                    downloadPlaylist.id);
                        }

                        String prefix = Radio83230_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                prefix);

                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that loads
                        // PLAYLIST_FILENAME through the playlist manager, under a second request
                        // code of its own.
                        Intent loadIntent = Radio83230_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        // This PendingIntent plays track index with player type 3 once it is
                        // fired. It is passed to the cache service as the autoplay action for the
                        // download.
                        PendingIntent pendingDownloadIntent = PendingIntent.getService(
                                                this,
                                                requestCode,
                                                playIntent,
                                                0);

                        if(pendingDownloadIntent != null) {

                            // Goes through the bound cache service when there is one. Otherwise
                            // the same request is sent as a DOWNLOAD intent with AUTOPLAY true.
                            if(cacheService != null) {
                                cacheService.download(downloadItem.uri,
                                        false,
                                        true,
                                        pendingDownloadIntent);

                            } else {

                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                        pendingDownloadIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            // Every play path in this class logs the same Radio / Play event
                            // labelled Radio83230.
                            Analytics.logEvent(
                                    "Radio",
                                    "Play",
                                    "Radio83230");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if(playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if(downloadItem != null &&
                            downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream()) {

                        // Download without autoplay. The unbound path sends AUTOPLAY false and no
                        // autoplay intent.
                        if(cacheService != null) {
                            // requestDownload takes only the uri, and the intent path sends the
                            // same uri with AUTOPLAY false.
                            cacheService.requestDownload(downloadItem.uri);
                        } else {

                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_DOWNLOAD:
                // Deleting a download needs the bound cache service. Unlike the other cache
                // actions, it has no intent fallback.
                if(playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if(item2 != null) {
                        cacheService.deleteDownload(item2.uri);
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if(playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if(deleteItem != null) {

                        if(cacheService != null) {
                            // The bound path calls deleteDownload, the same method
                            // CONTEXT_MENU_DELETE_DOWNLOAD uses; the unbound path sends a DELETE
                            // intent.
                            cacheService.deleteDownload(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    deleteItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;


            case CONTEXT_MENU_ERASE_STATS:
                if(audioService != null && playlist != null) {

                    boolean deleted = false;
                    // Progress is reset in the cache under playlist.getItemKey(index). If the item
                    // is the service's current track, the live playback position is reset too. The
                    // row is redrawn only when a reset happened.
                    boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    if(currentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        deleted = true;

                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        deleted = true;
                    }

                    if(deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_DOWNLOADED:
                // Both play entries go through playTrack, which stores the index and asks the
                // service to play it.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent(
                        "Radio",
                        "Play",
                        "Radio83230");

                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row that is the service's current track in this
                // playlist. For any other row they do nothing.
                if(audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    // Autoplay is switched off before pausing, the same as in playTrack and the
                    // stop entry below.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if(audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is active and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean startedOrPaused)
    {
        // Example: a true argument while the service holds another screen's playlist still gives
        // foreground false, so play stays visible and pause hidden.
        boolean foreground = startedOrPaused && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (foreground)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (foreground)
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
     * Does nothing unless the service plays this activity's playlist. The title is written only
     * when trackTitleView is null, which is after playTrack or onStop cleared it.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // The position feeds only the time text here. The seek bar is moved by
                // POSITION_CHANGED broadcasts and by progressUpdater.
                int p = audioService.getPosition();
                // A position of -1 means there is no position yet and is shown as "0:00".
                if (p != -1)
                {
                    String s = TimeFormatter.format(p);
                    setTimeText(s);
                }
                else
                {
                    setTimeText("0:00");
                }
                // Starts the one-second progress polling. progressUpdater keeps rescheduling
                // itself while the service plays.
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // The first tick is posted on the time view, so nothing is scheduled while
                        // that view is missing.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // isPlaying, not hasTrack, decides the buttons, so a paused or idle service shows
            // play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, producing the blink
     * shown while paused. Callers that stop it force the view back to VISIBLE, so it never stays
     * hidden mid-blink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The tick does nothing while the time view is missing, so timeVisibleToggle flips
            // only when a view actually changed.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        (timeVisibleToggle) ?
                                View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });


    /**
     * The selection is stored on the activity's playlist first, so the service receives it with
     * the new current index. Nothing plays without a service or when the adapter has no item at
     * index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is stored even when nothing plays afterwards, so a later play click starts
            // from this row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2)
                recyclerView.getAdapter();

        // The adapter, not the playlist, confirms the row exists. A null adapter or an empty row
        // ends the method without playing.
        AudioItem selected = (adapter != null) ?
                adapter.getItem(index) : null;

        if (selected != null)
        {
            if (audioService != null)
            {
                // Every play hands this playlist to the service, replacing any list another screen
                // gave it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached view makes updateNowPlayingUi write the new title.
                trackTitleView = null;
                // bindPending keeps onStart from issuing a second bind before onServiceConnected
                // arrives.
                if (!serviceBound)
                {
                    bindPending = true;
                    // Binding with the play intent leads to onServiceConnected, which runs
                    // updateNowPlayingUi and the autoplay checks.
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Plays the track selected in the list.
     */
    @Override
    public void onItemClick(int adapterPosition)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (adapterPosition < 0)
        {
            return;
        }

        // Example: tapping row 0 plays the first track and logs the Radio / Play event.
        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent(
                "Radio",
                "Play",
                "Radio83230");
    }

    /**
     * Processes the result of a permission request for setting a ringtone, notification
     * or alarm sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case TYPE_RINGTONE:
                // An interrupted request delivers empty arrays, so the length check keeps a
                // cancelled prompt from reading grantResults[0].
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingPermissionItem still holds the row here, because both fields are
                    // cleared only after the switch.
                    startSetSoundService(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Any other request code belongs to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the system's write settings screen
        if (requestCode == 50)
        {
            // resultCode is not consulted. Whether the permission was granted is read back with
            // canWriteSettings.
            if (canWriteSettings())
            {
                // Continues the chain to the storage permission step. This may itself prompt again
                // before the sound is set.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                {
                    requestSetSound(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        // The superclass receives every result, including code 50 handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The branches below keep or remove the share and refresh items from this menu resource,
        // depending on showShareAction and refreshNeeded.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. An animation requested before
        // the menu existed is started now.
        if (refreshNeeded)
        {
            // The item is kept so the refresh animation can expand and collapse its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass overload finishes the menu, and its result tells the
        // system whether to display it.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A dominantColor of -1 means there is no swatch colour for the control bar. The toolbar
     * colour is applied to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int toolbarColor)
    {
        if (dominantColor != -1)
        {
            this.toolbarColor = dominantColor;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null)
            {
                // The swatch colour paints the music controls background. toolbarColor goes to
                // applyToolbarColor in every case, where -1 means the theme colour is used.
                llayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    // The track-info steps the Radio83230TrackInfoLoadedListener and Radio83230ShowTrackInfoRunnable
    // helpers call by name.
    void dismissTrackInfoProgressDialog() {
        // Clears the fetch task and the pending item; it removes no dialog itself.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void clearTrackInfoSongRecord() {
        // Resets the scroll offset, so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    void dismissTrackInfoDialog() {
        // The station's own track-info code has no step here.
    }

    /**
     * Show the track information dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        // Clears the fetch state immediately. The dialog work is posted to mainHandler, which
        // belongs to the main thread because it is created during construction.
        trackInfoTask = null;
        // Both fetch fields are cleared before the post. A rotation in between therefore saves no
        // pending item, and the recreated activity does not repeat the lookup.
        pendingTrackInfoItem = null;
        if (mainHandler == null)
        {
            return;
        }

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // removeDialog, not dismissDialog, so the next request builds a fresh progress
                // dialog and cancel listener through onCreateDialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // A null info, or the very object returned by StreamMetadata.empty(), gives the
                // item title alone and no status section. Any other metadata builds the status
                // block.
                if (info != null && info != StreamMetadata.empty())
                {
                    String newline = System.getProperty("line.separator");

                    // With a song title the dialog title becomes the item title, a blank line,
                    // then the song. For example "Station", "", "Song".
                    if (info.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title +
                                newline +
                                newline +
                                info.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    StringBuilder description = new StringBuilder();
                    // A non-zero status is reported as online. The listener and bitrate lines
                    // follow, one per line, separated by the platform line separator.
                    if (info.status != 0)
                    {
                        // Example: status 1, 10 current and 8 unique listeners, peak 20, max 100
                        // and bitrate 128 give five lines. They are online, then the
                        // current-listeners string formatted with 10 and 8, then the peak, max and
                        // bitrate strings with 20, 100 and 128.
                        description.append(
                                getString(R.string.metadata_status_online));
                    }
                    else
                    {
                        description.append(
                                getString(R.string.metadata_status_offline));
                    }
                    description.append(newline);

                    description.append(
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners));
                    description.append(newline);

                    description.append(
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners));
                    description.append(newline);

                    description.append(
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners));
                    description.append(newline);

                    description.append(
                            getString(R.string.metadata_bitrate,
                                    info.bitrate));

                    trackInfoShoutcast = description.toString();
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are blanked on this path, and the description always
                // comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Set before showDialog, so onPrepareDialog fills the view on this show.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastHtml(item.uri);
            }
        });
    }


    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        // Example: with lastBadHtml null, html "x" gives true. A null html always gives false, so
        // an item with a null uri counts as already seen.
        boolean differs = (html != null && !html.equals(lastBadHtml));
        return differs;
    }

    /**
     * Create the audio track dialog.
     * <p>
     * The audio track dialog contains information about the audio track.  The information
     * includes artist, album, name, etc.
     * </p>
     *
     * @param id        2 for audio track information, 3 for the progress dialog
     * @return the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated anew whenever the dialog is created, and kept in trackInfoView for
                // onPrepareDialog. It has no parent, because the AlertDialog supplies the
                // container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both dismissing and cancelling clear the flag, so
                            // onSaveInstanceState stops treating the dialog as open.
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
                    });

                // The managed-dialog framework keeps this instance until removeDialog, so
                // onCreateDialog runs once per instance and onPrepareDialog refreshes the content
                // on each show.
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                // Indeterminate spinner with no progress value. Cancelling it with back reaches
                // the listener below.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the running fetch and removes the dialog. The next
                        // showDialog then builds a fresh one instead of reusing this instance.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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


    /**
     * Update the audio track dialog.
     * <p>
     * This method is called every time a dialog is shown.
     * </p>
     *
     * @param id        2 for audio track information, 3 for the progress dialog
     * @param dialog    the dialog being shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The managed dialog framework calls this on every showDialog and again when dialogs are
        // restored after recreation. For DIALOG_GETTING_TRACK_INFO, this is where the fetch
        // actually starts.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // Fills the track info view from the trackInfo* fields. Each section's heading,
                // divider and text are hidden when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty title falls back to the track_has_no_title string rather
                        // than hiding the section, so the title text is never blank.
                        String title = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // The artist, album, year, shoutcast and description sections repeat one
                    // pattern. Heading, divider line and text are shown together, or all set to
                    // GONE so the section takes no space.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    // For a live stream this section carries the status block built in
                    // showTrackInfo. Every other path in this class leaves it empty and hidden.
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position once the view is laid out
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // pendingTrackInfoItem is restored in onCreate. A progress dialog re-shown after a
                // rotation therefore restarts the fetch for the same item.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null)
                {
                    // Live streams go to StreamInfoTask and its listener. Every other item goes to
                    // AssetInfoTask or RemoteInfoTask with a track-info callback.
                    if (trackItem.type.isLiveStream())
                    {
                        // When the uri is null or equal to lastBadHtml, the dialog opens at
                        // once with empty metadata and no network request is made.
                        if (!isDifferentFromLastHtml(trackItem.uri))
                        {
                            StreamMetadata info = StreamMetadata.empty();
                            // showTrackInfo posts the dialog swap, so this progress dialog is
                            // shown first and then removed by the posted step.
                            showTrackInfo(trackItem, info);
                        }
                        else
                        {
                            pendingTrackInfoItem = trackItem;
                            // Radio83230StreamInfoListener receives the result for trackItem. The
                            // task is stored in trackInfoTask before execute, so a cancel can
                            // reach it.
                            StreamInfoTask task = new StreamInfoTask(
                                    new Radio83230StreamInfoListener(this, trackItem));
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                    else
                    {
                        // Files and remote tracks share this callback. A failed read still opens
                        // the info dialog, with the item's title and description only.
                        pendingTrackInfoItem = trackItem;
                        final TrackInfoListener assetInfoCallback =
                                new Radio83230TrackInfoLoadedListener(this, trackItem);

                        // Asset tracks are read from the APK through a file descriptor. Other
                        // non-live items are fetched by uri.
                        if (trackItem.isAsset())
                        {

                            AssetInfoTask task = new AssetInfoTask(assetInfoCallback);

                            trackInfoTask = task;
                            try
                            {
                                String filePath = trackItem.uri;
                                String directory = (playlist != null) ? playlist.folder : null;
                                // The playlist folder is prefixed when it is set. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", while an
                                // empty folder opens "a.mp3" as given.
                                String filename = (directory != null &&
                                        !"".equals(directory))
                                        ? (directory + "/" + filePath)
                                        : filePath;

                                // openFd only works for assets stored uncompressed. A compressed
                                // or missing asset throws an IOException and takes the path
                                // below, which shows the item alone.
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // The stack trace goes to the log; the user sees only the fallback
                                // dialog with the item alone.
                                e.printStackTrace();
                                // Fetch state is cleared before posting, so onSaveInstanceState no
                                // longer saves the item and a recreation does not retry the failed
                                // read.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Radio83230ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            // For a non-asset item the uri string is the task's only input.
                            RemoteInfoTask task = new RemoteInfoTask(assetInfoCallback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                }
                else
                {
                    // There is no item to fetch, for example after cancelling. The removal (with
                    // its toast) is posted so that it runs after showDialog has shown this
                    // dialog; a direct call here would be followed by the show.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Radio83230TrackInfoFailedRunnable(this));
                    }
                }
                break;
        }
    }


    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Reconciles the cache records for every playlist item with the files on disk and with what
     * the player is doing now. It returns true only when some record changed, so the list is
     * redrawn only then. A host with a null playlist or a null cacheService yields false without
     * any work.
     */
    final class TrackLoadTask extends AsyncTask<Void, Void, Boolean>
    {

        /**
         * Must be assigned before execute(). doInBackground reads host's fields on a worker
         * thread, and onPostExecute reads them on the main thread.
         */
        Radio83230 host;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean result = false;

            if (host.playlist == null || host.cacheService == null)
            {
                if (host.playlist != null)
                {

                    AudioCacheService cache = host.cacheService;
                }
                return result;
            }

            // When storage is not writable, fileExists below is always false. In that case every
            // record flagged as downloaded is reset to not downloaded.
            boolean hasFileAccess = NetworkState.isAvailable();

            // isDownloadAllowed gates only the QUEUED branch. The file checks and state repairs
            // run regardless.
            boolean wifiAvailable = NetworkState.isDownloadAllowed();

            // With the player service available, the item states are also synchronised with
            // playback. Without it, only the file checks in the else branch run.
            if (host.audioService != null)
            {
                boolean playingPlaylist =
                        host.playlist.isSameAs(host.audioService.getPlaylist());

                // When the service plays another playlist, the empty item is compared against each
                // entry, so this list's items are not treated as the playing item.
                AudioItem playingItem = playingPlaylist
                        ? host.audioService.getCurrentItem()
                        : AudioItem.empty();

                int itemCount = host.playlist.size();
                // isCancelled() is checked before each item, so cancel(true) from onStop ends the
                // loop early. The partial result is then discarded in onPostExecute.
                for (int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    AudioItem item = host.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;

                    }
                    String fromUri = item.uri;

                    boolean playingThisItem = item.isSameAs(playingItem);

                    if (host.cacheService.isInCache(fromUri))
                    {
                        // getCacheItem runs only after isInCache succeeded, so a record is
                        // expected for fromUri.
                        CacheItem cacheItem = host.cacheService.getCacheItem(fromUri);

                        // A record flagged downloaded whose file is gone or has an empty name is
                        // demoted, so the row no longer offers offline playback.
                        if (cacheItem.complete)
                        {
                            // The clauses short-circuit, so getCachedPath and File.exists run only
                            // with file access and a non-empty file name.
                            boolean fileExists = hasFileAccess &&
                                    host.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(host.cacheService.getCachedPath(
                                            cacheItem.fileName)).exists();
                            if (!fileExists)
                            {
                                host.cacheService.setComplete(fromUri, false);
                                result = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // Status DOWNLOADED without the downloaded flag is resolved either
                            // way. An existing file sets the flag, and a missing file resets the
                            // status to NONE. Both outcomes count as a change.
                            boolean fileExists = hasFileAccess &&
                                    host.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(host.cacheService.getCachedPath(
                                            cacheItem.fileName)).exists();

                            if (fileExists)
                            {
                                host.cacheService.setComplete(fromUri, true);
                            }
                            else
                            {
                                host.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }

                            result = true;
                        }

                        // The state is read from the record fetched before the updates above. A
                        // status just set to NONE is therefore not seen here.
                        CacheItem.CacheState state = cacheItem.state;

                        // start queued downloads
                        if (wifiAvailable &&
                                state == CacheItem.CacheState.QUEUED)
                        {
                            // Queued items start downloading only when NetworkState allows it, and
                            // never for live streams. Starting one does not set result, so the
                            // list is not refreshed for it.
                            if (item.isDownloadable() &&
                                    !item.type.isLiveStream())
                            {
                                host.cacheService.requestDownload(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state ==
                                CacheItem.CacheState.STREAMING) &&
                                (!playingPlaylist || !playingThisItem))
                        {
                            // A PLAYING or STREAMING record left behind by an item that is no
                            // longer current is reset to STOPPED.
                            host.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                            // Counts as a change so the row is redrawn. Example: an item still
                            // marked STREAMING after the service moved to the next track, or to
                            // another playlist, is reset here to STOPPED.
                            result = true;
                        }
                    }

                    // The current item's record is overwritten to mirror the player: STREAMING or
                    // PLAYING while playing, or PAUSED. In any other player state the record is
                    // left as is.
                    if (playingPlaylist && playingThisItem)
                    {
                        // isStreaming chooses between the STREAMING and PLAYING records while the
                        // service plays.
                        if (host.audioService.isPlaying())
                        {
                            if (host.audioService.isStreaming())
                            {
                                host.cacheService.setStatus(fromUri,
                                        CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                host.cacheService.setStatus(fromUri,
                                        CacheItem.CacheState.PLAYING);
                            }

                            result = true;
                        }
                        else if (host.audioService.isPaused())
                        {
                            host.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            result = true;
                        }
                    }
                }

            }
            else
            {
                // Without a player service only the file-existence checks run. Queued downloads
                // and playing states are left untouched.
                int itemCount = host.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    AudioItem item = host.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    String fromUri = item.uri;
                    if (host.cacheService.isInCache(fromUri))
                    {
                        CacheItem cacheItem = host.cacheService.getCacheItem(fromUri);

                        if (cacheItem.complete)
                        {
                            boolean fileExists = hasFileAccess &&
                                    host.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(host.cacheService.getCachedPath(
                                            cacheItem.fileName)).exists();

                            if (!fileExists)
                            {
                                host.cacheService.setComplete(fromUri, false);
                                result = true;
                            }
                        }
                        else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED)
                        {

                            boolean fileExists = hasFileAccess &&
                                    host.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(host.cacheService.getCachedPath(
                                            cacheItem.fileName)).exists();

                            if (fileExists)
                            {
                                host.cacheService.setComplete(fromUri, true);
                            }
                            else
                            {
                                host.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }

                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // When the task was cancelled, nothing changed, or the list view is gone, there is no
            // redraw.
            if (isCancelled() || !result || host.recyclerView == null)
            {
                return;
            }


            RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * No clean-up is needed on cancel, and AsyncTask skips onPostExecute for a cancelled task.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog, fetch, refresh and status text. onCreate reads them back under
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // AudioItem must be Parcelable for this. A pending fetch is restored and restarted by the
        // re-shown progress dialog.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        // save track info
        outState.putString(STATE_LAST7_HTML, lastBadHtml);
        // onCreate reads this back into showingTrackInfo. A true value makes it load the saved
        // playlist with maxAge 0 instead of one day.
        outState.putBoolean(STATE_SHOWING_DIALOG, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // All six strings are saved even while no dialog is open, and onCreate restores them all.
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Refresh state: a pending animation, whether the menu keeps the refresh action, and
        // whether the playlist is expandable. onCreate restores all three.
        outState.putBoolean(STATE_PENDING_START_PROGRESS, progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper. showTrackInfo and onPrepareDialog post their dialog work here.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Polls the service position once per second while it plays and stops rescheduling as soon as
     * it does not. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if(audioService != null) {
                if(seekBar != null) {
                    // Reads the position once per tick. Example: a position of -1 moves the bar to
                    // -1 and shows "0:00", while any other value is formatted by TimeFormatter.
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        String s = TimeFormatter.format(pos);
                        setTimeText(s);
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when it exists, otherwise on the
                        // time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        String s = TimeFormatter.format(pos);
                        setTimeText(s);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Get the current shuffle mode.
     *
     * @return The current playlist mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ?
                Playlist.ShuffleMode.valueOf(storedMode) : null;

        // Fallback order: the stored preference, then this playlist's mode, then the service's
        // mode, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" written by saveScrollPosition. It defaults to the top row.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int topIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                // scrollToPosition applies on the next layout pass, so it works right after the
                // adapter was set or swapped.
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        // Save scroll position
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible.
            // Position 0 is stored instead.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: when row 7 is the first fully visible row, 7 is stored and
            // restoreScrollPosition later scrolls back to it.
            if (topIndex == -1)
            {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
                    // Playback state and current track are stored beside the scroll index in this
                    // activity's own preferences file.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning, so the values are stored even
                    // if the process dies right after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is available and holds the same playlist as this activity, judged
     * by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        // Compared with isSameAs, so a reloaded instance of the same playlist still counts as this
        // activity's playlist.
        result = (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    /**
     * Brings the player service's playlist in line with the given playlist, keeping
     * the current track selected if it is still part of it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Brings the service in line with newPlaylist. If the service has no playlist it simply
        // takes newPlaylist. If it holds a playlist of another identity it is left untouched and
        // nothing more is done. Otherwise the playing track stays selected in the new list, and
        // the service's playback state is copied onto it.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // The comparison is against the field playlist, not newPlaylist. Callers assign
                // newPlaylist to playlist just before calling, so both refer to the same object.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different playlist identity means the service is playing another screen's
                    // list. Returning here keeps that playback and its current index intact.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only while its item still equals the item
                    // the service reports as current. For example, index 3 with the current item
                    // also at index 3 keeps 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // The playing item is searched for in the new list, first by item
                            // equality and then by uri alone. If the playing item sat at index 3
                            // before and at index 5 in the reloaded list, the new list's current
                            // index becomes 5.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // If the item is found nowhere, index stays -1, isValidIndex rejects it, and
                    // newPlaylist keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // This runs whenever the service had a playlist, so the copied state reflects what
                // the service is doing even when the two lists compare equal.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service ends up holding newPlaylist in every case except the early return above,
            // which leaves it on another screen's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Set the playlist mode on the current playlist.
     *
     * @param shuffleMode   The new playlist mode.
     * @param msg           The message to display.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String msg) {

        // The activity and service playlists may be the same instance; both are set so either case
        // is covered. The mode is persisted as "PLAYLIST_MODE" in SETTINGS_FILE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the constant name; getPlaylistMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode without a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set the repeat mode on the current playlist.
     *
     * @param repeatMode    The new repeat mode.
     * @param msg           The message to display.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String msg) {

        // Repeat mode goes to the service through its setter, and to the activity playlist. It is
        // persisted as "REPEAT_MODE".
        if (audioService != null) {
            // Unlike shuffle, the service's mode is set through setRepeatMode rather than through
            // its playlist's field.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83230_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service and asks for the playlist's current
                // index, which playTrack, prev and next move.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                // Without a playlist the play request asks for index 0.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent(
                        "Radio",
                        "Play",
                        "Radio83230");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop are sent whatever playlist the service holds, unlike the
                // context-menu versions, which require the current row.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is not playing this playlist, previous and next only move the
            // activity playlist's cursor and redraw the rows. No playback starts.
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // previous and next move only the cursor here, and the adapter redraw shows the
                // new current row.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the indicator toggles
            // between the two.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
            // cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = (playlist != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeat)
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

    @Override
    public void onDestroy()
    {
        // cancel(true) interrupts the running fetch. pendingTrackInfoItem is dropped so no restart
        // is attempted.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list reopens at the same row.
                saveScrollPosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent(
                        "Radio",
                        "Refresh",
                        "Radio83230");
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            case R.id.share:
                // Share text in order of preference: the service's now-playing text in
                // listening_to, plus the uri for a remote item. Failing that, the label of this
                // playlist's current item, and failing that, the app name.
                String track = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        track = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (track.length() > 0)
                        {
                            track += " ";
                        }
                        track += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    track = buildTrackLabel(playlist.getCurrentItem());
                }

                // If no track text could be built, the app name is shared in the same "listening
                // to" format.
                if (track.length() == 0)
                {
                    String appName = AppLabels.getLabel(this, appLabelRes);
                    track = getString(R.string.listening_to, appName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(share);

                consumed = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave consumed false, so the superclass also handles them
                // after the mode changes.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // Repeat items are consumed only when a playlist exists; without one they go
                    // to the superclass unchanged.
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    consumed = true;
                }
                break;

        }

        return consumed ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause means the scroll position survives the activity being killed in
        // the background.
        saveScrollPosition();
        retainingInstance = false;
    }


    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            // The reference obtained from the binder may be null. Every later step checks
            // audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handover below, so it reflects whatever list the service
            // already had.
            updateNowPlayingUi();

            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist service = audioService.getPlaylist();
                // An idle or empty service is given this playlist.
                if (service == null || service.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(service))
                {
                    // When the service already holds this playlist, the activity and adapter adopt
                    // the service's instance. Index and mode changes are then shared instead of
                    // diverging.
                    playlist = service;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(service);
                    }
                }
                // The same autoplay rules as refreshPlaylistView. An explicit track index wins
                // over starting at track 0, and both flags are cleared so only one path plays.
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another screen's list gives mayAutoPlay true.
                // Paused on this list, or playing anything, gives false.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            // The cache service is given the shared cache file, then the per-screen file
            // "Radio83230_cache.dat" is passed to mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83230_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingBinding = null;
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindPending covers the gap between bindService and onServiceConnected, so a quick onStop
        // and onStart does not bind twice.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel on the binding intent.
            Intent startIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The cache service is bound with a plain intent, and its connection callback switches
            // the cache file as soon as it arrives.
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a repeated onStart from registering a receiver twice. onStop
        // unregisters each one and nulls it.
        if (audioServiceReceiver == null)
        {
            IntentFilter playerFilter = new
                    IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new
                    IntentFilter("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses any service reference still held from before; a new binding repeats this in
        // onServiceConnected.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already writing the file.
        if (playlistExpandable && !Radio83230_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Cancelling the cache task means its onPostExecute cannot redraw the stopped list.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also clears bindPending, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and nulled, which lets onStart register a fresh one next
        // time.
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

        // The cached views are dropped. The next title update re-finds them and rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;

        // onRestart restarts expansion from the manager status if it is still needed.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83230_activity_title);

        // The control bar starts as a ViewStub swapped for radio_controls. The play, pause and
        // stop lookups below find their buttons only after this inflation.
        ViewStub stub =(ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls. Later findViewById
            // calls depend on that id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // All three buttons are handled in onClick, by view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Several methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // vertical layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            // Resolved once per instance; the share paths use it for the app-name fallback.
            appLabelRes = AppLabels.getLabelId(this);
        }

        // prep track information
        boolean isPlaying = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_DIALOG);
            // isPlaying here is true when the info dialog was open or its fetch pending. In that
            // case the saved playlist is loaded regardless of age.
            isPlaying = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
            {
                isPlaying = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when no offset was saved, which is the case whenever the dialog was
            // closed at save time.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(STATE_PENDING_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Example: launched with AutoPlayTrack 5, a fresh start plays track 5 once the service
            // allows it. After a rotation the extra is ignored and autoPlayTrack stays -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch that did not come from the notification.
        autoPlayOnStart = (savedInstanceState == null &&
                !fromNotification);
        // While the manager is already loading, no second request is sent. Its broadcasts will
        // deliver the playlist.
        if(!Radio83230_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83230_track_types,
                    R.array.Radio83230_track_files);

            if(playlistExpandable) {
                refreshNeeded = true;

                // INTERVAL_DAY is 86,400,000 ms and is passed as MAX_AGE_MILLISECS. 0 is passed
                // while track info was showing or pending.
                long maxAge = !showingTrackInfo && !isPlaying
                        ? AlarmManager.INTERVAL_DAY
                        : 0;

                // Until a load broadcast arrives, playlist stays null and the list has no adapter.
                startPlaylistLoad(maxAge);

            } else {

                // A non-expandable playlist is built synchronously from the resource arrays, and
                // no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used in startPlaylistExpand. Both paths must keep it identical.
                expander.path = "Radio83230/radio_playlist_57";

                expander = expander
                        .addTracks(this,
                                R.array.Radio83230_track_files,
                                R.array.Radio83230_track_titles,
                                R.array.Radio83230_track_descriptions,
                                R.array.Radio83230_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // build gives the playlist at once. refreshPlaylistView then attaches the adapter
                // and runs the autoplay checks if the service is already connected.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {

            // After a recreation, playlistExpandable and refreshNeeded come from the saved state
            // instead.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83230_track_types,
                        R.array.Radio83230_track_files);

                refreshNeeded = playlistExpandable;
            }

            // While the manager expands, the animation is restarted, and the expansion handlers in
            // PlaylistManagerReceiver collapse it.
            if(Radio83230_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // initialize
        WindowManager wMgr =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wMgr.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme colours are applied until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // On return to an expandable playlist, the manager's last status decides the next step.
        // After EXPANDED the list is expanded again, and after SAVED it is reloaded if younger
        // than a day.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio83230_PlaylistManager.loadStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();

            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void savePlaylist()
    {
        // Radio83230_PlaylistManager receives the SAVE action as a started service.
        Intent saveIntent = new Intent("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.action.SAVE",
                null,
                this,
                Radio83230_PlaylistManager.class);
        // The same PLAYLIST_FILENAME as the load and expand requests, so a later load reads what
        // this saves.
        saveIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The SAVE intent carries only the file name. The playlist itself is handed over through
        // setCurrentPlaylist before the service starts.
        Radio83230_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as the context and as the click and context-menu listener.
            PlaylistAdapter2 adapter = new PlaylistAdapter2(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio83230);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved top row is applied again after every refresh, including after a manager
        // reload.
        restoreScrollPosition();

        if(playlist != null &&
                audioService != null) {

            // Autoplay requests are honoured only when the service is stopped, or paused on
            // another playlist. Active playback, or a pause on this list, is never interrupted.
            if(autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the check above refused to play, so a later
                // refresh does not replay it.
                autoPlayTrack = -1;

            } else if(autoPlayOnStart) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
            }
            // Cleared whenever the playlist and service are both present. This makes autoplay
            // happen at most once, whether this method or onServiceConnected gets there first.
            autoPlayOnStart = false;
        }
    }

    private void startPlaylistLoad(long maxAge) {

        // set up playlist manager intent
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.action.LOAD",
                null,
                this,
                Radio83230_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // maxAge is in milliseconds and is forwarded unchanged to the manager.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED actions that follow; a
        // NOT_LOADED answer leads to startPlaylistExpand.
        startService(intent);
    }

    private void startPlaylistExpand()
    {
        // set up playlist manager intent
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio83230_PlaylistManager.class);

        // The manager is seeded with a playlist built from the expander's id and modes. The tracks
        // come from the resource ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83230/radio_playlist_57";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio83230_PlaylistManager.setCurrentPlaylist(
                expander.build());

        // The manager receives the four resource array ids and rebuilds the tracks from them.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83230_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83230_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83230_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83230_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With saving after expansion, the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until the expansion handlers in PlaylistManagerReceiver or onStop
        // collapse it.
        startRefreshAnimation();
    }

    /**
     * Starts the refresh animation.
     */
    private void startRefreshAnimation()
    {
        // Before the options menu exists, refreshMenuItem is null. The request is then remembered
        // in progressStartPending and replayed by onCreateOptionsMenu.
        boolean pending = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        progressStartPending = pending;
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // collapseActionView undoes the expand done by startRefreshAnimation.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also clears a request that was still waiting for the menu.
        progressStartPending = false;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        String eventCategory = "Radio".toLowerCase();
        return eventCategory + "_event";
    }

    private SharedPreferences getPrefs()
    {
        // Private-mode file named by SETTINGS_FILE, the one holding the shuffle and repeat modes.
        return getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Builds the "listening to" text for an item. For example, title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)", and a remote item also gets " " plus its uri. Without a title
     * only the uri is used. A null item formats an empty string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example without an artist: album "B" and year "2001" give "Song (B, 2001)", and
                // a year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                track = title;

                // Example: a remote item titled "Song" with no artist, album or year gives "Song",
                // a space, then its uri.
                if (item.isRemote())
                {
                    if (track.length() > 0)
                    {
                        track += " ";
                    }

                    track += item.uri;
                }
            }
            else
            {
                // Without a title, a null or empty uri leaves track empty, and only the
                // listening_to wrapper remains.
                String file = item.uri;
                if (file != null && file.length() > 0)
                {
                    track = item.uri;
                }
            }
        }

        // Every result is wrapped in the listening_to format, including the empty case.
        track = getString(R.string.listening_to, track);
        return track;
    }
}
