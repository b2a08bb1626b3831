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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Controls the user interface when an audio track is playing.
 */
public class Radio83185 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {

    private static boolean sAutoPlay = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker sCompatHelper = new MivorioActivity.ParentChecker();

    /**
     * Starts at -1 to mean not yet set; onCreate fills it from AppLabels.getLabelId, and the share
     * actions pass it to AppLabels.getLabel to build fallback text.
     */
    int themeColor = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
     * onCreate must run before either of them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver field means the receiver is not registered; onStart creates and registers
     * one only when its field is null, and onStop unregisters it and sets the field back to null,
     * so each receiver is registered at most once per start and stop cycle.
     */
    private @Nullable AudioServiceReceiver audioServiceReceiver;
    private @Nullable SetRingtoneReceiver setRingtoneReceiver;
    private @Nullable PlaylistManagerReceiver playlistManagerReceiver;

    private int toolbarColor;     // Color used for control bar
    private String statusText;    // Text description of current state
    /**
     * Menu group of a ringtone request that is waiting on a permission dialog or the system
     * settings screen; -1 means no request is pending. The group value is also the permission
     * request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index that goes with pendingRingtoneType; each path that finishes or abandons the
     * request sets both fields back to -1 together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    @NonNull
    private PlayerType listStyle = PlayerType.STREAM; // Track or episode list style

    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the same toast.
     */
    private @Nullable Toast toast = null;

    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog. They are written by showTrackInfo or
     * by the track info listener, read in onPrepareDialog, and saved and restored with the
     * instance state so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up. It is saved as a parcelable in onSaveInstanceState, so
     * after recreation onPrepareDialog can run the lookup again; it is cleared as soon as a lookup
     * ends.
     */
    @Nullable AudioItem pendingItem;
    /**
     * Lookup task in flight; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    @Nullable TrackInfoTask pendingTask;
    /**
     * Address of the last live stream whose metadata query failed; isNewHtml compares against it,
     * so that address is not queried again. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Replaced in onCreate, where applyToolbarColor(-1) reads the toolbar theme, and again
     * whenever a toolbar swatch arrives.
     */
    private int accentColor = -536870913; // Color to use for text and buttons in infobar

    /**
     * Derived from accentColor by applyToolbarColor through the toolbar theme's secondary color.
     */
    private int toolbarTint = -536870913;

    /**
     * Set when the player connection is made and cleared in onDestroy; most actions check it for
     * null before sending intents to the service.
     */
    private @Nullable AudioService audioService;
    /**
     * Set when the cache service connects. Download, pin and delete fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private @Nullable AudioCacheService audioCacheService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time before the
     * connection callback arrives; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Set by cacheConnection and cleared on disconnect or in onStop; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;
    /**
     * These flags decide which ringtone, notification, alarm and share items
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them. The ringtone
     * item also needs telephony, and shareAllowed is the one that starts as true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides whether the playlist comes from the playlist manager service, with load, expand and
     * save steps, or is built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable; // True if playlist is expandable

    /**
     * Cleared when the cache service disconnects.
     */
    private @Nullable CacheListener cache;
    /**
     * Cancelled and cleared in onStop.
     */
    private @Nullable CacheSyncTask syncTask;

    /**
     * True on a fresh start that was not launched from a notification; refreshAdapter or
     * onServiceConnected clears it once an auto-play decision has been made.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance; // True if onRetainCustomNonConfigurationInstance() was called
    private boolean showShareAction = true; // True if the share action item should be shown

    /**
     * The activity's own playlist. It may be a different object from the service's playlist;
     * isSameAs tests decide whether the service is playing this list.
     */
    private @Nullable Playlist playlist;
    /**
     * Null until onCreateOptionsMenu runs, and stays null when the refresh action is removed; the
     * refresh animation methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady, needRefreshAction and showingTrackInfo are saved in
     * onSaveInstanceState and read back in onCreate, so the spinner, the refresh action and the
     * info dialog survive recreation.
     */
    private boolean startProgressWhenReady;   // True if we should set the progress indicator on the refresh action when it is initialized
    private boolean needRefreshAction;        // True if we should initialize the refresh action if it is shown
    boolean showingTrackInfo;                 // True if track info is visible

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These views are looked up lazily by the setters that use them; onStop sets trackTitleView
     * and seekBar back to null so they are found again after the next start.
     */
    private @Nullable SeekBar seekBar;
    private @Nullable TextView currentTimeView;
    private @Nullable TextView trackTitleView;

    /**
     * Looked up in onCreate and again by setPlayControlsVisible if still null; a missing button is
     * skipped.
     */
    @Nullable private ImageButton playButton;
    @Nullable private ImageButton stopButton;
    @Nullable private ImageButton pauseButton;

    /**
     * Created during construction, so it posts to the main thread; background lookup callbacks use
     * it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each tick of the timer flips currentTimeView between visible and invisible; the flag lives
     * inside the runnable, so it carries over between start and stop calls.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        private boolean state = false;

        @Override
        public void run() {
            // With no time view yet, the state is left as it is and the tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                state = !state;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the service is gone the runnable stops rescheduling itself, which ends the
            // update chain.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // A position of -1 means the service has no position; the seek bar still gets
                    // -1 and the time text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable posts itself again one second later only while the service
                    // reports playing, so pausing or stopping ends the chain; updatePlaybackState
                    // starts it again.
                    if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);

                    return;
                }

                // Without a seek bar the same update is applied to the time text alone, and the
                // next run is posted on the time view instead.
                final int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) currentTimeView.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * no track was asked for. It is cleared after the first auto-play decision.
     */
    private int autoPlayTrack = -1;

    /********************************************************
     * Constants
     ********************************************************/

    // UID's used for ContextMenu item groups.
    private static final int GROUPID_RINGTONE = 1;
    /**
     * The group of a context menu item picks the action and its item id carries the track index.
     * Groups 1 to 3 are also used as permission request codes in requestAndSetRingtone, which is
     * how onRequestPermissionsResult maps a result back to a ringtone, notification or alarm
     * sound.
     */
    private static final int GROUPID_NOTIFICATION = 2;
    private static final int GROUPID_ALARM = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_DETAIL2 = 6;
    private static final int GROUPID_DOWNLOAD = 11;
    private static final int GROUPID_PIN = 12;
    private static final int GROUPID_REMOVE = 13;
    private static final int GROUPID_PLAY_NOW = 14;
    private static final int GROUPID_PLAY_NEXT = 15;
    private static final int GROUPID_PAUSE_TRACK = 16;
    private static final int GROUPID_STOP_TRACK = 17;
    private static final int GROUPID_CLEAR_TRACK = 18;
    private static final int GROUPID_DELETE = 19;

    // Dialog Box IDs.
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Connection to AudioService. On connect it syncs the playlists of the activity and the
     * service and makes the one pending auto-play decision; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            final ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef; later steps check audioService
            // for null before using it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Brings the time text and the play and pause buttons in line with the service right
            // away, since no broadcast may arrive while the state stays the same.
            updatePlaybackState();

            // If the playback is paused, there's not going to be a broadcast to get us to stop blinking
            // so we need to do that here.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            // If we can do so, restore the current playlist from the audio service.
            if (playlist != null && audioService != null) {
                // A service playlist counts only when it is non-null and non-empty. For example, a
                // service still holding this station's list from an earlier visit gives
                // playlistFromService true and, if isSameAs matches, that instance is adopted.
                final Playlist p = audioService.getPlaylist();
                final boolean playlistFromService = (p != null && p.size() != 0);

                if (playlistFromService) {
                    final boolean same = playlist.isSameAs(p);
                    if (same) {
                        // Adopting the service's instance keeps its current index and playback
                        // state, and the adapter is switched to it so the rows show that state. A
                        // service playlist that is not the same as ours is left alone.
                        playlist = p;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                } else {
                    // No playlist in the audio service, so use ours
                    audioService.setPlaylist(playlist);
                    // Our playlist is pushed only when the service had none, so playback of
                    // another list is not replaced.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track from the launching intent wins over auto-playing track 0. Both flags are
                // cleared, so auto-play happens at most once. This runs only when playlist is
                // already set; otherwise refreshAdapter performs the deferred start later. As there,
                // playback starts only on a stopped service or one paused on another playlist.
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Precedence makes this stopped OR (paused AND other playlist). Example: service
                // paused on this same list gives mayPlay false, so the user's paused position is
                // kept; service paused on another activity's list gives true.
                final boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // audioService keeps its value here; calls through it are still guarded by the
            // isPlayingCurrentPlaylist and null checks elsewhere.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            final ServiceBinder binder = (ServiceBinder)service;
            // On every connection the cache service is switched to audio_cache.dat first and then
            // mergeAndDelete is called with this activity's own cache file name, in that order.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83185_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cache = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return sCompatHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item. A title gets its non-empty artist, album and year in
     * parentheses; for example title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)". A remote item gets a space and its URI appended. With no title the URI alone is
     * used, and with neither an empty description is used. The result is passed as the argument of
     * the listening_to string resource.
     */
    @NonNull
    private String getTrackDescription(@Nullable final AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of the three parts is present,
                // so a bare title stays as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) title = title + ", " + album;
                        if (haveYear) title = title + ", " + year;
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) title = title + ", " + year;
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isRemote()) {
                    desc = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    desc = title;
                }
            } else {
                // Reached only when the title is null or empty; the URI is used only when it is
                // non-empty.
                final String url = item.uri;
                final boolean haveURL = (url == null) ? false : url.length() > 0;

                if (haveURL) desc = item.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Stores the request first because the permission callback and the dialog listeners read it
     * later. If storage write permission is missing, either a rationale dialog is shown whose OK
     * button asks for it, or it is asked for directly; either way the answer arrives in
     * onRequestPermissionsResult with the group as request code. If the permission is already
     * granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestAndSetRingtone(final int type, final int track) {
        pendingRingtoneType = type;
        pendingTrackIndex = track;

        // On Android 6+, you have to request permission at runtime
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String msg = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType at the moment
                                // the button is pressed.
                                ActivityCompat.requestPermissions(Radio83185.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any other button, including Cancel, abandons the request so a
                                // later permission result cannot set a sound.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or by touching outside abandons the request the
                // same way.
                final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(msg, handler, onCancel);

            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; for example GROUPID_NOTIFICATION,
            // which is 2, becomes TYPE_NOTIFICATION. Any other group sets nothing but still clears
            // the pending fields.
            switch (type) {
                case Radio83185.GROUPID_RINGTONE:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Radio83185.GROUPID_NOTIFICATION:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Radio83185.GROUPID_ALARM:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break; // do nothing
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles the storage permission answer for the three ringtone groups, used as request codes,
     * and passes other codes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied.
        final boolean granted = (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        switch (requestCode) {
            case Radio83185.GROUPID_RINGTONE:
                if (granted) setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case Radio83185.GROUPID_NOTIFICATION:
                if (granted) setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case Radio83185.GROUPID_ALARM:
                if (granted) setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the code was, including codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read Radio83185_playlist.json if it is no older than
     * the given age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes 0 when track info is being restored and
     * 86400000, which is 24 hours, otherwise; onRestart passes 86400000.
     */
    private void loadPlaylist(final long maxCacheAgeInMilliseconds) {
        final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.action.LOAD", null,
                this, Radio83185_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83185_playlist.json");
        // The age limit is sent in milliseconds as a long extra.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Completes a live stream lookup: clears the pending lookup and then, on the UI thread,
     * removes the progress dialog, fills the trackInfo fields and shows the info dialog. It is
     * called from both the success and failure callbacks of the stream info listener.
     */
    void showTrackInfo(final AudioItem a, final StreamMetadata meta) {
        pendingTask = null;
        pendingItem = null;

        // The fields are cleared before posting, so instance state saved in between does not start
        // the lookup again.
        if (uiHandler != null) uiHandler.post(new Runnable() {

            public void run() {
                removeDialog(3);

                // Null metadata or the empty metadata object leaves just the item's title and no
                // stream section in the dialog.
                if (meta != null && meta != StreamMetadata.empty()) {

                    final String newLine = System.getProperty("line.separator");

                    // The song title is put under the station title with a blank line between; for
                    // example station "Station" and song "Tune" give "Station", an empty line,
                    // then "Tune". Without a song title the station title is used alone.
                    trackInfoTitle = (meta.getSongTitle().length() > 0)
                            ? (a.title + newLine + newLine + meta.getSongTitle())
                            : a.title;

                    // Five lines: online or offline status from status being non-zero, current and
                    // unique listeners, peak listeners, maximum listeners and bitrate, each from
                    // its string resource.
                    final String metadata = getString(meta.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners,
                                    meta.currentListeners, meta.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners,
                                    meta.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                                    meta.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate,
                                    meta.bitrate);

                    trackInfoShoutcast = metadata;
                } else {
                    trackInfoTitle = a.title;
                    trackInfoShoutcast = "";
                }

                // Live streams carry no artist, album or year, so these are emptied and
                // onPrepareDialog hides their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = a.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(a.uri);
            }
        });
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        pendingTask = null;
        pendingItem = null;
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
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * a different object, then stores the mode's name under PLAYLIST_MODE so getPlaylistMode finds
     * it after a restart. The toast is shown only for a non-empty message, so the options menu
     * passes null for a silent change.
     */
    private void setPlaylistMode(@NonNull final Playlist.ShuffleMode mode,
            @Nullable final String msg) {
        if (playlist != null) playlist.shuffleMode = mode;

        // With no bound service only the local playlist changes; the service picks up the mode
        // once it receives this playlist.
        final Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) p.shuffleMode = mode;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the saved mode is on disk before the method
                // returns.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Sets the repeat mode through the service setter and on the local playlist, and stores its
     * name under REPEAT_MODE; the toast follows the same rule as setPlaylistMode.
     */
    private void setRepeatMode(@NonNull final Playlist.RepeatMode mode, @Nullable final String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Preference keys in the file returned by getPrefs.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Looks for the shuffle mode in a fixed order: the saved preference, then the local playlist,
     * then the service, then SEQUENTIAL. For example, with no saved value, no playlist yet and no
     * service bound, the result is SEQUENTIAL.
     */
    @NonNull
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();
        final String saved = (prefs != null) ? prefs.getString(PLAYLIST_MODE, null) : null;

        // A saved name that no longer matches an enum constant makes valueOf throw
        // IllegalArgumentException and is treated as if nothing was saved.
        if (saved != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(saved);
            } catch (IllegalArgumentException e) {
                mode = null;
            }
        }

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
     * Builds the long-press menu of a row, only for a valid index. Each entry uses the track index
     * as its item id and an action group as its group id, which is how onContextItemSelected
     * decodes the choice.
     */
    @Override
    public final void onCreateItemContextMenu(@NonNull final ContextMenu theMenu, final int trackId) {
        // Set title to the selected item's descriptive text, if any
        if (playlist != null && playlist.isValidIndex(trackId)) {

            // The track info entry is added only when the item exists; otherwise a generic header
            // is shown instead.
            final AudioItem a = playlist.getItem(trackId);

            if (a != null) {
                theMenu.setHeaderTitle(a.title);
                theMenu.add(GROUPID_DETAIL2, trackId, 0, R.string.audio_context_menu_track_info);
            } else
                theMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone needs telephony as well as the allow flag; notification and alarm sounds
            // do not.
            if (ringtoneAllowed && hasTelephony())
                theMenu.add(GROUPID_RINGTONE, trackId, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                theMenu.add(GROUPID_NOTIFICATION, trackId, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                theMenu.add(GROUPID_ALARM, trackId, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                theMenu.add(GROUPID_SHARE, trackId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the flow
     * goes on to the storage-permission step; if not, the request is abandoned.
     */
    @Override
    public void onActivityResult(final int requestCode, final int result,
            @Nullable final Intent data) {
        switch (requestCode) {
            case 50:
                // Both pending fields must be set, so a result that arrives with nothing pending
                // is ignored.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        requestAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(@Nullable final View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands our playlist to the service and sends its play action with the playlist's
            // current index, or 0 without a playlist, so playback starts from the highlighted row.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83185");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are forwarded to it;
                // otherwise only the local current index moves and the list is redrawn, with no
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Advancing with the MANUAL reason marks this as a user step, not the end
                        // of a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                final Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF, so the first tap then gives ONE_TRACK.
                Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;

                switch (oldMode) {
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
    }

    /**
     * Runs the action chosen in the long-press menu. The item id is the track index and the group
     * picks the action; an id of -1 and unknown groups go to the superclass. Handled groups return
     * true whether or not their action could run.
     */
    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        final int id = item.getItemId();

        if (id != -1) {
            final int trackId = id;
            final int group = item.getGroupId();

            // Track info stores the item and shows dialog 3, the progress dialog; its
            // onPrepareDialog starts the lookup for pendingItem.
            if (group == GROUPID_DETAIL2) {
                if (playlist != null) {
                    final AudioItem a = playlist.getItem(trackId);
                    if (a != null) {
                        pendingItem = a;
                        showDialog(3);
                    }
                }

                return true;
            }

            Intent intent;

            switch (group) {
                // Setting a sound needs two grants in turn: the write-settings grant, checked
                // first here, then storage write permission, checked in requestAndSetRingtone.
                // Without the first, the user is asked to open the system screen, and
                // onActivityResult resumes the flow with the stored group and track.
                case GROUPID_RINGTONE:

                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestAndSetRingtone(GROUPID_RINGTONE, trackId);
                        else
                            requestWriteSettingsPermission(GROUPID_RINGTONE, trackId);
                    }

                    break;

                case GROUPID_NOTIFICATION:

                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestAndSetRingtone(GROUPID_NOTIFICATION, trackId);
                        else
                            requestWriteSettingsPermission(GROUPID_NOTIFICATION, trackId);
                    }

                    break;

                case GROUPID_ALARM:

                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestAndSetRingtone(GROUPID_ALARM, trackId);
                        else
                            requestWriteSettingsPermission(GROUPID_ALARM, trackId);
                    }

                    break;

                case GROUPID_SHARE:

                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            // The position id matches the index of the item the user clicked on in the list
                            final AudioItem a = playlist.getItem(trackId);
                            if (a != null) {
                                // Uses the same description builder as the share action for the
                                // current track.
                                String text = getTrackDescription(a);

                                // An empty description is replaced by the listening_to text built
                                // around the app label.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null) startActivity(intent);
                    }

                    break;

                // Download asks the cache to fetch the file and then play it. The play request is
                // wrapped in a PendingIntent that carries the track index, playlist id, manager
                // action prefix, title and a nested PendingIntent that reloads the playlist file,
                // so playback can start after the activity has gone.
                case GROUPID_DOWNLOAD:

                    if (playlist != null) {
                        final AudioItem a = playlist.getItem(trackId);

                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (a != null && a.isDownloadable() && !a.type.isLiveStream()) {
                            // Each of the two PendingIntents gets its own code from
                            // RequestCodes.next(), since PendingIntents that differ only in extras
                            // would be treated as the same one.
                            final int requestCode = RequestCodes.next();
                            final Playlist p = this.playlist;
                            final String title = a.title;

                            final Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackId);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", p.id);
                            }

                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83185_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio83185_PlaylistManager.createLoadIntent(this,
                                    "Radio83185_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    0);

                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the URI, autoplay on and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(a.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", a.uri);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio83185");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Pin downloads the file with autoplay off, under the same live stream and
                // downloadable checks as download.
                case GROUPID_PIN:

                    if (playlist != null) {
                        final AudioItem a = playlist.getItem(trackId);

                        if (a != null && a.isDownloadable() && !a.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", a.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(a.uri);
                            }
                        }
                    }

                    break;

                // Remove cancels a download only while the cache service is bound; otherwise
                // nothing happens.
                case GROUPID_REMOVE:

                    if (playlist != null && audioCacheService != null) {
                        final AudioItem a = playlist.getItem(trackId);

                        if (a != null) audioCacheService.cancelDownload(a.uri);
                    }

                    break;

                // Both groups start the chosen index through playTrack.
                case GROUPID_PLAY_NOW:
                case GROUPID_PLAY_NEXT:
                    playTrack(trackId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83185");

                    break;

                // Pause and stop act only when the service plays this playlist and the chosen
                // track is its current one, so a long press on another row cannot pause the
                // running track.
                case GROUPID_PAUSE_TRACK:

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case GROUPID_STOP_TRACK:

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case GROUPID_CLEAR_TRACK:

                    if (audioService != null && playlist != null) {
                        boolean updateList = false;

                        // Clearing the current track also resets the service's position; for any
                        // track the cached progress is set to 0 when the cache is bound, and the
                        // list is redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackId), 0);
                            }

                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackId), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Delete removes the downloaded file directly when the cache service is bound, or
                // through a DELETE intent when it is not.
                case GROUPID_DELETE:

                    if (playlist != null) {
                        final AudioItem a = playlist.getItem(trackId);

                        if (a != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", a.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteDownload(a.uri);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            } // switch

            return true;
        } // if

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, the
     * RecyclerView is set up before refreshAdapter can run, and saved state is read before
     * choosing the playlist cache age and before deciding on auto-play.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83185_activity_title);

        // Inflate the controls if we are to show them
        final ViewStub mainControlStub = (ViewStub)findViewById(R.id.music_controls);

        if (mainControlStub != null) {
            // Inflate audio specific controls
            mainControlStub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id, the root of radio_controls keeps the id from its layout,
            // which onToolbarSwatchReady later looks up as music_controls.
            mainControlStub.setInflatedId(-1);

            if (mainControlStub.inflate() == null) mainControlStub.setVisibility(View.GONE);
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

        // The recycler gets a fixed size and a vertical LinearLayoutManager; saveListPosition and
        // restoreListPosition use this manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only once per instance, since the field keeps its value after the first call.
        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }

        // Restore data if we were saved
        boolean haveRestored = false;

        // Restores the track info dialog state, the last failed stream address and the refresh
        // action state; haveRestored is true only when a lookup was in flight, so it is run again.
        if (savedInstanceState != null) {
            boolean b = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = b;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveRestored = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored status text goes back into the track title view.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The auto-play track is read only on a fresh launch, so a rotation does not start the
            // track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true, a launch with fromNotification
        // gives false, and any recreation with saved state gives false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no second request is started; its
        // broadcast will deliver the playlist, and a spinner is shown if it is expanding.
        if (!Radio83185_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83185_track_types,
                    R.array.Radio83185_track_files);

            // Expandable playlists are loaded from the saved JSON file; the playlist field stays
            // null until the PLAYLIST_LOADED broadcast arrives.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Use the saved playlist if it is less than a day old, unless restoring track info
                loadPlaylist(showingTrackInfo || haveRestored
                        ? 0L
                        : 86400000L);
            } else {
                // No tracks need expansion, so the playlist can be created immediately
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The fixed list is built from the file, title, description and type arrays under
                // this path, with repeat off and the saved shuffle mode, and shown at once.
                expander.path = "Radio83185/radio_playlist_4";

                final Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Radio83185_track_files,
                        R.array.Radio83185_track_titles,
                        R.array.Radio83185_track_descriptions,
                        R.array.Radio83185_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();

                playlist = withResources.build();

                refreshAdapter();
            }
        } else {
            // A recreated activity keeps the restored flags; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83185_track_types,
                        R.array.Radio83185_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If playlist is currently being expanded, set a progress spinner to show this
            if (Radio83185_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The window manager's default display gives the current rotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two dialogs this activity manages: the track info dialog and, with id 3, the
     * indeterminate progress dialog shown while info is loading. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so saved
                                        // state does not reopen a dialog the user closed.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();

                break;

            // Dialog 3 is removed with removeDialog when a lookup ends, so the next info request
            // creates and prepares it afresh.
            case 3: // Progress dialog
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and forgets the item; with no task
                        // running, the dialog is simply dismissed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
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

    /**
     * Pins the share action to the toolbar or removes it, and keeps the refresh action only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);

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

            // Starts the spinner that was asked for before the menu existed.
            if (startProgressWhenReady) { startRefreshAnimation(); }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater and a true flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and the service reference; callbacks that arrive
     * afterwards see no service.
     */
    @Override
    public void onDestroy() {
        // Release foreground resources
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow items; any item left with processed false is also offered to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so restoreListPosition can return to it after
                // the expanded list arrives.
                saveListPosition();

                // Start the expander
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83185");
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Share text prefers the service's now-playing text, unless it is the no_track text,
            // with the URI appended for remote items. Without a track in the service it describes
            // the playlist's current item, and when both give nothing it falls back to the app
            // label.
            case R.id.share: {
                String desc = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        desc = getString(R.string.listening_to, trackTitle);

                    final AudioItem a = audioService.getCurrentItem();

                    if (a != null && a.isRemote()) {
                        if (desc.length() > 0) desc = desc + " ";
                        desc = desc + a.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = getTrackDescription(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                break;
            } // case R.id.share

            // The shuffle items change the mode silently and still pass to the superclass.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                processed = false;
                break;
            }

            // The repeat items act only with a playlist; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                processed = false;
                break;
        }

        return processed ? processed : super.onOptionsItemSelected(item);
    }

    /**
     * The list position is stored each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remember the list item we're currently viewing
        saveListPosition();

        // Cleared on every pause and set again by onRetainCustomNonConfigurationInstance when the
        // activity is kept across a configuration change.
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For the info dialog each section's heading, divider
     * line and text are shown when the field is non-empty and hidden otherwise; for dialog 3 it
     * starts the lookup of pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:

                // Nothing is filled when the dialog is not meant to be showing or the view was
                // never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        titleTextView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // The artist, album, year, stream and description sections follow the same
                    // pattern, so for a live stream only the stream and description sections stay
                    // visible.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);

                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {

                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);

                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);

                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);

                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is restored only when a description is shown, since the
                            // description is what makes the view scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so scrollTo runs after the new text has been laid out; a
                                // new dialog uses 0, the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);

                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Returns so the filled dialog skips the break below.
                    return;
                }

                break;

            // Chooses the lookup for pendingItem: live streams query stream metadata, asset items
            // read their tags through an asset file descriptor, and other items are read from
            // their URI. Each path ends by removing dialog 3 and either showing the info dialog or
            // a toast.
            case 3: {
                final AudioItem item = pendingItem; // create local copy for synchronization

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String html = item.uri;

                        // A null address, or the one that failed last time, skips the query and
                        // shows the dialog without stream metadata.
                        if (isNewHtml(html)) {
                            pendingItem = item;

                            final StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onMetadata(@Nullable final StreamMetadata meta) {
                                    showTrackInfo(item, meta);
                                }

                                @Override
                                public void onFailure(@NonNull final String errorMsg, final int code) {
                                    // Remember the address so that it isn't queried again
                                    lastBadHtml = html;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };

                            // The task is stored so cancelling the progress dialog or onDestroy
                            // can stop it.
                            final StreamInfoTask task = new StreamInfoTask(listener);

                            pendingTask = task;
                            task.execute(new String[]{html});
                        } else {
                            // Shows the item's own title and description at once.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // The item is kept so a recreation during the lookup runs it again.
                        pendingItem = item;

                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(@Nullable final TrackInfo info) {
                                // No info at all is treated like a load failure and shows the
                                // error toast.
                                if (info == null) {
                                    onLoadFailure(getString(R.string.error_cant_load_track_info));
                                    return;
                                }
                                final String title = info.title;
                                final String artist = info.artist;
                                final String album = info.album;
                                final String date = info.year;
                                // The pending fields are cleared before posting, so state saved in
                                // between does not restart the lookup.
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = date;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            // Clears the pending lookup and, on the UI thread, removes the
                            // progress dialog and shows the message.
                            private void onLoadFailure(@NonNull final String errorMsg) {
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio83185.this, errorMsg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items are opened from the app's assets, prefixed with the playlist
                        // folder when there is one; other items are read by RemoteInfoTask from
                        // their URI.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);

                            pendingTask = task;

                            try {
                                final String uri = item.uri;
                                final String audioFolder = (playlist != null) ? playlist.folder : null;

                                // Example: folder "audio" and uri "track1.mp3" give
                                // "audio/track1.mp3"; a null or empty folder leaves the uri as it
                                // is.
                                final String path = (audioFolder != null && !"".equals(audioFolder))
                                        ? audioFolder + "/" + uri
                                        : uri;

                                // openFd throws IOException for an asset it cannot open, which is
                                // handled below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The failure clears the pending lookup and shows a short error
                                // toast in place of the dialog.
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null)
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio83185.this,
                                                    R.string.error_cant_load_track_info,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(listener);

                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }  else {
                    // With no item to look up the progress dialog is removed at once and an error
                    // toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio83185.this,
                                        R.string.error_cant_load_track_info,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists the ad is refreshed and the playlist is brought up to date from the
     * manager's status: an EXPANDED list is expanded again, a SAVED one is loaded if less than 24
     * hours old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio83185_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate reads back; the keys here must match the ones read there.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being loaded so that it can be
        // requested again after orientation changes (for example)
        final AudioItem item = pendingItem;
        // The item is saved only while a lookup is in flight, so onCreate sets haveRestored only
        // in that case.
        if (item != null) outState.putParcelable("GettingTrackInfo", item);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
     * Reloads the player type preference, binds AudioService and AudioCacheService unless they are
     * already bound or, for the player, a bind is under way, registers the three local receivers,
     * and then updates the controls, which does nothing until the service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refresh preferences
        listStyle = PodcastPreferences.getPlayerType(this);

        // The start intent carries player type 3 so the service is created for this player.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Bind to audio service
            final Intent audioServiceIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent for its class.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts from the service.
        if (audioServiceReceiver == null) {
            final IntentFilter stateChangedFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            // Each filter also requires the default category.
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }

        // The ringtone receiver listens for the success and error broadcasts of
        // SetRingtoneService.
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // The manager receiver listens for the loaded, not loaded, saved, expanded and error
        // results of Radio83185_PlaylistManager.
        if (playlistManagerReceiver == null) {
            final IntentFilter stateChangedFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateChangedFilter.addAction("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateChangedFilter.addAction("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateChangedFilter.addAction("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateChangedFilter.addAction("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, stateChangedFilter);
            }
        }

        // If the service is not bound yet, this returns at once and onServiceConnected updates the
        // controls later.
        updatePlaybackState();
    }

    /**
     * Undoes onStart. The playlist is saved first, while the fields are still intact, and only
     * when it is expandable and the manager is not already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current state of the playlist if it may need saving
        if (playlistExpandable
                && !Radio83185_PlaylistManager.isSavingOrExpanding(this)) { savePlaylist(); }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and their fields set back to null so onStart registers fresh
        // ones.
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

        // Dropping these views makes the setters look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the deferred start flag.
        stopRefreshAnimation();
    }

    /**
     * A swatch color other than -1 colors the control bar; the second color goes to
     * applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int color) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Taps on a row play that row; a negative position such as RecyclerView.NO_POSITION is
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83185");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the new playlist in the activity, the
     * adapter and, where allowed, the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service exists
                // and either has no playlist or has one that isSameAs the old local list. Example:
                // a service holding another activity's list gives false, so that list is not
                // replaced here.
                final boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // A loaded list starts with repeat off and the saved shuffle mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loaded = Radio83185_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist copies the service's current index and state into the
                    // new list before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }

                return;
            }

            // When the manager could not load a list, the playlist is rebuilt by expanding the
            // resource arrays.
            if ("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            }

            // An expanded list is installed the same way as a loaded one but not saved here, since
            // refreshPlaylist already asked the manager to save after expanding. The spinner stops
            // whether or not a playlist came back.
            if ("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expanded = Radio83185_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Saved results need no action; an error whose status is ERROR_EXPANDING stops the
            // spinner.
            if (!"com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Applies the audio service's broadcasts to the track title, time display, buttons and list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service is missing or plays a list that is not the
            // same as this one.
            if (!isPlayingCurrentPlaylist()) return;

            // Decide what to do based on State
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                final String s = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // Update the UI to reflect new playback state of current track
                switch (AudioService.PlaybackState.valueOf(s)) {
                    // Preparing shows the new title, switches to the pause button, starts the time
                    // text blinking and resets the seek display to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayControlsVisible(true);
                        startBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    // Stopped resets the seek display, shows the play button and blanks a real
                    // title, while a no_track title is kept.
                    case Stopped:
                        resetSeekDisplay();
                        setPlayControlsVisible(false);
                        startBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing goes through updatePlaybackState, which also schedules the
                    // one-second progress updates.
                    case Playing:
                        updatePlaybackState();
                        setPlayControlsVisible(true);
                        startBlinking();

                        break;

                    // Paused shows the play button and stops the blinking.
                    case Paused:
                        setPlayControlsVisible(false);
                        stopBlinking();

                        break;

                    default:
                        break;
                }

                // Force the list to update the button state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change so their buttons show the new
                // state.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                int position = 0;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The title is set from the broadcast text: empty text becomes the no_track
                // string. Example: when the service is stopped and the current title is a real
                // track name, the new title is blanked instead of shown.
                String currentTrackText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                final boolean emptyTrackText = (currentTrackText == null || currentTrackText.length() == 0);

                if (emptyTrackText) {
                    currentTrackText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    currentTrackText = "";
                }

                setTrackTitle(currentTrackText);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                final String error = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Returns false for a null address or the one that failed last, so the stream query is skipped
     * for it.
     */
    private boolean isNewHtml(@Nullable final String html) {
        return !(html == null || html.equals(lastBadHtml));
    }

    /**
     * Stores the request and asks the user to grant write-settings access. OK opens the system
     * screen for this package with request code 50, so onActivityResult continues the flow.
     * Cancel, any other button or dismissing the dialog abandon the request.
     */
    private void requestWriteSettingsPermission(final int group, final int position) {
        pendingRingtoneType = group;
        pendingTrackIndex = position;

        final String msg = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page of this app rather than a list
                        // of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, handler, onCancel);
    }

    /**
     * Shows a yes/no dialog with the same listener on both buttons; the listener tells them apart
     * by the which argument.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener handler,
            final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(onCancel).create().show();
    }

    // Brings the playlist of the audio service in line with a newly loaded playlist
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Brings the service's playlist in line with a newly loaded list. If the service already
        // plays a different list that is neither equal to nor isSameAs the new one, it is left
        // alone. Otherwise the new list takes the service's current track and playback state, and
        // is handed to the service with player type 3.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.ensureInitialized();

                // Callers assign the new list to the playlist field first, so this compares the
                // service's list with the new one; equal lists skip the index search.
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) return;

                    // The service list's current index is used when it still points at the
                    // service's current item.
                    int index = current.getCurrentIndex();

                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by URI. Example: the service plays URI U, which the new list holds at
                    // index 3, so index becomes 3.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem a = audioService.getCurrentItem();

                        if (a != null) {
                            index = newPlaylist.indexOf(a);
                            if (index == -1) index = newPlaylist.indexOfUri(a.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list does not hold, such as -1, leaves the new list's
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // The service's state is copied so rows drawn from the new list show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * file at the cache's path for that name exists.
     */
    private boolean isCachedFilePresent(@Nullable final String cacheName) {
        return audioCacheService != null && cacheName != null && cacheName.length() > 0
                && new File(audioCacheService.getCachedPath(cacheName)).exists();
    }

    /**
     * Blinking starts only when the time view has been found, and the view is made visible first.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) blinker.stop();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(@Nullable final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colors the control bar. -1 takes the primary color of the toolbar theme, when that theme
     * attribute resolves to a non-zero id, and any other value is used as given. The result tints
     * the play, pause and stop icons with SRC_IN and colors the track title and time text.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            final int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (t != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, t));
            }
        } else {
            accentColor = color;
        }

        // The tint is the accent color unless the toolbar theme gives a secondary color derived
        // from it.
        toolbarTint = accentColor;

        final int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (t != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, t), accentColor);
        }

        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(accentColor);

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(accentColor);

        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It checks
     * in turn that external storage is mounted, that the index is valid, that the item is not a
     * live stream and, for ringtones, that the device has telephony; each failed check shows a
     * toast naming the sound type and stops. The type is a RingtoneManager constant, not a menu
     * group.
     */
    private void setAsRingtone(final int track, final int type) {
        final boolean okToSetRingtone = isExternalStorageMounted();

        if (!okToSetRingtone) {
            final Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        // The position id matches the index of the item the user clicked on in the list
        if (playlist != null) {
            AudioItem a = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

            if (a != null) {
                if (a.type.isLiveStream()) {
                    final Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG);
                    toast.show();

                    return;
                }

                // A ringtone on a device without telephony is refused; notification and alarm
                // sounds are still allowed.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    final Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    toast.show();

                    return;
                }

                // The service gets the item, the playlist folder and the sound type.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", a);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and skips the write while it is missing.
     */
    private void setCurrentTimeText(@NonNull final String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) currentTimeView.setText(s);
    }

    /**
     * Plays one row: moves the local current index, hands the playlist to the service with
     * auto-play off and sends the play action with that index. Nothing is sent when the adapter
     * has no item for the index or the service is not bound, although the local index has already
     * moved.
     */
    private void playTrack(final int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        final PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        final AudioItem a = (adapter != null) ? adapter.getItem(index) : null;

        if (a != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackState fetch and show the
            // now-playing text again.
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind it;
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // If we are already bound update the playback state
                updatePlaybackState();
            }
        }
    }

    /**
     * The text is kept in statusText so it is saved with the instance state and compared with the
     * no_track text.
     */
    private void setTrackTitle(@Nullable final String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) trackTitleView.setText(s);
    }

    /**
     * Gives the display name used in the ringtone error toasts; the callers in this activity pass
     * only the three RingtoneManager types handled here.
     */
    private String getRingtoneTypeName(final int type) {
        final int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    @NonNull
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the station list from resource arrays. An expander with
     * this path and the current modes is built and handed to the manager as its current playlist,
     * then the EXPAND action is sent with the array ids and file name. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        final Intent refreshPlaylistIntent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio83185_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83185/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio83185_PlaylistManager.setCurrentPlaylist(expander.build());

        refreshPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83185_track_files);
        refreshPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83185_track_titles);
        refreshPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83185_track_descriptions);
        refreshPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83185_track_types);

        refreshPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83185_playlist.json");
        // Asks the manager to save the file after expanding, so the next onCreate can load it.
        refreshPlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshPlaylistIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an expanding error stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call, returns to
     * the saved scroll position and then makes the one auto-play decision. If the service is not
     * bound yet, that decision is made in onServiceConnected instead.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter2 adapter = new PlaylistAdapter2(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio83185);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An intent track wins over auto-playing track 0; the start happens only on a stopped
            // service or one paused on another list, so playback the user paused here is not
            // overridden.
            if (autoPlayTrack >= 0)  {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play was requested, so there is nothing to clear.
                return;
            }

            // Reached after either auto-play branch, so auto-play is tried at most once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; the list position is kept in the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // Restore where we were the last time we viewed this track list
    private void restoreListPosition() {
        // Reads the index saved by saveListPosition from this activity's preferences; with nothing
        // saved the list goes to the top.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index = (firstVisible == RecyclerView.NO_POSITION)
                    ? 0 : firstVisible;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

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
     * False without a service or a playlist, otherwise whether the service's playlist isSameAs
     * ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService == null || playlist == null)
                ? false
                : (playlist.isSameAs(audioService.getPlaylist()));
    }

    // Will always return true if API < 23
    private boolean canWriteSettings() {
        // The write-settings grant exists from API 23; earlier versions allow writing.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Finds the seek bar if needed, sets it to 0 and shows 0:00.
     */
    private void resetSeekDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * A missing telephony manager is counted as having telephony; a phone type of NONE is not.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // If the phone type is NONE, the device doesn't have telephony.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu built, the refresh action view is expanded at once; otherwise the request is
     * stored and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't built yet, but when it is, have it start as loading
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared either way so a later menu build does not start a spinner that
     * was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when it is bound and
     * playing this playlist. While playing, the progress updater is scheduled one second later and
     * then keeps itself going.
     */
    private void updatePlaybackState() {
        if (audioService == null || !isPlayingCurrentPlaylist()) { return; }

        if (audioService.hasTrack()) {
            // The title is fetched only when the title view has not been cached, so playTrack
            // clears the view to force a new title.
            if (trackTitleView == null)  {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int seekPosition = audioService.getPosition();
            final String currentTimeStr = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";

            setCurrentTimeText(currentTimeStr);

            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000L);
        } else {
            setCurrentTimeText("0:00");
        }

        // Runs for both branches, so the buttons follow the service even when it has no track.
        setPlayControlsVisible(audioService.isPlaying());
    }

    /**
     * Swaps the play and pause buttons: playing this playlist hides play and shows pause, and
     * anything else does the reverse. The stop button is not touched.
     */
    private void setPlayControlsVisible(final boolean playing) {
        final boolean playVisible = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to write the playlist to Radio83185_playlist.json. The playlist
     * object is handed to the manager before the service is started, since the intent carries only
     * the file name; the result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.action.SAVE", null,
                this, Radio83185_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83185_playlist.json");
        Radio83185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that reconciles the cache's record of each track with the files on disk and
     * with what the audio service is playing. owner must be set before execute, since
     * doInBackground reads its fields. It returns true when it changed anything, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio83185 owner;

        @Override
        protected final void onCancelled() {

        }

        /**
         * The loop stops between tracks once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean result = false;

            final Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                // The two network checks are read once, before the loop.
                final boolean haveNetworkToScan = NetworkState.isAvailable();
                final boolean haveNetworkToDownload = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    final boolean same = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared against
                    // instead, so no track of this list is treated as current.
                    final AudioItem current = same ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem a = owner.playlist.getItem(index);
                        if (a != null) {
                            final String uri = a.uri;
                            final boolean isCurrent = a.isSameAs(current);

                            // Is this file cached?
                            if (owner.audioCacheService.isInCache(uri)) {
                                final CacheItem from = owner.audioCacheService.getCacheItem(uri);

                                // A complete entry is marked incomplete unless the network is
                                // available and its file exists; a DOWNLOADED entry becomes
                                // complete in that case and NONE otherwise.
                                if (from.complete) {
                                    // If the pinned file is missing, notify the cache
                                    if (!(haveNetworkToScan && owner.isCachedFilePresent(from.fileName))) {
                                        owner.audioCacheService.setComplete(uri, false);
                                        result = true;
                                    }
                                } else if (from.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveNetworkToScan && owner.isCachedFilePresent(from.fileName)) {
                                        owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                final CacheItem.CacheState state = from.state;

                                // A queued download is requested once downloading is allowed, for
                                // downloadable items that are not live streams.
                                if (haveNetworkToDownload && state == CacheItem.CacheState.QUEUED) {
                                    // If we can now download, do so
                                    if (a.isDownloadable() && !a.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(a.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!same || !isCurrent)) {
                                    // The cache says playing, but we're not playing this track
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    // An entry the cache records as playing or streaming, while
                                    // the service is not playing that track from this list, has
                                    // been set to STOPPED, so the list needs redrawing.
                                    result = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged and does not ask for a redraw.
                            if (same && isCurrent) {
                                // Update the cache state of the current track
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) continue;

                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                result = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not running, so there is no current track
                    final int count = owner.playlist.size();

                    // Without a service no track is current, so only the file checks run, with the
                    // same rules as above.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem a = owner.playlist.getItem(index);
                        if (a != null) {
                            final String uri = a.uri;

                            // Is this file cached?
                            if (owner.audioCacheService.isInCache(uri)) {
                                final CacheItem from = owner.audioCacheService.getCacheItem(uri);

                                // A complete entry with its file present is left alone; a missing
                                // file or no network marks it incomplete.
                                if (from.complete) {
                                    if (haveNetworkToScan && owner.isCachedFilePresent(from.fileName)) continue;

                                    owner.audioCacheService.setComplete(uri, false);
                                } else {
                                    // Entries that are neither complete nor DOWNLOADED are
                                    // skipped.
                                    if (from.state != CacheItem.CacheState.DOWNLOADED) continue;

                                    if (haveNetworkToScan && owner.isCachedFilePresent(from.fileName)) {
                                        owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after an entry was changed.
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // No cache running
                final AudioCacheService service = owner.audioCacheService;
            }

            return result;
        }

        /**
         * Redraws the list when the pass changed something, was not cancelled and the recycler
         * still exists.
         */
        @Override
        protected final void onPostExecute(final Boolean updateUI) {
            if (!isCancelled() && updateUI && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
