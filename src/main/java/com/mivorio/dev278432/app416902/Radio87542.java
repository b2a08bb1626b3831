/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it commands as service intents. Downloads and cache state go through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded and
 * expanded in the background by Radio87542_PlaylistManager, which answers with local broadcasts.
 * PlaylistManagerReceiver adopts the result and hands it to the service, while
 * AudioServiceReceiver mirrors playback state into the title, time, seek bar and buttons. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * service and broadcast state is live only between those two calls.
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

public class Radio87542 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener
{
    private static boolean keepScreenOn = true;

    /**
     * These codes double as the permission request code and as the sound type. requestSetSound
     * passes one to ActivityCompat.requestPermissions, and onRequestPermissionsResult switches on
     * it to choose ringtone, notification or alarm.
     */
    private static final int REQUEST_PERMISSION_READ_RINGTONE      = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND        = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * writing is now allowed, resumes the sound request held in the pending fields.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS           = 50;

    /**
     * Ids for managed dialogs. DIALOG_GET_INFO is the indeterminate progress dialog whose prepare
     * step starts the lookup, and DIALOG_TRACK_INFO shows the result once showTrackInfo has filled
     * the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO  = 2;
    private static final int DIALOG_GET_INFO = 3;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private int swatchColor;

    /**
     * The pending pair carries a sound request across the write-settings screen and the permission
     * dialog. -1 means nothing pending, and each cancel, denial or completion path sets both back
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string by AudioServiceReceiver.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by audioConnection once bound and cleared only in onDestroy; most callers check it for
     * null because a command can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so they are never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Toast toast = null;

    private Playlist playlist;
    private CacheListener cacheMonitor;

    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Stays -1 until onCreate resolves it through AppLabels; the share actions use it to name the
     * app when there is no track text.
     */
    int appTitleIndex = -1;

    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1 to take the color from the
     * toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBindRequested stops onStart from issuing a second bindService while one is still
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches that gate both the context-menu entries and their handlers in
     * onContextItemSelected. With the sound options false, only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True when the playlist comes from the playlist manager rather than being built in place. It
     * is saved in instance state and decides whether onStop saves the playlist and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Root of the inflated track-info layout, created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo text fields are written by fillTrackInfo and read each time DIALOG_TRACK_INFO
     * is prepared; onSaveInstanceState saves them all so the dialog can be redrawn after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while a lookup is in progress, and a
     * restored non-null value makes onCreate treat the info dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream uri by isNewLastBadHtml and carried through instance state under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set by showTrackInfo and cleared by the info dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity; task callbacks use it to post dialog changes
     * back to that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * autoPlayOnStart is true only on a fresh launch not opened from a notification. autoPlayTrack
     * holds an index from the launch intent. Both are consumed once, by onServiceConnected or
     * refreshPlaylistAdapter, whichever first has both a playlist and the service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    private int autoPlayTrack = -1;
    /**
     * Null when the refresh item was removed or the menu is not built yet. startProgressWhenReady
     * records a progress request made before the item existed, and needRefreshAction decides
     * whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Binds to AudioService, adopts or hands over the playlist, and consumes any pending auto-play
     * once the binder arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            // The binder is a ServiceBinder holding a reference to the service; the steps below
            // check audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // The UI is synced first so it shows the service's current track and time before any
            // auto-play decision.
            syncPlayerState();
            // If the service is already paused on this playlist, the blink starts here, since the
            // Paused broadcast may have been sent while this activity was not listening.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
                if(blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without auto-play, and the same player type 3 is set that every command in this
                // class uses.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the activity switches to the service's
                    // instance so the current index and playback state are one object, and the
                    // adapter is pointed at it. A different playlist in the service is left alone.
                    if(playlist.isSameAs(audioServicePlaylist)){
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // If we should automatically play a given track. As in refreshPlaylistAdapter, it
                // starts only when the service is stopped, or paused on a different playlist.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service that is playing gives false; one paused on another playlist
                // gives true; one paused on this playlist gives false, so a resume is never
                // overridden.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                // An explicit track index wins over plain auto-start. Both flags are cleared even
                // when nothing plays, so a later connect does not start playback unexpectedly.
                if(autoPlayTrack >= 0){
                    if(mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart){
                    if(mayAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            // Same ServiceBinder scheme as audioConnection.
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;
            // The service is pointed at the common cache file first, and only then is the
            // per-activity cache file passed to mergeAndDelete.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio87542_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            // Dropping cacheServiceBound lets the next onStart bind again; the cacheService field
            // itself is kept.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the current time view on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // The time view may not be looked up yet, in which case the tick does nothing and the
            // flag is left unchanged.
            if(currentTimeView != null){
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Starting from false, the first tick hides the time, the second shows it, and so
                // on, giving a blink while paused.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it, then reposts itself every 1000 ms for as long as
     * the service reports playing. A pause or stop ends the loop, and syncPlayerState starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if(audioService == null)
                return;

            if(seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 from the service means no position is known, so the time reads
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Rescheduling only while playing keeps a single loop alive per playback; a paused
                // service lets the chain end.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(Radio87542.this.progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar, the time view carries the repeating post instead.
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTime(TimeFormatter.format(position));
                else
                    setCurrentTime("0:00");

                if(audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio87542.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Context-menu items carry the track index as their item id and the action as their group id.
     * onCreateItemContextMenu uses the same group numbers.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();

        // An item id of -1 carries no track index, so the item belongs to the base class.
        if(id == -1){
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // For each sound type: when settings can already be written the request goes straight
            // to requestSetSound, otherwise the write-settings screen is asked for first. Both
            // paths remember the type and the track index.
            case 1: // MENU_RINGTONE
            {
                if(ringtoneEnabled) {
                    if(canWriteSettings())
                        requestSetSound(REQUEST_PERMISSION_READ_RINGTONE, id);
                    else
                        requestWriteSettingsAccess(REQUEST_PERMISSION_READ_RINGTONE, id);
                }
                break;
            }
            case 2: // MENU_NOTIFICATION_SOUND
            {
                if(notificationSoundEnabled) {
                    if(canWriteSettings())
                        requestSetSound(REQUEST_PERMISSION_NOTIFICATION_SOUND, id);
                    else
                        requestWriteSettingsAccess(REQUEST_PERMISSION_NOTIFICATION_SOUND, id);
                }
                break;
            }
            case 3: // MENU_ALARM_SOUND
            {
                if(alarmSoundEnabled) {
                    if(canWriteSettings())
                        requestSetSound(REQUEST_PERMISSION_ALARM_SOUND, id);
                    else
                        requestWriteSettingsAccess(REQUEST_PERMISSION_ALARM_SOUND, id);
                }
                break;
            }
            // Builds a plain-text share intent from the item's title, album, artist, year and uri,
            // falling back to naming the app when that text is empty.
            case 4: // MENU_SHARE
            {
                if(shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            final String titleText = buildNowPlayingText(audioItem);
                            final String text = titleText.length() == 0 ?
                                    getString(R.string.listening_to, AppLabels.getLabel(this, appTitleIndex)) :
                                    titleText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // The chosen item is stored before showDialog, because preparing DIALOG_GET_INFO reads
            // trackInfoItem to start the lookup.
            case 6: // MENU_TRACK_INFO
            {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;
            }
            // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent and
            // handed to the cache service, which receives it together with the item's uri. Live
            // streams and items that are not downloadable are skipped.
            case 11: // MENU_PLAY_IMMEDIATE
            {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load PendingIntents created here do not match each other
                        // or earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if(playlist != null)
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio87542_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        // A second PendingIntent, for loading the saved playlist file through the
                        // playlist manager, travels inside the play intent.
                        Intent loadIntent = Radio87542_PlaylistManager.createLoadIntent(this, "Radio87542_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly; otherwise it is
                            // started with a DOWNLOAD intent that carries the same autoplay
                            // PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio","Play","Radio87542");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: // MENU_DOWNLOAD
            {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    // Same split as play-immediate, but the fallback intent sets AUTOPLAY to false
                    // and no play intent is attached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null)
                                this.cacheService.requestDownload(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                    }
                }
                break;
            }
            case 13: // MENU_STOP_DOWNLOAD
            {
                // Cancelling needs the bound cache service; with no service the item is left as it
                // is.
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null)
                        this.cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14: // MENU_PLAY
            case 15: // MENU_STREAM
            {
                // Play and stream take the same path: playTrack selects the index and starts the
                // service.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio","Play","Radio87542");
                break;
            }
            case 16: // MENU_PAUSE
            {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; any other row is ignored.
                boolean isCurrent = false;
                if(audioService != null && this.playlist != null) {
                    if((this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)))
                        isCurrent = true;
                    if(isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            case 17: // MENU_STOP
            {
                boolean isCurrent = false;
                if(audioService != null && this.playlist != null) {
                    if((this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)))
                        isCurrent = true;
                    if(isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            // For the current track the service position is reset as well. Either way the cache
            // progress for the uri goes back to 0, and the list is redrawn only when something
            // changed.
            case 18: // MENU_DELETE
            {
                if(audioService != null && this.playlist != null) {
                    boolean updateView = false;
                    boolean isCurrent = (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id));
                    if(isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        updateView = true;
                        if(this.cacheService != null)
                            this.cacheService.setProgress(this.playlist.getUri(id), 0);
                    }
                    else if(this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(id), 0);
                        updateView = true;
                    }
                    if(updateView){
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // MENU_DELETE_DOWNLOAD
            {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Unknown groups fall through to the base class.
            default:
                handled = false;
                break;
        }

        if(!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio87542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getAnalyticsEventName()
    {
        // Builds "radio_event" by lower-casing the type string.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request write settings access
     */
    private void requestWriteSettingsAccess(final int permissionType, final int position){
        // The type and index are stored before the dialog appears, so onActivityResult can pick
        // the request up after the settings screen returns.
        pendingPermissionType = permissionType;
        pendingTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this package; the answer comes
                        // back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        // The negative button shares this listener, so any non-positive choice
                        // drops the pending request.
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Dismissing the dialog without pressing a button also drops the request.
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Expand the playlist in the background
     */
    private void expandPlaylist(){
        // Unlike the non-expandable path in onCreate, the expander here gets no tracks; the
        // manager fills it from the resource arrays below and answers with PLAYLIST_EXPANDED. The
        // built playlist is placed in the manager's static slot before the service starts, and the
        // repeat mode is always OFF.
        final Intent expandPlaylistIntent = new Intent("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio87542_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio87542/radio_playlist_68";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        // Both the expanding path and the non-expandable path in onCreate use the same path as
        // id, so the playlists they build carry the same id.
        expander.ownerClassName = this.getClass().getName();
        Radio87542_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87542_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87542_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87542_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87542_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87542_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file once expansion is done.
        expandPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // Shows refresh progress until the receiver calls stopRefreshProgress on PLAYLIST_EXPANDED
        // or an expanding error.
        startRefreshProgress();
    }

    /**
     * Force the list view to update itself
     */
    private void refreshPlaylistAdapter(){
        // Can be called before onCreate has found the RecyclerView, in which case nothing happens.
        if(this.recyclerView == null)
            return;

        // The first call creates the adapter with this activity's row layout and listeners; later
        // calls only swap the playlist into it.
        if(this.recyclerView.getAdapter() == null){
            this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, R.layout.audio_list_row_radio87542));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Scrolling is restored after the data is set, so the saved index refers to rows that
        // exist.
        restoreScrollPosition();

        // Same auto-play rule as onServiceConnected. When neither an index nor auto-start is
        // pending the method returns before clearing autoPlayOnStart.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if(autoPlayOnStart) {
                boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent classes come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A named preferences file, so the stored shuffle and repeat modes are shared by any code in
     * the app that opens the same name. The scroll position instead uses getPreferences, which
     * belongs to this activity class only.
     */
    private SharedPreferences getAudioPreferences(){
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the current playlist mode - shuffle or sequential
     * @return the playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode(){
        // Precedence: the stored PLAYLIST_MODE name, then the activity's playlist, then the
        // service, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null){
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if(modeName != null){
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if(mode == null){
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Get the scroll position from shared prefs to the list view
     */
    private void restoreScrollPosition(){
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null){
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Store the current scroll position of the list view
     */
    private void saveScrollPosition(){
        if(this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and
            // that case is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        // The playback state name and current index are written next to the scroll
                        // index; commit writes them synchronously.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, which may be the same
     * object, then persists it. The toast appears only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText){
        if(playlist != null)
            playlist.shuffleMode = newMode;

        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if(playlist != null)
            playlist.shuffleMode = newMode;

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Set the repeat mode for the playlist
     * @param newMode The repeat mode - off, one track, all tracks
     * @param toastText The message to show when the mode is changed. If it is null or "" then no toast is displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText){
        // The service goes through setRepeatMode, while the activity's playlist has its field set
        // directly; the mode is then stored under REPEAT_MODE.
        if(audioService != null)
            audioService.setRepeatMode(newMode);

        if(playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument; the cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setCurrentTime(String text){
        // Looked up lazily and cached; onStop does not clear this view, unlike the title view.
        if(currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text){
        // The text is stored before the view check, so it survives in instance state even when the
        // view is missing.
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void syncPlayerState(){
        // Only acts when the service holds this playlist; otherwise the UI keeps whatever it
        // shows.
        if(this.audioService == null || !isPlayingCurrentPlaylist())
            return;

        if(this.audioService.hasTrack()){
            // The title is re-read only when the cached view is null, which playTrack and onStop
            // arrange to force a refresh.
            if(trackTitleView == null){
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

            // Starts the once-per-second progress loop for a playing service.
            if(this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type){
        int stringId;
        switch(type){
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(stringId);
    }

    private void showToast(String message){
        if(message != null && message.length() > 0) {
            // One Toast is reused, so a quick series of messages updates the text on screen
            // instead of queueing new toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasPhoneHardware(){
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE counts as not
        // having one, which hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null)
            return true;
        else
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings(){
        // Settings.System.canWrite exists from API 23; on older releases the method always returns
        // true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        } else
            return true;
    }

    private static boolean isExternalStorageMounted(){
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Check whether the cached copy of a file exists on disk
     */
    private boolean isCachedFilePresent(String path){
        // Short-circuits so getCachedPath is reached only with a bound service and a non-empty
        // path; the result is a live check of the file on disk.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the write-settings result is handled here; every result, handled or not, also goes
        // to the base class.
        switch(requestCode){
            case REQUEST_CODE_WRITE_SETTINGS: {
                if(canWriteSettings()){
                    // Resumes the remembered request, which may now go on to the
                    // storage-permission step.
                    if(pendingPermissionType != -1 && pendingTrackPosition != -1)
                        requestSetSound(pendingPermissionType, pendingTrackPosition);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Request a sound set for the selected track
     * @param permissionType the type - ringtone, notification, alarm
     * @param position the track position
     */
    private void requestSetSound(int permissionType, final int position){
        pendingPermissionType = permissionType;
        pendingTrackPosition = position;
        boolean permitted = false;
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                int stringId = R.string.file_save_permission_request;
                showPermissionDialog(getString(stringId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the pending type when the button is pressed, so the code
                                // matches the request stored above.
                                ActivityCompat.requestPermissions(Radio87542.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:{
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            permitted = true;
        }

        // Only the immediate path clears the pending pair here; the asynchronous paths clear it in
        // their dialog handlers or in onRequestPermissionsResult.
        if(permitted){
            switch(permissionType){
                case REQUEST_PERMISSION_READ_RINGTONE: {
                    setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                    setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_ALARM_SOUND: {
                    setSoundForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Set a sound for the selected track
     * @param trackPos the track position
     * @param soundType the sound type - ringtone, notification, alarm
     */
    private void setSoundForItem(int trackPos, int soundType){
        // Checks in order: storage mounted, playlist present, index valid, item present, not a
        // live stream, and phone hardware when the type is ringtone. Each failure shows a toast
        // and stops; success starts SetRingtoneService with the item, the playlist folder and the
        // type.
        if(isExternalStorageMounted()){
            AudioItem audioItem;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackPos))
                    audioItem = this.playlist.getItem(trackPos);
                else
                    audioItem = null;

                if (audioItem != null) {
                    if(audioItem.type.isLiveStream()){
                        int stringId = R.string.unable_to_set_live_stream;
                        final String message = getString(stringId, getRingtoneTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE){
                        int stringId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A color of -1 means use the toolbar theme's primary color; if no toolbar theme is set,
     * primaryColor keeps its previous value. The chosen color tints the play, pause and stop icons
     * and colors the title and time text.
     */
    private void applyToolbarColor(int color){
        if(color == -1){
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0){
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // The secondary color starts equal to the primary one and is replaced by the theme's
        // derived value when a toolbar theme exists.
        secondaryColor = primaryColor;
        // Derive the secondary color from the toolbar theme if there is one
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0){
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null){
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null){
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a track into the player
     * @param index index of the track in the playlist
     */
    private void playTrack(int index){
        // The playlist's current index is set even when playback cannot start, so the list still
        // shows the selection.
        if(this.playlist != null)
            this.playlist.setCurrentIndex(index);

        // The adapter's item is used to check that the index is valid; with no item or no service
        // nothing is sent.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if(adapter != null)
            selectedItem = adapter.getItem(index);
        if(selectedItem != null && this.audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next syncPlayerState re-read the
            // now-playing text.
            this.trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and onServiceConnected runs
            // the sync; otherwise the UI syncs now.
            if(!this.serviceBound){
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)". A
     * remote item then gets a space and its uri appended. With no title the uri alone is used, and
     * the result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem){
        String titleText = "";
        if(audioItem != null){
            String text = audioItem.title;
            if(text != null && text.length() > 0){
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear){
                    String details = text + " (";
                    if(hasAlbum){
                        details += album;
                        if(hasArtist)
                            details += ", " + artist;
                        if(hasYear)
                            details += ", " + year;
                    } else if (hasArtist){
                        details += artist;
                        if(hasYear)
                            details += ", " + year;
                    } else if(hasYear) {
                        details += year;
                    }

                    text = details + ")";
                }

                titleText = text;
                if(audioItem.isRemote()){
                    if(titleText.length() > 0)
                        titleText += " ";
                    titleText += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if(text != null && text.length() > 0)
                    titleText = audioItem.uri;
            }
        }

        return this.getString(R.string.listening_to, titleText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87542_activity_title);

        // The controls layout is inflated into the stub; NO_ID makes the inflated root keep its
        // own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null){
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The RecyclerView is used without a null check here and in playTrack, so the layout must
        // contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if(appTitleIndex == -1)
            appTitleIndex = AppLabels.getLabelId(this);

        final boolean autoStart;
        boolean showingInfo = false;
        // A restored trackInfoItem means a lookup was running at save time, so showingInfo is set
        // and the playlist load below uses a max age of 0.
        if(savedInstanceState != null){
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null)
                setTrackTitle(this.statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final boolean startFromNotification;
        final Intent intent = getIntent();
        if(intent != null){
            // The launch intent's AutoPlayTrack is honored only on a fresh create, so recreation
            // after rotation does not replay it.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            startFromNotification = false;
        }

        // Example: a fresh launch from the launcher gives true; a launch from the notification, or
        // any recreation, gives false.
        if(savedInstanceState == null && !startFromNotification){
            autoStart = true;
        } else {
            autoStart = false;
        }
        autoPlayOnStart = autoStart;

        // When the manager is not already loading, an expandable playlist is loaded from its JSON
        // file with a maximum age of 86400000 ms (24 hours), or 0 when the info dialog is showing
        // or was restored. A non-expandable playlist is built here and shown at once.
        if(!Radio87542_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87542_track_types, R.array.Radio87542_track_files);
            if(this.playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
            } else {
                // Non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio87542/radio_playlist_68";
                expander = expander.addTracks(this, R.array.Radio87542_track_files, R.array.Radio87542_track_titles, R.array.Radio87542_track_descriptions, R.array.Radio87542_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = repeatMode;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // A load already in flight is left to finish; on a fresh start the expandable flag is
            // worked out again so the refresh item appears.
            if(savedInstanceState == null){
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87542_track_types, R.array.Radio87542_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio87542_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's color.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read at save time, and only while the dialog is showing.
        if(showingTrackInfo && trackInfoView != null){
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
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
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps a non-configuration instance; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The scroll position and playback state are saved each time the activity leaves the
        // foreground.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onDestroy(){
        // Cancelling the info task and clearing the item stops a late lookup result from reaching
        // a destroyed activity.
        if(trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchAbgr, int textColor){
        // A swatch of -1 leaves the controls background as it is; the text color is passed on, and
        // -1 there again means the theme color.
        if(swatchAbgr != -1) {
            this.swatchColor = swatchAbgr;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null){
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected void onUserLeaveHint(){
        // do nothing
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to show as a toolbar action with the share icon.
        if(shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is wanted. A progress request
        // recorded before the menu existed is started now that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status runs expansion again and a SAVED
        // status reloads the file with the 24-hour limit. Other statuses do nothing.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio87542_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED){
                // Get an updated version of the playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list.
                saveScrollPosition();
                expandPlaylist();
                // Send Analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio","Refresh","Radio87542");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text unless it equals no_track, and appends the
            // uri for remote items. Without a service track it uses the playlist's current item,
            // and with no text at all it names the app.
            case R.id.share: {
                String titleText = "";
                if(this.audioService != null && this.audioService.hasTrack()){
                    String text = this.audioService.getNowPlayingText();
                    if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))){
                        titleText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()){
                        if(titleText.length() > 0)
                            titleText += " ";
                        titleText += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem audioItem = playlist.getCurrentItem();
                    titleText = buildNowPlayingText(audioItem);
                }

                String text = titleText.length() == 0 ?
                        this.getString(R.string.listening_to, AppLabels.getLabel(this, appTitleIndex)) :
                        titleText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false, so after the mode changes the item is still passed to the base
            // class.
            case R.id.shuffle_mode_off: {
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all: {
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if(!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch(id){
            // Re-run on every showDialog. Each of the five sections is shown only when its text is
            // non-empty, and an empty title shows track_has_no_title instead.
            case DIALOG_TRACK_INFO: {
                if(!showingTrackInfo || trackInfoView == null)
                    break;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null){
                    String text;
                    if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        text = getString(R.string.track_has_no_title);
                    else
                        text = trackInfoTitle;
                    textView.setText(text);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0){
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null){
                            // The restored scroll offset is applied in a posted runnable, so it
                            // runs after the description has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            }
            // Chooses the lookup by item type. A null item, or an asset that cannot be opened,
            // posts a dismiss and a toast to the handler so they run after this prepare call
            // returns.
            case DIALOG_GET_INFO: {
                final AudioItem audioItem = trackInfoItem;
                if(audioItem == null) {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_INFO);
                                Toast.makeText(Radio87542.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                } else if(audioItem.type.isLiveStream()){
                    // A stream uri different from lastBadHtml starts a StreamInfoTask; a matching
                    // uri skips the fetch and shows the dialog with empty metadata.
                    if (isNewLastBadHtml(audioItem.uri)) {
                        // Fetch the stream metadata in the background
                        trackInfoItem = audioItem;
                        StreamInfoTask.DownloadListener2 listener = new Radio87542MetadataListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Read the track info in the background
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadata(StreamMetadata metadata)
                        {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{Radio87542.this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_INFO);
                                        Toast.makeText(Radio87542.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }

                break;
            }
        }
    }

    private boolean isNewLastBadHtml(String badHtml){
        // A null lastBadHtml makes every non-null uri count as new; a null uri never does.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        // With trackInfoItem null, onSaveInstanceState stores no GettingTrackInfo, so a recreated
        // activity does not behave as if a lookup were running.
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
     * Close the progress dialog and show the track info dialog
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata){
        // Both fields are cleared at once, wherever the listener runs; all dialog work is posted
        // to the handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null){
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown; the scroll
                    // resets to the top for the new content.
                    removeDialog(DIALOG_GET_INFO);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from the item and the stream metadata
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata){
        String shoutcastText;
        // Only the exact instance returned by StreamMetadata.empty() counts as empty, since the
        // comparison is by reference. With metadata, the song title follows the item title after
        // two line separators, and the status text gets five lines, starting online or offline
        // depending on whether status is non-zero.
        if(metadata != null && metadata != StreamMetadata.empty()){
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    audioItem.title + separator + separator + metadata.getSongTitle() :
                    audioItem.title;
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
        // every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            case REQUEST_PERMISSION_READ_RINGTONE: {
                // An empty grantResults array, as from an interrupted request, counts as denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setSoundForItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setSoundForItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM_SOUND: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setSoundForItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog = null;
        switch(id){
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GET_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Radio87542.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_INFO);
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
    public void onStart()
    {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless already bound or a bind is pending; playTrack may also
        // bind, which is why the pending flag exists.
        if(!this.serviceBound && !this.serviceBindRequested){
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if(!this.cacheServiceBound){
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        final IntentFilter audioServiceIntentFilter;
        final IntentFilter ringtoneServiceIntentFilter;
        final IntentFilter playlistManagerIntentFilter;

        // Each receiver is registered with LocalBroadcastManager, so it sees only broadcasts sent
        // inside this app.
        if(audioServiceReceiver == null) {
            audioServiceIntentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

        if(setRingtoneReceiver == null) {
            ringtoneServiceIntentFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceIntentFilter);
        }

        if(playlistManagerReceiver == null){
            playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }

        // Catches up on any state missed while the receivers were off; when the service is not
        // bound yet, onServiceConnected repeats this.
        syncPlayerState();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving one.
        if(playlistExpandable && !Radio87542_PlaylistManager.isSaving(this))
            savePlaylist();

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both services are unbound and the flags reset so the next onStart binds again; the
        // audioService field stays set.
        if(this.serviceBound){
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if(this.cacheServiceBound){
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null){
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null){
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null){
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are dropped so they are looked up again later.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Called when user clicks a track in the list
     * @param index index of the track in the playlist
     */
    @Override
    public final void onItemClick(int index){
        // Negative indexes are ignored.
        if(index < 0)
            return;

        playTrack(index);
        // Send Analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio","Play","Radio87542");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index){
        // Each entry's group id is the action and its item id is the row index, matching the
        // switch in onContextItemSelected. Track info is offered only when the item exists, and
        // ringtone only on devices with phone hardware.
        if(this.playlist == null || !this.playlist.isValidIndex(index))
            return;

        AudioItem audioItem = this.playlist.getItem(index);
        if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index , 0, R.string.audio_context_menu_track_info); // MENU_TRACK_INFO
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(this.ringtoneEnabled && hasPhoneHardware())
            menu.add(1, index , 0, R.string.audio_context_menu_ringtone); // MENU_RINGTONE
        if(this.notificationSoundEnabled)
            menu.add(2, index , 0, R.string.audio_context_menu_notification_sound); // MENU_NOTIFICATION_SOUND
        if(this.alarmSoundEnabled)
            menu.add(3, index , 0, R.string.audio_context_menu_alarm_sound); // MENU_ALARM_SOUND
        if(this.shareEnabled)
            menu.add(4, index , 0, R.string.audio_context_menu_share); // MENU_SHARE
    }

    /**
     * Save the playlist to JSON using the playlist manager service
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.action.SAVE", null, this, Radio87542_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87542_playlist.json");
        // The SAVE intent carries only the file name, so the playlist goes through the manager's
        // static slot, set before the service starts.
        Radio87542_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Load the playlist using the playlist manager service
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis){
        // The manager reports through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers
        // the latter by expanding the playlist.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.action.LOAD", null, this, Radio87542_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87542_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void startRefreshProgress(){
        // With no menu item yet the request is remembered: startProgressWhenReady becomes true and
        // onCreateOptionsMenu starts the progress later.
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void stopRefreshProgress(){
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again after the base class's delayed load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v){
        if(v != null) {
            Intent intent = null;
            switch(v.getId()){
                case R.id.play:{
                    if(audioService != null){
                        audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Starts from the playlist's current index, or 0 when there is no
                        // playlist.
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio","Play","Radio87542");
                    }
                    break;
                }
                case R.id.pause:{
                    if(audioService != null){
                        intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if(audioService != null){
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service holds this playlist it moves the track; otherwise only the
                    // local playlist index moves and the list is redrawn.
                    if(isPlayingCurrentPlaylist()){
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if(isPlayingCurrentPlaylist()){
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    } else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE and names the new mode in a toast.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat:{
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                    // mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode){
                        case OFF:{
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean visible){
        // Pause is shown and play hidden only when the flag is true and the service holds this
        // playlist; in every other case play shows.
        boolean isPlaying = visible && isPlayingCurrentPlaylist();
        if(playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if(playButton != null) {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingCurrentPlaylist(){
        // True whenever the service holds a playlist that isSameAs this one, whatever the playback
        // state.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Broadcasts are dropped whenever the service is working on another playlist.
            if(!isPlayingCurrentPlaylist())
                return;

            if("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)){
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state){
                    case Stopped:{
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, unless it already reads no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing:{
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:{
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blink; Stopped, Playing and
                        // Preparing stop it and leave the time visible.
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Preparing:{
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)){
                if(seekBar != null){
                    // The SEEK_POSITION extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title is not already no_track.
                if(text == null || text.length() == 0){
                    text = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                }
                setTrackTitle(text);
            } else if("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)){
                // nothing to do
            } else if("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if(errorMessage != null){
                    // Errors are shown in the title line; a null message leaves it unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync audio service playlist
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio87542_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio87542.this.playlist = playlist;
                    // A loaded playlist always gets repeat OFF and the stored or derived shuffle
                    // mode, whatever the file held.
                    Radio87542.this.playlist.repeatMode = repeatMode;
                    Radio87542.this.playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(Radio87542.this.playlist);
                    Radio87542.this.refreshPlaylistAdapter();
                    // The adopted playlist is written back to the file straight away.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(Radio87542.this.playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    // Matches onServiceConnected: a service paused on this playlist restarts the
                    // blink.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without saving here, since the expand request
                // asked the manager to save; the refresh progress stops afterwards.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio87542_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio87542.this.playlist = playlist;
                    Radio87542.this.playlist.repeatMode = repeatMode;
                    Radio87542.this.playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(Radio87542.this.playlist);
                    refreshPlaylistAdapter();
                    if (isCurrent) {
                        audioService.setPlaylist(Radio87542.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev278432.app416902.Radio87542.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // The status extra holds an enum name; only ERROR_EXPANDING ends the refresh
                    // progress.
                    final PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    if(status == PlaylistStatus.ERROR_EXPANDING){
                        stopRefreshProgress();
                    }
                }
            }
        }

        /**
         * Carries the service's position into a newly loaded copy. When the service's playlist
         * differs in content but is the same playlist, the current index is kept if its item
         * matches the service's current item; otherwise the item is searched by value, then by
         * uri. A service playlist that is another playlist altogether is left untouched.
         */
        private void syncLoadedPlaylist(Playlist playlist){
            if(audioService == null || playlist == null)
                return;
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if(!audioServicePlaylist.isEqualTo(Radio87542.this.playlist)) {
                    if(!audioServicePlaylist.isSameAs(playlist))
                        return;
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3, but after loading, the item it is
                    // playing sits at index 5; indexOf finds 5, and that becomes the new current
                    // index.
                    if(currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())){
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            if(currentIndex == -1)
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own index in
                    // place.
                    if(playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }
                // The service's playback state is copied so the list shows the right row state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles each playlist item's cache record with the disk and with playback, off the main
     * thread, and returns a Boolean telling onPostExecute whether to redraw the list. The activity
     * field must be set before execute. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87542 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist == null || activity.cacheService == null) {
                return changed;
            }

            boolean cacheAvailable = NetworkState.isAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            int count;
            AudioItem item;
            String path;
            CacheItem cacheItem;
            if(activity.audioService != null) {
                boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // For another playlist, AudioItem.empty() stands in as the current item.
                AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    item = activity.playlist.getItem(i);
                    if(item != null) {
                        path = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.isInCache(path)) {
                            cacheItem = activity.cacheService.getCacheItem(path);
                            // A complete record is marked incomplete when
                            // NetworkState.isAvailable() is false or its file is gone. A
                            // downloaded but incomplete record becomes complete when the file is
                            // present, or is reset to NONE when it is not.
                            if(cacheItem.complete){
                                if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setComplete(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the record fetched before the updates above,
                            // so the checks below see the earlier state.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloadable, non-live items are requested again when
                            // downloads are allowed; PLAYING or STREAMING records for anything
                            // other than the current item are set to STOPPED.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.requestDownload(item.uri);
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while playing, or PAUSED
                        // while paused; in any other state the loop moves on without counting a
                        // change.
                        if (isCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                                activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            changed = true;
                        }
                    }
                }
            } else {
                count = activity.playlist.size();
                for(int i2 = 0; i2 < count && !isCancelled(); ++i2){
                    item = activity.playlist.getItem(i2);
                    if(item != null) {
                        path = item.uri;
                        if (activity.cacheService.isInCache(path)) {
                            cacheItem = activity.cacheService.getCacheItem(path);
                            // Without a service only completeness is checked, with the same rules
                            // as above; unchanged records skip the changed flag.
                            if (cacheItem.complete) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setComplete(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
