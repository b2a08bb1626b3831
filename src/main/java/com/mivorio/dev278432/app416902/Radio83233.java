/*
 * Drives a radio station screen: it lists tracks, binds to AudioService for playback and
 * AudioCacheService for downloads, and keeps its controls in step with the player's broadcasts.
 * The playlist comes either straight from resource arrays or, when expandable, from
 * Radio83233_PlaylistManager through LOAD, EXPAND and SAVE intents whose results arrive as local
 * broadcasts handled by PlaylistManagerReceiver. Playback commands go to the service as intents,
 * and AudioServiceReceiver turns its state, position and text broadcasts into button, seek bar and
 * title updates, but only while the service plays this screen's playlist. A track's context menu
 * can set it as a ringtone, notification or alarm sound once the needed permissions are granted;
 * it can also share the track, show its info in a dialog or manage its download. Bindings and
 * receivers are set up in onStart and removed in onStop, while shuffle mode, list position and
 * dialog contents persist through preferences and saved instance state.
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
 * Listens to its own play, pause and stop buttons, to row clicks and to row context menus; the
 * context-menu group id of each row item selects the action in onContextItemSelected.
 */
public class Radio83233
        extends
            MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    /**
     * Set from the binder in playerConnection and nulled in onDestroy; most playback paths check
     * it for null because a command can come in before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cacheConnection connect callback until onStop unbinds; onStart binds again
     * only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a reconciliation pass does not keep running for a
     * stopped screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of dialog 2, created in onCreateDialog and read by onPrepareDialog to fill it
     * and by onSaveInstanceState to get its scroll offset.
     */
    private View infoDialogView;

    /**
     * Scroll offset of the track-info text; saved while dialog 2 shows and reapplied by
     * onPrepareDialog after layout.
     */
    int infoScrollY;
    /**
     * Texts for dialog 2, written by applyTrackInfo and carried through instance state; a null or
     * empty value hides that section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched; while non-null it is saved under GettingTrackInfo, so a
     * recreated screen knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Task doing the current lookup, kept so cancelling dialog 3 or destroying the screen can
     * cancel it.
     */
    TrackInfoTask runningTask;
    /**
     * Compared by isNewHtml with a live stream's URI; when they are equal, dialog 3 shows empty
     * metadata instead of starting StreamInfoTask. Being volatile, a write from any thread is seen
     * by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager; onRestart and onStop load, expand
     * or save only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that was not opened from a notification; refreshTrackList or the
     * service connection then plays track 0 once and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is up; it gates filling that dialog in onPrepareDialog and makes
     * onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate resolves it through AppLabels; the fallback share text uses it.
     */
    int appLabelRes = -1;
    /**
     * Sound type and track that wait for a permission or settings grant; -1 in both means nothing
     * is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which changes its text rather than making a new Toast for
     * each message.
     */
    private Toast toast = null;
    private int toolbarIconColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind already
     * requested, so onStart does not request a second bind before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu; each is checked both when the menu is built and when
     * its item is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; the tick flips it afterwards.
     */
    private boolean blinkVisible = false;
    /**
     * Built without a Looper argument, so it posts to the thread that creates the activity, the
     * main thread; the info dialog steps are posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play once, taken from the AutoPlayTrack extra on a fresh start; it takes precedence
     * over autoPlayPending and goes back to -1 after use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService; its connect callback reconciles the two playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the null checks that follow cover get()
            // returning null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried; a paused
            // playback of this playlist also restarts the blinking time.
            updateNowPlaying();
            if(audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that is the same as ours, the
            // service's instance is adopted so both sides share one object and its current index.
            // If the service holds no playlist, or an empty one, ours is handed over. A different
            // non-empty service playlist is left in place.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play only when nothing of ours is playing: the service is stopped, or
                // paused on some other playlist. Example: paused on this same playlist gives
                // false, so the paused track is kept.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index wins over the plain auto-play flag, and both are cleared
                // so a later reconnection does not play again.
                if(autoPlayTrackIndex >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // From here on, cachedFileExists and the download actions of the context menu can use
            // the service directly.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The service is switched to audio_cache.dat first, and only then given
            // Radio83233_cache.dat to merge and delete.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83233_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheHelper along with the bound flag.
            cacheHelper = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                // blinkVisible is applied first and flipped afterwards, so each tick shows the
                // state the previous tick chose.
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text once a second. It reposts
     * itself only while the service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means there is no position; the bar still receives -1, and the text falls
                    // back to 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(Radio83233.this.seekUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the text is updated, and the repost goes through the
                // time view.
                int position = audioService.getPosition();
                if(position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio83233.this.seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track: the title with any artist, album and year in
     * parentheses, then the URI for remote items, all wrapped in the listening_to string. Example:
     * title Song, artist A, no album and year 1999 give Song (A, 1999). With no title, the URI
     * alone is used.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(!hasAlbum) {
                        // Neither artist nor album: the year alone fills the parentheses, as in
                        // Song (2001).
                        if(hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        // Album without artist: the album, then the year, as in Song (Live, 2001).
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item gets its URI after a space; a local item keeps just the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text is still passed through listening_to, so the format string is used with an
        // empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of setting a sound, after the write-settings check: it needs the permission to
     * write external storage. Type and index are stored first so the dialog,
     * onRequestPermissionsResult and onActivityResult can carry on with them. The soundType also
     * serves as the permission request code.
     */
    private void applySoundFromPermission(final int soundType, final int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
        if(permission != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )) {
                // Show an explanation to the user before requesting the permission again.

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                            ) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending type, 1, 2 or 3, and
                            // onRequestPermissionsResult maps it back to a sound type.
                            ActivityCompat.requestPermissions(
                                    Radio83233.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        dialogListener,
                        cancelListener
                        );
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    soundType);
            return;
        }

        // Menu types map to setTrackAsSound types: ringtone 1 stays 1, notification 2 stays 2, and
        // alarm 3 becomes 4, the value getSoundTypeName accepts for an alarm.
        switch(soundType) {
        case 1:
            setTrackAsSound(trackIndex, 1);
            break;

        case 2:
            setTrackAsSound(trackIndex, 2);
            break;

        case 3:
            setTrackAsSound(trackIndex, 4);
            break;

        default:
            break;
        }

        // Cleared only on this granted path; the paths that request the permission keep the values
        // for the result callback.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Radio83233_playlist.json, passing maxAge under the
     * MAX_AGE_MILLISECS extra. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * on the latter the receiver expands the playlist instead. Example: 86400000 ms is 24 hours.
     */
    private void loadPlaylistFromCache(final long maxAge) {
        final Intent serviceIntent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.action.LOAD",
                null,
                this,
                Radio83233_PlaylistManager.class
                );
        serviceIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83233_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    // The track-info steps the Radio83233TrackInfoListener and
    // Radio83233ShowInfoRunnable helpers call by name.
    void cancelTrackInfoLookup() {
        // With both cleared, onSaveInstanceState no longer saves the item, and the next
        // preparation of dialog 3 only removes it again; the task itself is not cancelled here.
        runningTask = null;
        pendingItem = null;
    }

    void populateIdentityMore() {
        // The info text starts at the top the next time dialog 2 is prepared.
        infoScrollY = 0;
    }

    void refreshControls() {
        // The station's own track-info code has no step here.
    }

    /**
     * Ends a lookup: it clears the task and the item, then posts the UI work through handler,
     * which swaps the progress dialog for dialog 2 filled from the item and the metadata.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata md) {
        runningTask = null;
        pendingItem = null;

        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, md);
                    Radio83233.this.infoScrollY = 0;
                    showingTrackInfo = true;
                    // The order matters: the info fields and showingTrackInfo must be set before
                    // showDialog(2), because onPrepareDialog reads them to fill the view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, then saves the enum
     * name under PLAYLIST_MODE, which getPlaylistMode reads first from then on. A null or empty
     * msg, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(
            Playlist.ShuffleMode mode,
            String msg
            ) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern for the repeat mode, except that the service is set through setRepeatMode and
     * the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String msg
            ) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Fills the dialog 2 fields from an item and optional stream metadata. With real metadata, the
     * song title follows the item title after a blank line, and the listener block is built line
     * by line. Artist, album and year are always blanked, which hides those sections of the
     * dialog.
     */
    private void applyTrackInfo(AudioItem item,
            StreamMetadata md) {
        String shoutcast;
        // Compared by identity with empty(): a lookup skipped by isNewHtml passes that object to
        // mean there is no metadata.
        if(md != null && md != StreamMetadata.empty()) {
            String line = System.getProperty("line.separator");
            if(md.getSongTitle().length() > 0) {
                infoTitle = item.title + line + line + md.getSongTitle();
            }
            else {
                infoTitle = item.title;
            }

            // A status of 0 shows as offline, and any other value shows as online.
            shoutcast = getString(md.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + line
                    + getString(R.string.metadata_current_listeners,
                            md.currentListeners,
                            md.uniqueListeners)
                    + line
                    + getString(R.string.metadata_peak_listeners,
                            md.peakListeners)
                    + line
                    + getString(R.string.metadata_max_listeners,
                            md.maxListeners)
                    + line
                    + getString(R.string.metadata_bitrate,
                            md.bitrate);
        }
        else {
            infoTitle = item.title;
            shoutcast = "";
        }

        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; Back or a
     * tap outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when isStarting is true and the service holds this playlist; every other
     * case shows play. Both views are looked up lazily and kept.
     */
    private void updatePlayButtons(boolean isStarting) {
        final boolean isPlayingOurPlaylist = isStarting && isPlayingOurPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setVisibility(isPlayingOurPlaylist ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlayingOurPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is empty, so callers treat both cases
     * as a missing file.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHtml = (html != null && !html.equals(this.lastBadHtml));
        return isNewHtml;
    }

    /**
     * First stage when the app may not yet write system settings: it asks the user, then opens the
     * system screen for this package with request code 50. onActivityResult continues with the
     * stored type and track if the grant was given.
     */
    private void promptWriteSettings(final int soundType, final int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which
                    ) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                dialogListener,
                cancelListener
                );
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. When the service still plays the
     * same list, it first carries the service's current track and state over to the new list.
     */
    private void syncPlaylistToService(final Playlist playlist) {
        if(this.audioService != null && playlist != null) {
            final Playlist svcPlst = this.audioService.getPlaylist();
            if(svcPlst != null) {
                Playlist.ensureInitialized();

                // Equal playlists need no index mapping. A playlist that is not even the same list
                // leaves the service's own playlist untouched, because the method returns before
                // setPlaylist.
                if(!svcPlst.isEqualTo(this.playlist)) {
                    if(!svcPlst.isSameAs(playlist)) {
                        return;
                    }

                    // Finds where the service's current track sits in the new list. The service's
                    // own index is used only while it still points at the service's current item;
                    // otherwise the item is searched by identity, then by URI. Example: if the
                    // playing track moved from index 2 to 5 in an expansion, indexOf returns 5.
                    int plstPos = svcPlst.getCurrentIndex();
                    if(plstPos == -1
                            || !AudioItem.areSame(svcPlst.getItem(plstPos),
                                    this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            plstPos = playlist.indexOf(currentItem);
                            if(plstPos == -1) {
                                plstPos = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            plstPos = -1;
                        }
                    }

                    // An invalid result such as -1 leaves the new list's index as it was.
                    if(playlist.isValidIndex(plstPos)) {
                        playlist.setCurrentIndex(plstPos);
                    }
                }

                // The new list takes on the service's playback state, which saveListState later
                // stores.
                playlist.playbackState = this.audioService.getState();
            }

            // Reached when the service had no playlist or the lists matched.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(final String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the player controls to match the toolbar. -1 asks for the theme's primary colour; if
     * no toolbar theme is set, the icon colour keeps its previous value. The accent colour is
     * derived from the icon colour through the theme's secondary colour.
     */
    private void applyToolbarColor(int fillColor) {
        final int fgColor;

        if(fillColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                fillColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarIconColor = fillColor;
            }
        }
        else {
            this.toolbarIconColor = fillColor;
        }

        this.toolbarAccentColor = this.toolbarIconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme),
                    this.toolbarIconColor);
        }
        fgColor = this.toolbarIconColor;

        ImageView v = (ImageView)findViewById(R.id.play);
        if(v != null) {
            // SRC_IN replaces the icon's colour with fgColor and keeps its shape.
            v.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if(v != null) {
            v.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.toolbarIconColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.toolbarIconColor);
        }

        v = (ImageView)findViewById(R.id.stop);
        if(v != null) {
            v.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last stage of setting a sound, run once permissions are in place. It stops with a toast at
     * the first check that fails: storage not mounted, no playlist, a bad index, a live stream, or
     * a ringtone on a device without telephony. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if(!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if(this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        else {
            item = null;
        }

        if(item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type 1 needs telephony; notification and alarm sounds go ahead without
        // it.
        if(!hasPhoneService() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * The view is looked up once and kept; onStop does not clear this field.
     */
    private void setTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor. Then, if the adapter has a row for the index and the service is
     * known, it hands the playlist to the service and sends the service's play action with the
     * index.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            // Done even when the service is missing, so the cursor still follows the tapped row.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2)this.trackList.getAdapter();
        if((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forgetting the title view makes updateNowPlaying fetch the new title, because it
            // sets the title only while this field is null.
            this.trackTitleView = null;
            // When the service is not yet bound, it is bound with the play intent, and
            // onServiceConnected does the UI update.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * statusText keeps the text for instance state and for the Stopped and NOW_PLAYING checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Loaded and expanded playlists always get this mode, whatever REPEAT_MODE holds.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Names for setTrackAsSound's types: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including the menu's 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if(soundType != 4) {
            switch(soundType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild. A new playlist with this screen's path, AUTOMATIC source, the saved
     * shuffle mode and repeat OFF becomes the manager's current playlist before EXPAND is sent
     * with the resource arrays of files, titles, descriptions and types. The refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status comes back.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio83233_PlaylistManager.class
                );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83233/radio_playlist_47";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83233_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83233_track_files);
        serviceIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83233_track_titles);
        serviceIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83233_track_descriptions);
        serviceIntent.putExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83233_track_types);
        serviceIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83233_playlist.json");
        serviceIntent
                .putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and restores the
     * saved scroll position. It then runs any pending auto-play with the same rule as
     * onServiceConnected: only when the service is stopped, or paused on another list.
     */
    private void refreshTrackList() {
        if(this.trackList == null) {
            return;
        }

        PlaylistAdapter2 plAdapter = (PlaylistAdapter2)this.trackList.getAdapter();
        if(plAdapter == null) {
            plAdapter = new PlaylistAdapter2(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio83233
                    );
            this.trackList.setAdapter(plAdapter);
        }
        else {
            plAdapter.setPlaylist(this.playlist);
        }

        restoreListScroll();

        if(this.playlist != null && this.audioService != null) {
            // The explicit index is used up even when playback was not started.
            if(this.autoPlayTrackIndex >= 0) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped()
                        || (this.audioService.isPaused() && !sameList)) {
                    playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            }
            else if(this.autoPlayPending) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped()
                        || (this.audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else
                return;

            // autoPlayPending is cleared after either kind of request, so auto-play fires at most
            // once.
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat choices, kept apart from the
     * activity's own file used for list state.
     */
    private SharedPreferences getAudioPreferences() {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Uses the saved PLAYLIST_MODE first, then this playlist's mode, then the service's, and
     * SEQUENTIAL last. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if(savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads listIndex, written by saveListState, from the activity's own preferences; the default
     * is 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            int listViewItem = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listViewItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. Called from onPause and before a refresh.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int listViewItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listViewItem == -1) {
                listViewItem = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if(edit != null) {
                    edit.putInt("listIndex", listViewItem);

                    if(this.playlist != null) {
                        edit.putString(
                                "playerState",
                                this.playlist.playbackState.name()
                                );
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Forces the time back to visible, because the blinker may have stopped on a hidden tick.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides whether service broadcasts and controls concern this screen; false whenever the
     * service or the playlist is missing.
     */
    private boolean isPlayingOurPlaylist() {
        boolean isPlayingOurPlaylist = this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
        return isPlayingOurPlaylist;
    }

    /**
     * Settings.System.canWrite exists only from Android M on; earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Used on Stopped to return the bar and the text to the start.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means the
     * device has none.
     */
    private boolean hasPhoneService() {
        boolean hasTelephony;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telMgr != null) {
            hasTelephony = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or removed storage fails the check.
     */
    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Starts the refresh progress now, or remembers to start it once the menu item exists
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
        else
            this.refreshAnimating = true;
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it plays this screen's
     * playlist. The title is fetched only when the title view is unknown, as playTrack and onStop
     * arrange; while playing, seekUpdater is scheduled to keep the time moving.
     */
    private void updateNowPlaying() {
        if(this.audioService != null && isPlayingOurPlaylist()) {
            if(this.audioService.isActive()) {
                if(this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int trackPos = this.audioService.getPosition();
                setTimeText(trackPos != -1 ? TimeFormatter.format(trackPos) : "0:00");

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.seekUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager before asking it to write
     * Radio83233_playlist.json.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.action.SAVE",
                null,
                this,
                Radio83233_PlaylistManager.class
                );
        serviceIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83233_playlist.json");

        Radio83233_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(serviceIntent);
    }

    /**
     * Plays the tapped row and logs a Play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83233");
    }

    /**
     * Builds a row's context menu only for a valid index. The group id picks the action in
     * onContextItemSelected, and the item id carries the track index; the ringtone entry appears
     * only when enabled and the device has telephony.
     */
    @Override
    public final void onCreateItemContextMenu(
            final ContextMenu menu,
            final int trackIndex
            ) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83233_activity_title);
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
     * Class names of the parent screens, read from the activity_000_classes array.
     */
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
     * Request code 50 comes from the write-settings screen opened by promptWriteSettings. If
     * writing is now allowed, the stored request resumes and may next ask for storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applySoundFromPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Previous and next go to the service while it plays this playlist;
     * otherwise they only move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.play) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Playback starts at the playlist's current index, or at 0 when there is no
                // playlist.
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83233");
            }
        }
        else if(id == R.id.pause) {
            if(this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if(id == R.id.stop) {
            if(this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if(id == R.id.prev) {
            if(isPlayingOurPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass()));
                return;
            }
            if(this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next) {
            if(isPlayingOurPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if(this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getPlaylistMode reports.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF; a missing
            // playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ?
                    this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the track index. An
     * id of -1 or an unknown group goes to the superclass, and handled groups return true even
     * when a check made them do nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch(groupId) {
        // Sound types 1 to 3 first need permission to write system settings and then storage
        // permission; each stage stores the type and track so the next one can resume.
        case 1:
            if(ringtoneEnabled) {
                if(canWriteSettings()) {
                    applySoundFromPermission(1, trackIndex);
                }
                else {
                    promptWriteSettings(1, trackIndex);
                }
            }
            break;

        case 2:
            if(notificationEnabled) {
                if(canWriteSettings()) {
                    applySoundFromPermission(2, trackIndex);
                }
                else {
                    promptWriteSettings(2, trackIndex);
                }
            }
            break;

        case 3:
            if(alarmEnabled) {
                if(canWriteSettings()) {
                    applySoundFromPermission(3, trackIndex);
                }
                else {
                    promptWriteSettings(3, trackIndex);
                }
            }
            break;

        case 4:
            if(this.shareEnabled) {
                Intent shareIntent = null;

                if(this.playlist != null) {
                    final AudioItem item1 = this.playlist.getItem(trackIndex);
                    if(item1 != null) {
                        final String shareString = describeNowPlaying(item1);
                        // When the text is empty, listening_to with the app label is used instead.
                        final String shareText = shareString.length() == 0 ?
                                getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes)) :
                                shareString;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Track info: the item is stored before showDialog(3), because onPrepareDialog reads
        // pendingItem to start the lookup.
        case 6:
            if(this.playlist != null) {
                final AudioItem item1 = this.playlist.getItem(trackIndex);
                if(item1 != null) {
                    this.pendingItem = item1;
                    this.showDialog(3);
                }
            }
            break;

        // Download, then play. A play PendingIntent for AudioService is built with the track, the
        // player type, the playlist id and the manager prefix, plus a nested PendingIntent that
        // reloads the playlist. It is given to the cache service to fire after the download, and
        // each of the two PendingIntents gets its own RequestCodes.next() value.
        case 11:
            if(this.playlist != null) {
                final AudioItem item1 = this.playlist.getItem(trackIndex);
                if(item1 != null && item1.isDownloadable()
                        && !item1.type.isLiveStream()) {
                    final int requestCode = RequestCodes.next();

                    final Playlist playlistRef = this.playlist;
                    final String trackTitle = item1.title;

                    final Intent service = new Intent(
                            "com.mivorio.dev278432.app416902.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                            );
                    service.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    if(playlistRef != null) {
                        service.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlistRef.id);
                    }
                    service.putExtra(
                            "com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio83233_PlaylistManager.getActionPrefix()
                            );
                    if(trackTitle != null && !(trackTitle.isEmpty())) {
                        service.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
                    }
                    final Intent loaderAction = Radio83233_PlaylistManager
                            .createLoadIntent(this, "Radio83233_playlist.json");
                    service.putExtra(
                            "com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loaderAction, 0));
                    final PendingIntent playIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            service,
                            0
                            );

                    // When the cache service is not bound, the same request goes out as a DOWNLOAD
                    // intent with the play intent attached.
                    if(playIntent != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(item1.uri, false,
                                    true, playIntent);
                        }
                        else {
                            final Intent serviceIntent = new Intent(
                                    "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                    );
                            serviceIntent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    item1.uri);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.AUTOPLAY",
                                    true
                                    );
                            serviceIntent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                    playIntent
                                    );
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83233");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues a download without playing, either through the bound service or as a DOWNLOAD
        // intent with AUTOPLAY false.
        case 12:
            if(this.playlist != null) {
                final AudioItem item1 = this.playlist.getItem(trackIndex);
                if(item1 != null && item1.isDownloadable()
                        && !item1.type.isLiveStream()) {
                    if(this.audioCacheService != null) {
                        this.audioCacheService.requestDownload(item1.uri);
                    }
                    else {
                        final Intent serviceIntent = new Intent(
                                "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                                );
                        serviceIntent.putExtra(
                                "com.mivorio.dev278432.app416902.extra.FROM_URI",
                                item1.uri);
                        serviceIntent.putExtra(
                                "com.mivorio.dev278432.app416902.extra.AUTOPLAY",
                                false
                                );
                        startService(serviceIntent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            if(this.playlist != null && this.audioCacheService != null) {
                final AudioItem item1 = this.playlist.getItem(trackIndex);
                if(item1 != null) {
                    this.audioCacheService.cancelDownload(item1.uri);
                }
            }
            break;

        case 14:
        case 15:
            this.playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio83233");
            break;

        // Pause, and stop below, act only when the row is the current track of the playlist the
        // service is playing.
        case 16:
            if(this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(trackIndex)) {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);

                final Intent serviceIntent = new Intent(
                        this.audioService.getPauseAction(),
                        null,
                        this,
                        this.audioService.getClass()
                        );
                startService(serviceIntent);
            }
            break;

        case 17:
            if(this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(trackIndex)) {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);

                final Intent serviceIntent = new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass()
                        );
                startService(serviceIntent);
            }
            break;

        // Resets a track's progress to 0. For the current track the player position is reset as
        // well; for any other track only the cache record is reset, which needs the bound service.
        // The rows are redrawn only when something was reset.
        case 18:
            if(this.audioService != null && this.playlist != null) {
                boolean reset = false;
                if(this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    this.audioService.resetPosition();

                    if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(
                                this.playlist.getUri(trackIndex),
                                0
                                );
                    }

                    reset = true;
                }
                else {
                    if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(
                                this.playlist.getUri(trackIndex),
                                0
                                );
                        reset = true;
                    }
                }

                if(reset) {
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the downloaded file, either directly or through a DELETE intent.
        case 19:
            if(this.playlist != null) {
                final AudioItem item1 = this.playlist.getItem(trackIndex);
                if(item1 != null) {
                    if(this.audioCacheService != null) {
                        this.audioCacheService.deleteDownload(item1.uri);
                    }
                    else {
                        final Intent serviceIntent = new Intent(
                                "com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                                );
                        serviceIntent.putExtra(
                                "com.mivorio.dev278432.app416902.extra.FROM_URI",
                                item1.uri);
                        startService(serviceIntent);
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
     * Sets up the views, restores dialog and refresh state from a saved bundle, decides on
     * auto-play and obtains the playlist. Auto-play data comes from the intent only on a fresh
     * start. An expandable playlist is loaded asynchronously, while a fixed one is built here from
     * resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83233_activity_title);

        final ViewStub radioControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(radioControlsStub != null) {
            radioControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id given in its own layout.
            radioControlsStub.setInflatedId(View.NO_ID);
            if(radioControlsStub.inflate() == null) {
                radioControlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if(this.appLabelRes == -1) {
            this.appLabelRes = AppLabels.getLabelId(this);
        }

        boolean gettingTrackInfo;
        // These keys match the ones written in onSaveInstanceState; a saved pendingItem means a
        // lookup was in progress.
        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null)
                setTrackTitle(this.statusText);

            this.refreshAnimating = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // If we're coming from a notification, suppress auto-play
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if(intent != null) {
            // A recreated screen never replays AutoPlayTrack; -1 means there is none.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch with fromNotification true does not auto-play track 0.
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, no new request is sent, and the
        // receiver picks up the result. On a fresh start the expandable flags are still computed
        // so the refresh item shows.
        if(Radio83233_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                this.needsRefresh = this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio83233_track_types,
                                R.array.Radio83233_track_files);
            }

            if(Radio83233_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83233_track_types,
                    R.array.Radio83233_track_files);

            if(this.playlistExpandable) {
                this.needsRefresh = true;

                // Normally a cache up to 86400000 ms, 24 hours, old is accepted; while track info
                // is showing or pending, 0 is passed.
                loadPlaylistFromCache((!this.showingTrackInfo && !gettingTrackInfo) ?
                        86400000L : 0L);
            }
            else {
                // A fixed playlist is built at once from the four resource arrays and shown
                // directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83233/radio_playlist_47";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio83233_track_files,
                        R.array.Radio83233_track_titles,
                        R.array.Radio83233_track_descriptions,
                        R.array.Radio83233_track_types
                        );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();

                refreshTrackList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the theme's toolbar colour until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown during a lookup;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch(id) {
        case 2:
            // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            this.infoDialogView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null
                            );
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int optionId) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup and removes the dialog, so a
            // later request builds it anew.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if(Radio83233.this.runningTask != null) {
                        Radio83233.this.runningTask.cancel(true);
                        Radio83233.this.runningTask = null;
                        Radio83233.this.pendingItem = null;
                        Radio83233.this.removeDialog(3);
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
     * Share is forced onto the toolbar when enabled and removed otherwise. Refresh stays only
     * while needsRefresh is set, and a deferred refresh animation starts once its item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info lookup and drops the item and the service reference.
     */
    @Override
    public void onDestroy() {
        if(this.runningTask != null) {
            this.runningTask.cancel(true);
            this.runningTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle choices set the mode and then still pass to the
     * superclass, because handled stays false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before the rebuild, so refreshTrackList can return to it.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio83233");
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // While the service is active, the share text is its now-playing text, unless that is the
        // no_track placeholder, plus the URI of a remote current item. Otherwise it is the
        // playlist's current item through describeNowPlaying, and with neither it is listening_to
        // with the app label.
        case R.id.share: {
            String text = "";
            if(this.audioService != null && this.audioService.isActive()) {
                String title = this.audioService.getNowPlayingText();
                if(title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            }
            else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = describeNowPlaying(this.playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ?
                    getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes)) :
                    text;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * List position and playback cursor are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For 2 it fills each section of the info view, or hides its
     * heading, line and text together when the value is empty. For 3 it starts the lookup for
     * pendingItem, and each listener ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case 2:
            if(this.showingTrackInfo && this.infoDialogView != null) {
                TextView titleView = (TextView)this.infoDialogView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleView.setText(this.infoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = this.infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.infoDialogView.findViewById(R.id.artist_text);
                if(this.infoArtist != null && this.infoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.infoDialogView.findViewById(R.id.album_heading);
                View albumLine = this.infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.infoDialogView.findViewById(R.id.album_text);
                if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.infoDialogView.findViewById(R.id.year_heading);
                View yearLine = this.infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.infoDialogView.findViewById(R.id.year_text);
                if(this.infoYear != null && this.infoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)this.infoDialogView.findViewById(R.id.shoutcast_text);
                if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descrHeading = this.infoDialogView.findViewById(R.id.description_heading);
                View descrLine = this.infoDialogView.findViewById(R.id.description_line);
                TextView descrText =
                        (TextView)this.infoDialogView.findViewById(R.id.description_text);
                if(this.infoDescription != null && this.infoDescription.length() > 0) {
                    if(descrHeading != null) {
                        descrHeading.setVisibility(View.VISIBLE);
                    }
                    if(descrLine != null) {
                        descrLine.setVisibility(View.VISIBLE);
                    }
                    if(descrText != null) {
                        descrText.setText(this.infoDescription);
                        descrText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)this.infoDialogView
                                        .findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descrHeading != null) {
                        descrHeading.setVisibility(View.GONE);
                    }
                    if(descrLine != null) {
                        descrLine.setVisibility(View.GONE);
                    }
                    if(descrText != null) {
                        descrText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            if(this.pendingItem != null) {
                final AudioItem item = this.pendingItem;

                // Live streams fetch their stream metadata unless the URI equals lastBadHtml; in
                // that case the dialog opens with StreamMetadata.empty().
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onMetadata(
                                    final StreamMetadata md
                                    ) {
                                showTrackInfo(item, md);
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.runningTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    final TrackInfoListener listener2 = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(
                                TrackInfo info
                                ) {
                            showTrackInfo(item, null);
                        }
                    };

                    // Assets are opened under the playlist folder when it is non-empty. Example:
                    // folder music and uri intro.mp3 give music/intro.mp3; a null or empty folder
                    // leaves the uri as it is.
                    if(item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener2);
                        this.runningTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !("").equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch(IOException e) {
                            // A missing asset ends the lookup and removes the progress dialog
                            // without showing any info.
                            e.printStackTrace();
                            this.runningTask = null;
                            this.pendingItem = null;

                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is read from its URI by RemoteInfoTask.
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener2);
                        this.runningTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if(this.handler != null) {
                // With no item to look up, as after cancelTrackInfoLookup, the progress dialog is
                // removed.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }

            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu sound types, and 3 becomes alarm type 4 to match
     * getSoundTypeName. A refusal does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(this.pendingTrackIndex, 1);
            }
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(this.pendingTrackIndex, 2);
            }
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(this.pendingTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expandable list is shown again, EXPANDED status reruns the expansion and SAVED
     * reloads from the cache with the 24-hour limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(this.playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Radio83233_PlaylistManager.loadStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining an instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh flags and the title under the keys onCreate reads.
     * The scroll offset is taken from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if(this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.infoDialogView != null) {
            View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services unless already bound, registers the three local
     * receivers and refreshes the now-playing area; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.streamMode = PodcastPreferences.getPlayerType(this);

        if(!this.serviceBound && !this.serviceBinding) {
            // Set before bindService, so a second onStart before the callback does not bind again.
            serviceBinding = true;

            final Intent servIntent = new Intent(
                    "com.mivorio.dev278432.app416902.audio.action.START",
                    null,
                    this,
                    AudioService.class
                    );
            servIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(servIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            eventFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            eventFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            eventFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            eventFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");

            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.audioServiceReceiver,
                        eventFilter
                        );
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.ringtoneReceiver,
                        ringtoneFilter
                        );
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.playlistReceiver,
                        playlistFilter
                        );
            }
        }

        // Acts only if the service is still known from an earlier binding; otherwise
        // onServiceConnected does the update.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * onStart's bindings and receivers. The kept title view and seek bar are forgotten so they are
     * looked up again, and the refresh animation is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(this.playlistExpandable && !Radio83233_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(this.syncTask != null) {
            syncTask.cancel(true);
            this.syncTask = null;
        }

        if(serviceBound) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A fill of -1 leaves the controls background as it was; the emphasis colour, -1 included,
     * goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(
            int fillColor,
            int emphasiseColor
            ) {
        if(fillColor != -1) {
            this.toolbarColor = fillColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(emphasiseColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with repeat OFF and the saved shuffle mode, sync it with the service and show it.
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING ends the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. It is true when the service holds no
                // playlist or holds one that is the same as the old list, and false when the
                // service itself is null.
                boolean isCurrentPlaylist = true;
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist savedPlaylist = Radio83233_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    Radio83233.this.playlist = savedPlaylist;
                    Radio83233.this.playlist.repeatMode = repeatMode;
                    Radio83233.this.playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current index and state onto the new
                    // list before it is shown and saved.
                    syncPlaylistToService(Radio83233.this.playlist);

                    refreshTrackList();

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(Radio83233.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if(audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if("com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            if("com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist savedPlaylist = Radio83233_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    Radio83233.this.playlist = savedPlaylist;
                    Radio83233.this.playlist.repeatMode = repeatMode;
                    Radio83233.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(Radio83233.this.playlist);

                    refreshTrackList();

                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(Radio83233.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if(!"com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                        intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns the player's broadcasts into UI changes and ignores all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if(!isPlayingOurPlaylist()) {
                return;
            }

            if("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show pause and stop the blinking; Paused shows play and
                // blinks the time; Stopped resets the bar and clears a real title. The rows are
                // redrawn afterwards in every case.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    stopBlinking();

                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();

                    // The no_track placeholder stays; any other title is cleared.
                    if(statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                final int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped and a real title is showing.
                if(msg != null && msg.length() != 0) {
                    if(audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio83233.this.statusText != null
                            && !Radio83233.this.statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                else {
                    msg = getString(R.string.no_track);
                }

                setTrackTitle(msg);
                return;
            }

            // ERROR puts its message in the title line; TRACK_CHANGED leaves the screen unchanged.
            if(!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Reconciles the cache state of every track with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; the task reaches the playlist and both services through it.
         */
        Radio83233 activity;

        /**
         * Walks the playlist until it is done or cancelled. A complete entry whose file is gone,
         * or any complete entry while haveStorage is false, becomes incomplete; a DOWNLOADED but
         * incomplete entry becomes complete if its file exists, and NONE otherwise. With the
         * player bound, it also requeues QUEUED downloads when connected, sets other PLAYING or
         * STREAMING entries to STOPPED, and applies the player's state to the current track.
         * Returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(final Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;

            if(playlist != null && this.activity.audioCacheService != null) {
                final boolean haveStorage = NetworkState.isAvailable();
                final boolean haveNetwork = NetworkState.isConnected();
                if(this.activity.audioService != null) {
                    final boolean isCurrentPlaylist =
                            this.activity.playlist.isSameAs(this.activity.audioService
                                    .getPlaylist());

                    // When another list is playing, isCurrentPlaylist is false, so the
                    // current-track branch below never runs.
                    AudioItem currentItem = (isCurrentPlaylist ?
                            this.activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);

                            if(this.activity.audioCacheService.isInCache(uri)) {
                                final CacheItem value = this.activity.audioCacheService.getCacheItem(uri);
                                if(value.complete) {
                                    // Example: a complete entry whose file was deleted gets
                                    // setComplete(false), and changed becomes true.
                                    if(!(haveStorage && this.activity.cachedFileExists(value.fileName))) {
                                        this.activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(value.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(haveStorage && this.activity.cachedFileExists(value.fileName)) {
                                        this.activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = value.state;
                                // haveNetwork governs only requeueing; the file checks use
                                // haveStorage.
                                if(haveNetwork
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Applied after the cache checks, so the player's live state overrides
                            // any status set above for the current track.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setStatus(uri,
                                            this.activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks run; continue skips unchanged
                    // entries, so they leave changed false.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;

                            if(this.activity.audioCacheService.isInCache(uri)) {
                                final CacheItem value = this.activity.audioCacheService.getCacheItem(uri);
                                if(value.complete) {
                                    if(haveStorage && this.activity.cachedFileExists(value.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setComplete(uri, false);
                                }
                                else {
                                    if(value.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(haveStorage && this.activity.cachedFileExists(value.fileName)) {
                                        this.activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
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
        protected void onPostExecute(final Boolean changed) {
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if(!isCancelled() && changed && this.activity.trackList != null) {
                final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
