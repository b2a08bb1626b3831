/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with a bound AudioCacheService for downloads and cached progress. The playlist is either built
 * straight from resource arrays or loaded and expanded by Radio83190_PlaylistManager, whose local
 * broadcasts reach PlaylistManagerReceiver; it adopts the result, syncs it with the service and
 * redraws the list. Transport commands go to the service as startService intents, and state,
 * position and title changes come back through AudioServiceReceiver, which ignores them unless the
 * service is playing this activity's playlist. onStart binds both services and registers the
 * receivers and onStop undoes this; auto-play flags set in onCreate are used up by whichever of
 * the audio connection or refreshList first has both a playlist and a service. Long-press menu
 * entries start track-info lookups through managed dialogs, set ringtones after a chain of
 * permission checks, share text, and send cache requests.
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
import android.widget.AdapterView;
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
 * Serves as the click listener for the transport buttons and as both the item-click and
 * context-menu listener handed to PlaylistAdapter2 in refreshList, so taps on rows, long presses
 * and control buttons all land in this class.
 */
public class Radio83190 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * Created in onCreate before any call to refreshList or playTrack, both of which dereference
     * it without a null check on every path; the layout manager is what saveScrollPosition and
     * restoreScrollPosition work through.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lazily by setTitleText. playTrack and onStop set it back to null on purpose:
     * updateNowPlaying only writes the service's now-playing text when this is null, so clearing
     * it forces the next update to refresh the title.
     */
    private TextView titleView;
    private TextView timeView;
    /**
     * Last text passed to setTitleText, kept even when no view exists yet. It is saved as
     * StatusText and restored in onCreate, and the receiver compares it with the no_track string
     * to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Only looked up in the Stopped branch of AudioServiceReceiver and cleared in onStop, so it is
     * often null; progressUpdater and the POSITION_CHANGED branch fall back to updating just the
     * time text in that case.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast reused by showToast so that a new message replaces the text of the visible one
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting value only; applyThemeColor overwrites both colors from onCreate and again from
     * onToolbarSwatchReady, before the controls are tinted.
     */
    private int accentColor = -536870913;
    private int darkColor = -536870913;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; bindingPending is set just before each
     * bindService call. onStart binds only when both are false, which keeps a second bind from
     * being issued while the first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so its onPostExecute does not touch the list after the
     * activity stops.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private CacheListener pendingConnection;

    /**
     * True on a fresh launch that did not come from the notification; it asks for track 0 to start
     * once playlist and service are both ready, and is cleared by whichever of refreshList or the
     * audio connection acts on it.
     */
    private boolean autoPlayPending;

    private View trackInfoView;
    /**
     * The running lookup started from onPrepareDialog; the progress dialog's cancel listener and
     * onDestroy cancel it, and every result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track chosen from the context menu whose info is being fetched. It is saved as
     * GettingTrackInfo so that a recreated activity knows a lookup was in progress.
     */
    AudioItem infoItem;
    boolean showingTrackInfo;
    /**
     * Compared against a stream URI by isNewHtml; when equal, the live-stream lookup skips the
     * network task and the dialog opens with empty metadata. It survives recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * These fields hold what the info dialog shows. showTrackInfo fills them, onPrepareDialog
     * reads them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation, together with the scroll offset of the dialog's ScrollView.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType preferenceMode = PlayerType.STREAM;
    private int lastRotation = -1;
    /**
     * Index from the AutoPlayTrack extra of the launching intent, read only when there is no saved
     * state; -1 means no explicit track was asked for.
     */
    private int autoPlayTrack = -1;

    /**
     * Gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected; with the values set here the ringtone, notification and alarm entries
     * are not offered while share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * the item is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * -1 means not yet set; onCreate replaces it with AppLabels.getLabelId, and the share paths
     * pass it to AppLabels.getLabel to build fallback text.
     */
    int themeColor = -1;

    private static boolean firstLaunch = true;

    /**
     * playlistExpandable decides whether the playlist goes through the manager's load, expand and
     * save cycle. refreshNeeded keeps the refresh item in the menu. progressPending remembers a
     * showRefreshAction call made before the menu existed. All three are saved in
     * onSaveInstanceState.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressPending;

    private boolean retainingInstance;

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true; while null, showRefreshAction
     * just records progressPending.
     */
    private MenuItem refreshItem;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Toggles the time display on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible starts false, so the first tick hides the time, flips the flag and
                // the second tick shows it again, giving an on-off cycle at whatever rate
                // BlinkTimer runs.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created with the activity, on the main thread, so runnables posted from task callbacks
     * (showTrackInfo and the error paths in onPrepareDialog) run on that thread, where dialogs may
     * be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Group ids tell onContextItemSelected which action was picked; the item id of every entry
     * carries the list position of the row that was long-pressed.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_UNDO_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_PLAY_PAUSED = 16;
    private static final int CONTEXT_MENU_GROUP_PLAY_STOPPED = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

    /**
     * Refreshes the seek bar and time once and then posts itself again after 1000 ms only while
     * the service reports playing, so the loop ends by itself on pause or stop. A position of -1
     * from the service is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1) {
                        seekBar.setProgress(seekTo);
                        setTimeText(TimeFormatter.format(seekTo));
                    } else {
                        seekBar.setProgress(seekTo);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduled on whichever view is present; posting on a view ties the
                        // callback to that view's handler.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    // With no seek bar only the time text changes. setTimeText has just looked
                    // timeView up, so the following post runs on the time view found in the
                    // layout.
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1) {
                        setTimeText(TimeFormatter.format(seekTo));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing line: the title followed by the non-empty values among
     * artist, album and year in parentheses, then the URI for remote items. With no title the URI
     * alone is used. The result is always passed through the listening_to string.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String line1 = track.artist;
                String line2 = track.album;
                String line3 = track.year;
                boolean line1IsEmpty = line1 == null || !(line1.length() > 0);
                boolean line2IsEmpty = line2 == null || !(line2.length() > 0);
                boolean line3IsEmpty = line3 == null || !(line3.length() > 0);
                // Example: title "Morning", artist empty, album "Live", year "1999" gives "Morning
                // (Live, 1999)"; with all three empty no parentheses are added at all.
                if (!line1IsEmpty || !line2IsEmpty || !line3IsEmpty) {
                    title += " (";
                    if (!line1IsEmpty) {
                        title += line1;
                        if (!line2IsEmpty) {
                            title += ", " + line2;
                        }
                        if (!line3IsEmpty) {
                            title += ", " + line3;
                        }
                    } else if (!line2IsEmpty) {
                        title += line2;
                        if (!line3IsEmpty) {
                            title += ", " + line3;
                        }
                    } else if (!line3IsEmpty) {
                        title += line3;
                    }
                    title += ")";
                }
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlayingText = title;
            } else {
                // No title: the URI alone is used, and a null or empty URI leaves the argument as
                // the empty string.
                title = track.uri;
                if (title != null && title.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        // A null track, or one with neither title nor URI, still goes through the listening_to
        // template, with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The three ringtone codes are passed to requestPermissions and come back as the switch keys
     * in onRequestPermissionsResult; 50 is the request code for the system write-settings screen
     * and returns through onActivityResult.
     */
    private static final int PERM_REQ_CODE_RINGTONE = 1;
    private static final int PERM_REQ_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERM_REQ_CODE_ALARM_SOUND = 3;
    private static final int PERM_REQ_CODE_WRITE_SETTINGS = 50;
    /**
     * Carry the pending action and list position across a permission round trip. -1 in either
     * means nothing is pending, and every finishing path, whether granted, denied or cancelled,
     * sets both back to -1.
     */
    private int permissionRequestType = -1;
    private int pendingRingtoneType = -1;

    /**
     * Stores the pending action first, because the grant result arrives later in
     * onRequestPermissionsResult, which reads pendingRingtoneType. With storage already granted it
     * calls setRingtone at once; otherwise it either explains why first or asks directly.
     */
    private void checkStoragePermissionThenSet(final int permissionRequestCode, final int itemIndex) {
        permissionRequestType = permissionRequestCode;
        pendingRingtoneType = itemIndex;
        int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog sends one listener for both buttons. OK asks for the
                // permission using the code just stored; Cancel, and the back or outside-tap
                // cancel handled below, drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio83190.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type; any other code does nothing here
            // but still clears the pending state below.
            switch (permissionRequestCode) {
                case PERM_REQ_CODE_RINGTONE :
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQ_CODE_NOTIFICATION_SOUND :
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQ_CODE_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Radio83190_PlaylistManager to load the saved JSON playlist; maxAge is in milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from the resource arrays instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.action.LOAD", null, this,
                Radio83190_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83190_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * May be called from a task callback, so the task state is cleared at once and all dialog work
     * is posted to the main-thread handler. There the progress dialog is removed, the info fields
     * are filled and DIALOG_TRACK_INFO is shown; onPrepareDialog copies the fields into its views.
     */
    void showTrackInfo(final AudioItem theItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Only null or the StreamMetadata.empty() instance itself counts as no
                    // metadata, since the comparison is by reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = theItem.title;
                        // Example: title "Station" and song "Song" give "Station", two line
                        // separators, then "Song"; an empty song title leaves just "Station".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? title + newLine + newLine + metadata.getSongTitle() : title;
                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = theItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every lookup shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        infoItem = null;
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
     * Sets the mode on both the activity's playlist and the service's, which may be separate
     * objects, then stores the enum name under PLAYLIST_MODE. getPlaylistMode reads it back with
     * valueOf, so renaming a ShuffleMode constant would make a stored value throw
     * IllegalArgumentException.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode rather than a field write. The stored REPEAT_MODE
     * survives restarts, but PlaylistManagerReceiver and expandPlaylist set new playlists back to
     * OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null URI therefore counts as
     * already failed and skips the network lookup.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that a file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Both buttons share one listener and are told apart by the which argument; the separate
     * cancel listener covers back and outside taps, which do not reach the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows pause only when the caller reports active playback and the service is on this
     * playlist; otherwise play. Example: a true flag while the service plays another playlist
     * still shows the play button.
     */
    private void updatePlayPauseButtons(boolean buffering) {
        boolean playing = buffering && isPlayingThisPlaylist();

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
     * Remembers the pending action, then after OK opens the system screen for this package's
     * write-settings access. The user returns through onActivityResult with code 50, which
     * rechecks access and continues to the storage permission step.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int itemIndex) {
        permissionRequestType = permissionRequestCode;
        pendingRingtoneType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, PERM_REQ_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands newList to the service, carrying over the service's current track when the service
     * holds another copy of the same playlist. If the service holds a different playlist
     * altogether, it returns without touching the service; if it holds none, newList is handed
     * over directly.
     */
    private void syncWithService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // isEqualTo compares the service list with the activity's current playlist, while
                // isSameAs compares it with the incoming one; only a same-playlist copy that
                // differs goes through the index search.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is kept only while it still points at the service's
                    // current item. Otherwise the item is searched in newList, first as an item
                    // and then by URI; with no current item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in newList, such as -1 when the track was not found,
                    // leaves newList's own current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto newList even when the lists were
                // equal, so the adapter shows the right state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            // The same player type value 3 is written by every path in this class that hands a
            // playlist to the service.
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
     * -1 means take the primary color of the toolbar theme; any other value is used directly. If
     * the theme attribute resolves to 0 with -1 passed, accentColor keeps its previous value.
     * darkColor starts as accentColor and becomes the theme's secondary color when a theme exists.
     */
    private void applyThemeColor(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = defaultColor;
        }

        darkColor = accentColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            darkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color, and the title and time text take the same accent color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, an item that is not a
     * live stream, and telephony when a ringtone is requested. Each failure shows a long toast; on
     * success SetRingtoneService gets the item, the playlist folder and the type, and its replies
     * reach SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                       Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily so it works before and after onStop; a layout without time_current
     * makes this a no-op.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then looks the row up through the adapter and sends the service a
     * play action for that index. The title cache is cleared so updateNowPlaying rewrites it. An
     * unbound service is bound with the same intent and updates when onServiceConnected runs.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem theItem = adapter != null ? adapter.getItem(idx) : null;
        if (theItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off on the service because this call sends an explicit track
            // index.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", idx);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so the title can be restored after
     * recreation.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException. The callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                stringID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                stringID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                stringID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringID);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as -1 for a row no longer bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83190");
    }

    /**
     * Each entry uses the row position as its item id, which onContextItemSelected reads back with
     * getItemId. A null item still gets a generic header but no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, so devices that report no phone type never see that
            // entry.
            if (ringtoneEnabled && isTelephony()) {
                contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands the manager a playlist description with path, shuffle mode from preferences, repeat
     * OFF and this class as owner, plus the resource arrays to fill it from, and asks it to save
     * afterwards. The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83190_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83190/radio_playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // Passed through the manager's static current playlist and set before the intent is sent,
        // just as savePlaylist hands its playlist over.
        Radio83190_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83190_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83190_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83190_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83190_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83190_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Attaches an adapter the first time and later only swaps its playlist, then restores the
     * saved scroll position. With a service bound it then uses up the auto-play request: an
     * explicit autoPlayTrack first, otherwise track 0 when autoPlayPending is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    R.layout.audio_list_row_radio83190));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without a service the flags stay set, so the audio connection can act on them later.
        // Example: autoPlayTrack 2 while the service is paused on this same playlist plays nothing
        // but still clears the flag.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on some other playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A shared file name, so the shuffle and repeat modes written here are read from the same
     * place by every activity that uses this name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name that no ShuffleMode constant matches makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the activity's own preferences, unlike getPrefs, and scrolls to the saved listIndex,
     * or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with one tall row on screen;
            // that case is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1){
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored beside
                        // the scroll position in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same playlist by isSameAs;
        // the receivers and button handlers use this to tell whether the service is busy with this
        // list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 the write-settings permission is granted at install, so access is assumed
        // there.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE is treated as a
        // device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item ready its action view is expanded at once; otherwise progressPending is
     * set so onCreateOptionsMenu repeats this once the item exists.
     */
    private void showRefreshAction() {
        boolean hidden = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            hidden = false;
        }
        progressPending = hidden;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when the cache
     * was cleared, the time shows the current position or 0:00, the one-second progress loop
     * starts when playing, and the buttons follow isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekTo = audioService.getPosition();
                setTimeText(seekTo != -1 ? TimeFormatter.format(seekTo) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist over through the manager's static field before asking it to write
     * Radio83190_playlist.json; PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.action.SAVE", null, this,
                Radio83190_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83190_playlist.json");
        Radio83190_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83190_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * After the write-settings screen, a granted access resumes the pending ringtone request with
     * the storage-permission step; a denial drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERM_REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be pending, since a back press on the dialog before the
                // screen opened would already have reset them to -1.
                if (permissionRequestType != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionThenSet(permissionRequestType, pendingRingtoneType);
                }
            } else {
                permissionRequestType = -1;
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
     * Play hands the playlist to the service and sends a play action for the current index, or 0
     * without a playlist. Pause and stop go straight to the service. Previous and next use the
     * service while it plays this list, and otherwise only move the list's own cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index falls back to 0 while setPlaylist above was
                    // given null.
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83190");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so a mode saved in preferences wins over the
                // playlist's own field when deciding which way to flip.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF. The cycle runs OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each step announced with a toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; INVALID_POSITION (-1)
        // goes straight to super. Handled groups return true, and unknown groups also fall back to
        // super.
        int adapterPosition = item.getItemId();
        if (adapterPosition != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO :
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(adapterPosition);
                        if (theItem != null) {
                            // Only the chosen item is recorded here; the lookup itself starts in
                            // onPrepareDialog when the progress dialog is prepared.
                            infoItem = theItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }

                    }
                    break;
                case CONTEXT_MENU_GROUP_RINGTONE :
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first, then storage permission, and
                        // only then is the ringtone set; each missing permission parks the request
                        // in permissionRequestType and pendingRingtoneType.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERM_REQ_CODE_RINGTONE, adapterPosition);
                        } else {
                            requestWriteSettingsPermission(PERM_REQ_CODE_RINGTONE, adapterPosition);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SND :
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERM_REQ_CODE_NOTIFICATION_SOUND, adapterPosition);
                        } else {
                            requestWriteSettingsPermission(PERM_REQ_CODE_NOTIFICATION_SOUND, adapterPosition);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND :
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERM_REQ_CODE_ALARM_SOUND, adapterPosition);
                        } else {
                            requestWriteSettingsPermission(PERM_REQ_CODE_ALARM_SOUND, adapterPosition);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE :
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(adapterPosition);
                            if (sharedItem != null) {
                                // The share text is built with getNowPlayingText from the
                                // long-pressed item, not from the track that is playing.
                                String message = getNowPlayingText(sharedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this,
                                            themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE :
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(adapterPosition);
                        // Only downloadable items that are not live streams are queued. The bound
                        // cache service is called directly; without it a DOWNLOAD intent with
                        // AUTOPLAY false starts the cache service instead.
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_UNDO_CACHE :
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(adapterPosition);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE_FILE :
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(adapterPosition);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE :
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(adapterPosition);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // because PendingIntents with equal intents and the same code would
                            // match and share one entry instead of staying separate.
                            int downloadID = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = cacheItem.title;
                            // The play intent carries the row index, playlist id, manager action
                            // prefix, optional title and a PendingIntent that reloads the saved
                            // playlist. The cache service is given it to fire once the download is
                            // done; download's boolean arguments are passed as false then true.
                            Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", adapterPosition);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83190_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio83190_PlaylistManager.createLoadIntent(this, "Radio83190_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, downloadID, playIntent, 0);
                            if (playPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, true, playPending);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio83190");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY :
                case CONTEXT_MENU_GROUP_PLAY_STREAM :
                    playTrack(adapterPosition);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83190");
                    break;
                case CONTEXT_MENU_GROUP_PLAY_PAUSED :
                    // Pause and stop from the menu act only on the row that is the service's
                    // current track in this playlist; on any other row nothing happens.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY_STOPPED :
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_RESET_PROGRESS :
                    // For the service's current track the service position is reset as well as the
                    // stored progress; for any other row only the stored progress is reset, which
                    // needs the bound cache service. The list is redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(adapterPosition);
                        boolean changed = false;
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(adapterPosition);
                                audioCacheService.setProgress(uri, 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(adapterPosition);
                            audioCacheService.setProgress(uri, 0);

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

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls are inflated and wired, and the RecyclerView gets its
        // layout manager, before the playlist code may call refreshList, which needs both.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83190_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            // The stub is replaced by radio_controls; NO_ID lets the inflated layout keep its own
            // root id.
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(ViewStub.NO_ID);
            View appControls = musicStub.inflate();

            if (appControls == null) {
                musicStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoEnabled = false;

        // Checked against -1 so a value already set is not replaced.
        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The track-info dialog counts as open if it was showing or if a lookup was in
            // progress; that choice sets the maximum cache age in the playlist load below.
            trackInfoEnabled = showingTrackInfo;

            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                trackInfoEnabled = true;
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
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // Read only on a fresh launch, so a rotation does not start the same track again.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is set only on a fresh launch that did not come from the notification.
        // autoPlay is always false here, so notification launches rely on autoPlayTrack alone,
        // and a recreated activity starts nothing.
        autoPlayPending = savedInstanceState == null && !fromNotification ? true : autoPlay;

        // When the manager is idle, an expandable playlist is loaded from JSON at most a day old
        // (24 * 3600 * 1000 = 86,400,000 ms), or at any age with 0 while track info is open; other
        // playlists are built at once from the resource arrays. While loading, the broadcast will
        // deliver the playlist.
        if (!Radio83190_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83190_track_types, R.array.Radio83190_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoEnabled ? (24 * 3600 * 1000) : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83190/radio_playlist_11";
                // Builds the playlist synchronously with the same path, modes and owner that
                // expandPlaylist sends to the manager.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio83190_track_files,
                        R.array.Radio83190_track_titles,
                        R.array.Radio83190_track_descriptions,
                        R.array.Radio83190_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // During a load already in progress, expandability is only recomputed on a fresh
            // launch; a recreated activity keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83190_track_types, R.array.Radio83190_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio83190_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary color until onToolbarSwatchReady supplies
        // another.
        applyThemeColor(-1);
    }

    /**
     * Ids of the two managed dialogs: the info sheet and the indeterminate progress shown while a
     * lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset; OK and cancel both mark the dialog as
            // closed.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                return dialog;

            case DIALOG_GET_TRACK_INFO:
                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // builds a new one.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareAsAction is true as set, so the share item is shown as an action with its icon.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a progress request made before
        // this point is repeated now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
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
     * Cancels any lookup and drops the service reference; unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled feeds the final return, so items not handled here go to super; the two shuffle
        // items leave it false.
        switch (item.getItemId()) {
            case R.id.goto_current_track :
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all :
                // The repeat items need a playlist; without one they report unhandled.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off :
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on :
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop :
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.refresh :
                // The scroll position is saved first so restoreScrollPosition can return to it
                // after the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83190");
                break;

            case R.id.share :
                handled = true;
                // Uses the service's now-playing text unless it is empty or the no_track
                // placeholder, and adds the URI of a remote current item. Without a service track
                // the playlist's current item is used, and when all are empty the app label fills
                // the listening_to template.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem theItem = audioService.getCurrentItem();
                    if (theItem != null && theItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += theItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this,
                            themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post, after the new text has been
                            // laid out, since scrolling before layout has no content to move
                            // through.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                if (infoItem != null) {
                    // Live streams use StreamInfoTask unless their URI equals lastBadHtml or is
                    // null, in which case the sheet opens right away with empty metadata. A result
                    // of no metadata only removes the progress dialog.
                    if (infoItem.type.isLiveStream()) {
                        final AudioItem theItem = infoItem;
                        if (isNewHtml(theItem.uri)) {
                            infoItem = theItem;
                            StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onMetadata(final StreamMetadata metadata) {
                                    trackInfoTask = null;
                                    infoItem = null;
                                    if (metadata != null && metadata != StreamMetadata.empty()) {
                                        showTrackInfo(theItem, metadata);
                                    } else {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                }
                                            });
                                        }

                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(theItem.uri);
                        } else {
                            showTrackInfo(theItem, StreamMetadata.empty());
                        }
                    } else {
                        // Files and assets use a listener that ignores the metadata and always
                        // opens the sheet with empty metadata, so only the title and description
                        // are shown.
                        final AudioItem theItem = infoItem;
                        infoItem = theItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                trackInfoTask = null;
                                infoItem = null;
                                showTrackInfo(theItem, StreamMetadata.empty());
                            }
                        };

                        if (theItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor afd = null;
                                String fileName = theItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = folder != null && !"".equals(folder) ? (folder + "/" + fileName) : fileName;
                                afd = getAssets().openFd(path);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(theItem.uri);
                        }
                    }
                } else {
                    // With no item recorded, for example after the task state was cleared, the
                    // progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        // A grant sets the ringtone for the stored position; a denial or an empty result array, as
        // after an interrupted request, does nothing. The pending state is cleared after every
        // request code.
        switch (requestCode) {
            case PERM_REQ_CODE_RINGTONE :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_REQ_CODE_NOTIFICATION_SOUND :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_REQ_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestType = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed: an already expanded one is expanded again, a saved
        // one reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83190_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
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
        // The flag is set while a configuration change keeps state and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog scroll offset is read from the live view only while the dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a player-type preference changed elsewhere is picked up when the
        // screen returns.
        preferenceMode = PodcastPreferences.getPlayerType(this);

        // The START action with player type 3 creates the service if needed; binding completes in
        // audioConnection.onServiceConnected.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them. The null checks keep them from being registered twice, and onStop
        // sets each back to null after unregistering.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if (playlistExpandable && !Radio83190_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here matches the bind in onStart, and the flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped so the next start looks them up afresh.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        // -1 means no swatch color; the controls background is left as it is, but the text and
        // icon tint are still updated.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; a cleared reference leaves
            // audioService null, and the code below checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Reconnecting to a paused player on this playlist restarts the blinking time.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service already holds this playlist with items, the activity adopts the
            // service's object so both share one cursor and state; when the service list is null
            // or empty, the service is given the activity's playlist instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the default of track 0.
                // Both flags are cleared so auto-play happens once. refreshList does the same when
                // the playlist arrives after the service, and whichever of the two first has both
                // playlist and service consumes the flags. As there, playback starts only when the
                // service is stopped, or paused on some other playlist.
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Same precedence as in refreshList: stopped, or paused on a different playlist.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isPlaying;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up only here, and the display is reset to 0:00
                        // with the play button shown.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it is already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Paused :
                        // A pause shows the play button and makes the time blink.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing :
                        // Preparing shows the new title and the pause button at once, with the
                        // position reset to zero.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing :
                        // updateNowPlaying restarts the one-second progress loop while playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Every state change redraws the rows, since each row shows the playback state of
                // its track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int newPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real text while the service is
                // stopped and the title is not the placeholder becomes empty, keeping the title
                // blank after a stop.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
                setTitleText(newTitle);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before playlist is replaced, because afterwards isSameAs would compare
                // with the new object. True when the service has no playlist or one that is the
                // same as the old list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managedList = Radio83190_PlaylistManager.getCurrentPlaylist();
                if (managedList != null) {
                    // The loaded list takes repeat OFF and the saved shuffle mode. It is synced
                    // with the service, shown, and saved back.
                    playlist = managedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restarts the blinking time when the adopted playlist is paused in the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like PLAYLIST_LOADED without the save, since the expand request already
                // asked the manager to save through SAVE_AFTER_EXPANDING, and the refresh progress
                // is hidden whether or not a playlist arrived.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managedList = Radio83190_PlaylistManager.getCurrentPlaylist();
                if (managedList != null) {
                    playlist = managedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that PlaylistStatus lacks; only ERROR_EXPANDING
                    // has an effect, hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is first switched to audio_cache.dat and then given
            // Radio83190_cache.dat through mergeAndDelete, in that order, each time the connection
            // is made.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83190_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Runs in the background and reconciles the cache service's records for every playlist item
     * with the files on disk and, when bound, with the audio service's playback. isCancelled is
     * checked before each item so a cancel from onStop stops the loop early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is used for the
                    // comparison, so no row counts as the one playing.
                    AudioItem nowPlaying = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(nowPlaying);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A complete record whose file is not found is marked incomplete.
                                // A DOWNLOADED record that is not yet complete becomes complete
                                // when the file exists, and otherwise goes back to NONE.
                                if (cacheItem.complete) {
                                    boolean exists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are requested again only when downloads are allowed
                                // and the item is downloadable and not a live stream. PLAYING or
                                // STREAMING left on any track other than the one playing becomes
                                // STOPPED.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isPlaying)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED when paused; in any other state it is skipped without a
                            // change.
                            if (playing && isPlaying) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.complete) {
                                    boolean exists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone; otherwise the rows are redrawn only when
            // some record changed.
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
