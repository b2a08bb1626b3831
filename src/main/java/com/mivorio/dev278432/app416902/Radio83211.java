/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with downloads and cache state handled by a bound AudioCacheService. The playlist is either
 * built directly from resource arrays or, when those arrays mark it as expandable, loaded,
 * expanded and saved by the Radio83211_PlaylistManager service, whose results come back as local
 * broadcasts. onStart binds both services and registers three local receivers, and onStop
 * unregisters and unbinds them and saves an expandable playlist, so live updates only flow between
 * those two callbacks. Row context menus use the group id to pick an action and the item id to
 * carry the row index. pendingType and pendingIndex carry a sound request across permission
 * dialogs and the system settings screen.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter2, which is why setupRecycler passes this three times.
 */
public class Radio83211 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    //region Parent activity
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this instance with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The parent class names come from a string array resource, not from code, so changing the
     * parents means editing that resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Fixed answers about this screen: it has a toolbar, does not handle a custom window color
     * itself, and is not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    //endregion

    int appLabel = -1;
    /**
     * Both colors start at the same fixed value and are replaced in applyColors, where
     * secondaryColor is first copied from accentColor and then, if a toolbar theme exists, derived
     * from the themed context.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1; that color paints
     * the music controls background.
     */
    private int swatchColor;
    /**
     * Mirrors the last text passed to setTitleText, even when no title view exists yet, so the
     * title survives recreation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef, so it can be null even while bound;
     * onServiceDisconnected leaves it as it is and only onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart binds the cache service only while this is false; the connection callbacks and
     * onStop keep it in step.
     */
    private boolean cacheBound;
    /**
     * When this is set, context actions call the cache directly; when it is null, most of them
     * fall back to starting AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task with interruption and clears the field.
     */
    private Radio83211.PlaylistCacheTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and then read by onPrepareDialog to fill the rows
     * and by onSaveInstanceState to read the current scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; saved and restored with the instance state
     * and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the text of the info dialog; onPrepareDialog reads them, so
     * setting them before showDialog(2) is enough to update the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is pending; it is saved as "GettingTrackInfo", and a
     * restored non-null value makes onCreate treat the screen as showing track info.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled with interruption when the progress dialog is cancelled
     * and in onDestroy, and set to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URL with this value, and a match makes the live-stream lookup
     * show empty metadata instead of starting a StreamInfoTask; it is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding; it decides whether
     * the playlist goes through the manager service, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or setupRecycler that sees both a playlist and the service plays track 0
     * and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the item was removed because
     * needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request that could not be shown yet because refreshItem was null;
     * onCreateOptionsMenu starts it once the item exists, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; both its OK button and cancel clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; isSameAs against the service's playlist decides whether the
     * service is working on this screen's list.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * pendingType holds a sound request kind, using the context menu group ids 1 (ringtone), 2
     * (notification) and 3 (alarm), and pendingIndex holds the row; -1 in either means no request
     * is waiting.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created once and reused, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * serviceBound is set in onServiceConnected and serviceBinding when a bind is requested;
     * onStart binds only when neither is set, which stops a second bind while the first is still
     * on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu does not
     * add them and the matching context actions do nothing; sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is forced into the toolbar with its own icon; when false the item
     * is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick; the tick shows the time when it is true and hides it when it
     * is false.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the info
     * lookup results are moved onto that thread through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * A row to play on launch, from the "AutoPlayTrack" extra on a fresh start only; -1 means
     * none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the AudioService binding: it picks up the service, refreshes the control bar,
     * reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; that reference
            // may yield null, which is why the code below checks audioService before every use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // When the service is paused on this screen's playlist, the blinker starts so the
            // position text flashes, as the Paused broadcast would do.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this screen's list replaces
                // currentPlaylist, so the list shows the service's instance with its current index
                // and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no playlist or an empty one in the service, the service is given this
                    // screen's list with auto-play off, so binding alone starts no playback.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs only when the service is idle, meaning stopped, or paused on a
                // different playlist; for example a service paused on this same list gives idle
                // false and nothing new starts.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                // A track from the launch intent wins over autoPlayPending; both are cleared
                // whether or not a track started, so auto-play is tried only once per launch.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache binding and prepares the cache files each time it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // These run in this order on each connect: the cache is switched to "audio_cache.dat"
            // before the screen's own "Radio83211_cache.dat" name is passed to mergeAndDelete.
            audioCache.switchFile("audio_cache.dat");
            audioCache.mergeAndDelete("Radio" + "83211_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheListener is dropped together with the binding flag; audioCache keeps its
            // reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * The blinker ticks this runnable to flash the position text while playback is paused; state
     * broadcasts stop it and force the text visible again on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        // The current flag decides this tick and is then inverted, so ticks
                        // alternate between showing and hiding.
                        if (blinkOn) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Polls the service position once a second while it plays: each run updates the seek bar and
     * time text and posts itself again 1000 ms later only while isPlaying is true, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String trackPosStr;
                    // -1 means the service has no position; the bar is still set with -1, which
                    // ProgressBar clamps to its minimum, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        trackPosStr = TimeFormatter.format(position);
                        setTimeText(trackPosStr);
                    } else {
                        seekBar.setProgress(position);
                        trackPosStr = "0:00";
                        setTimeText(trackPosStr);
                    }
                    if (audioService.isPlaying()) {
                        // The next run is posted on a view, so it goes to that view's message
                        // queue, which belongs to the UI thread.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    String trackPosStr;
                    if (position != -1) {
                        trackPosStr = TimeFormatter.format(position);
                        setTimeText(trackPosStr);
                    } else {
                        trackPosStr = "0:00";
                        setTimeText(trackPosStr);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records which sound and row the user asked for, then explains why settings access is needed;
     * OK opens the system's write-settings screen with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String justification = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry in the write-settings screen
                        // instead of a general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, 50);
                        break;
                    // default falls through to the negative case, so any button other than OK
                    // drops the pending request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog without a button drops the pending request just like Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(justification, okListener, cancelListener);
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the which argument; a
     * cancel by back press goes to the separate cancel listener.
     */
    private void showPermissionDialog(String justification, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(justification)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * External storage counts as usable only when its state equals MEDIA_MOUNTED; setRingtone
     * refuses to start otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83211_activity_title);
    }

    /**
     * After returning from the write-settings screen (request code 50) the stored sound request
     * resumes only if writing is now allowed and both pending values are set; if writing is still
     * refused, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    // startSetSound may still stop here to ask for storage permission, so the
                    // pending values can stay set after this call.
                    startSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundName(int ringtoneType) {
        int msgId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(msgId);
    }

    /**
     * The item id carries the row index and the group id selects the action, matching what
     * onCreateItemContextMenu adds; an id of -1 or an unknown group goes to the base class, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean refreshMenu = false;
        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 set a sound and act only when their feature flag is on; without
            // write-settings access they ask for it first and resume from onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Group 4 shares the row's label as plain text; if the label comes out empty, it
            // shares the listening-to text with the app label instead.
            case 4:
                if (shareEnabled) {
                    Intent startIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem currentItem = currentPlaylist.getItem(index);
                        if (currentItem != null) {
                            String title = getTrackLabel(currentItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appLabel));
                            }
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            startIntent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    // The chooser starts only when a text was built; a missing playlist or item
                    // ends with an error toast instead.
                    if (startIntent != null) {
                        startActivity(startIntent);
                    }
                }
                break;
            // Group 6 stores the row's item and shows progress dialog 3; the lookup itself starts
            // in onPrepareDialog, which reads pendingItem.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a downloadable, non-live item and has the download start playback
            // of that row through a PendingIntent to the AudioService PLAY action.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes. With
                            // flags 0, an equal intent under the same code would reuse the first
                            // one, and its extras with it.
                            int downloadRequestCode = RequestCodes.next();
                            Intent downloadIntent;
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            // The play intent names the row, player type 3, the playlist id and
                            // the manager's package prefix, and the title only when it is
                            // non-empty.
                            Intent autoPlayIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83211_PlaylistManager.getPackagePrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }
                            // A PendingIntent for loading the saved playlist file travels inside
                            // the play intent, under its own fresh request code, separate from the
                            // code of the play PendingIntent.
                            Intent loadIntent = Radio83211_PlaylistManager
                                    .createLoadIntent(this,
                                            "Radio" + "83211_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent
                                    .getService(this, downloadRequestCode,
                                            autoPlayIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache is called directly; otherwise the same request is
                                // sent to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                                // true and the play PendingIntent attached.
                                if (audioCache != null) {
                                    audioCache.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio" + "83211");

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;
            // Group 12 queues a download of a downloadable, non-live item with no playback
            // afterwards, either directly or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.requestDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Group 13 cancels a download only when the cache is bound; there is no intent path
            // for cancelling.
            case 13:
                if (currentPlaylist != null && audioCache != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio" + "83211");
                break;
            // Group 16 pauses only when the service is on this screen's playlist and the row is
            // its current track; auto-play is turned off before the pause intent goes out.
            case 16:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())) {
                    if (currentPlaylist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            // Group 17 stops under the same conditions as pause: same playlist and the row is the
            // current track.
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())) {
                    if (currentPlaylist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Group 18 restarts a track from the beginning: for the service's current row it
            // resets the service position and the cached progress, for any other row only the
            // cached progress, which needs a bound cache. For example, with the service on row 5
            // of this list, choosing row 2 resets only row 2's cached progress.
            case 18:
                if (audioService != null) {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCache != null) {
                                audioCache.setProgress(currentPlaylist.getUri(index), 0);
                            }
                            refreshMenu = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(currentPlaylist.getUri(index), 0);
                            refreshMenu = true;
                        }
                        // The whole list is refreshed only when a position was actually reset.
                        if (refreshMenu) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Group 19 deletes a row's download, directly or by sending a DELETE intent to
            // AudioCacheService.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteDownload(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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
     * Builds the screen in order: control bar, buttons, list, restored state, then the playlist
     * source, and last the colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83211_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control layout is chosen at runtime; NO_ID keeps the id that the inflated layout
            // declares itself instead of giving it the stub's inflated id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if its field is still null, and gets this activity as
        // click listener when it exists.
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

        if (appLabel == -1) {
            appLabel = AppLabels.getLabelId(this);
        }

        boolean showTrackInfo = false;
        // Restores the info dialog, its lookup and the menu flags; a pending lookup also sets
        // showTrackInfo, which later selects a maximum age of 0 for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                // The restored title is applied to the view right away so the control bar does not
                // start blank.
                setTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra is read only on a fresh start, so recreating the activity, for
            // example after rotation, does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not busy, the arrays decide the source: an expandable list is loaded
        // from its saved file, and a plain one is built here and shown at once.
        if (!Radio83211_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83211_track_types,
                    R.array.Radio83211_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 when track info is involved and otherwise 24 * 3600 * 1000
                // = 86,400,000 ms, one day.
                loadPlaylist(showTrackInfo || showingTrackInfo ? 0 : 24 * 3600 * 1000);
            } else {
                // A plain playlist is built from the file, title, description and type arrays
                // under the folder "Radio83211/radio_playlist_32", with the stored shuffle mode
                // and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio" + "83211/radio_playlist_32";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio83211_track_files,
                        R.array.Radio83211_track_titles,
                        R.array.Radio83211_track_descriptions,
                        R.array.Radio83211_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                currentPlaylist = tracks.build();
                setupRecycler();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags, since a
            // recreated activity already restored them; an expansion in progress shows the spinner
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83211_track_types,
                        R.array.Radio83211_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio83211_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys change the music stream volume while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 means no swatch color arrived, so the control background stays as it is; the text color
     * is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Inflates the options menu, forces the share item into the toolbar or removes it, and keeps
     * the refresh item only while needRefresh is set, starting a spinner that was deferred
     * earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes in the base class's three-argument variant, whose result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A delayed ad load goes into the same content ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup with interruption and drops the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items change the mode silently and leave change false, so the base class also sees
     * them; the repeat items act only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean change = false;
        switch (item.getItemId()) {
            // Shuffle options
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat options
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    change = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    change = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    change = true;
                }
                break;

            // Player buttons
            case R.id.stop:
                // change is set even when no service is bound, so the item counts as handled
                // either way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                change = true;
                break;

            // Playlist refresh option
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, and
                // setupRecycler restores it afterwards.
                saveListPosition();
                startPlaylistExpand();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio" + "83211");
                change = true;
                break;

            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                change = true;
                break;

            // Share action
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, name);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item1.uri;
                    }
                } else {
                    if (currentPlaylist != null) {
                        int position = currentPlaylist.getCurrentIndex();
                        if (position != -1) {
                            title = getTrackLabel(currentPlaylist.getCurrentItem());
                        }
                    }
                }
                // An empty result falls back to the listening-to text with the app label, so the
                // share intent always has text.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabel));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                change = true;
        }
        return change || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to load the saved playlist file within the given maximum age; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.action.LOAD",
                null, this, Radio83211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio" + "83211_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager's static slot before the SAVE intent is sent, so it is
     * already there when the request goes out.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.action.SAVE",
                null, this, Radio83211_PlaylistManager.class);
        i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio" + "83211_playlist.json");
        Radio83211_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(i);
    }

    /**
     * Seeds the manager with an empty playlist that carries the folder, source, shuffle, repeat
     * and owner settings, then asks it to expand the four resource arrays and save the result; the
     * spinner starts at once and PLAYLIST_EXPANDED or ERROR stops it.
     */
    private void startPlaylistExpand() {
        Intent i = new Intent("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83211_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio" + "83211/radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83211_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83211_track_files);
        i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83211_track_titles);
        i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83211_track_descriptions);
        i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83211_track_types);
        i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio" + "83211_playlist.json");
        i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshAnimation();
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 3 is a cancelable progress dialog for the info lookup, and dialog 2 is the info
     * dialog built around trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops and forgets the lookup and removes the dialog, so the
                        // next showDialog(3) builds a new one; with no task running, the cancel
                        // changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2:
                // Inflated without a parent because the dialog provides the container;
                // onPrepareDialog and onSaveInstanceState depend on this field.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is prepared; preparing dialog 3 is
     * what starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        String title = trackInfoTitle;
                        if (title != null && title.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together; an empty value hides all three with GONE, so no
                    // gap is left.
                    if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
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
                    if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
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
                    if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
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
                    if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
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
                    if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post so it runs after the
                            // dialog has laid out its content, when the scroll range is known.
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
            }
            case 3: {
                // With no item the branch below removes the dialog; with an item the lookup kind
                // depends on whether it is a live stream.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream URL equal to lastBadHtml skips the network fetch and shows
                        // empty metadata right away.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener2 infoReceiver = new Radio83211MetadataListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(infoReceiver);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The result callback clears the lookup state and posts the dialog work
                        // through handler, so showFileTrackInfo runs on the handler's thread.
                        TrackInfoListener infoReceiver = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showFileTrackInfo(item, info);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items are read through an AssetFileDescriptor, with the playlist
                        // folder prefixed when it is non-empty; for example folder
                        // "Radio83211/radio_playlist_32" and uri "a.mp3" open
                        // "Radio83211/radio_playlist_32/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoReceiver);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showFileTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up by its uri through RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(infoReceiver);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the lookup ended, the progress
                    // dialog is removed on a later pass of the message queue instead of during its
                    // own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type that startSetSound passed, 1 to 3, so each grant maps
     * back to its RingtoneManager type; the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable lists, coming back to the screen refreshes ads and follows the manager's
     * stored status: EXPANDED expands again and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83211_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000); // 1 day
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
     * Saves the info lookup, the dialog's content and scroll offset, the spinner and menu flags
     * and the title text, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last known offset is kept in the field but not written.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Records that a non-configuration instance is being handed over; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background pass that reconciles the cache entries of every playlist item with the files on
     * disk and with the service's state; it returns true when it changed any entry, which makes
     * onPostExecute refresh the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
        Radio83211 radio;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean result = false;
            if (radio.currentPlaylist != null && radio.audioCache != null) {
                // Read once before the loop, so a network change during the pass does not affect
                // it.
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playing = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for its
                    // current track in the comparison below.
                    AudioItem playingTrack = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int length = radio.currentPlaylist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(playingTrack);
                            if (radio.audioCache.isInCache(filename)) {
                                CacheItem cacheItem = radio.audioCache.getCacheItem(filename);
                                // An entry marked complete loses that mark when its file is gone.
                                if (cacheItem.complete) { // cached/downloaded?
                                    if (!radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCache.setComplete(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCache.setComplete(filename, true);
                                    } else {
                                        radio.audioCache.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Queued entries are requested again when downloads are allowed
                                // and the item is downloadable and not live; PLAYING or STREAMING
                                // entries that are not the service's current track of this list
                                // are set to STOPPED.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (allowDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCache.requestDownload(audioItem.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !currentTrack)) {
                                    radio.audioCache.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Only the service's current track of this playlist continues; its
                            // status follows the service as STREAMING or PLAYING while playing and
                            // PAUSED while paused, and any other state leaves it unchanged.
                            if (!playing || !currentTrack) {
                                continue;
                            }
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCache.setStatus(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCache.setStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCache.setStatus(filename, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a service only the complete-flag and file checks run; the play-state
                    // updates need the service.
                    int length = radio.currentPlaylist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (radio.audioCache.isInCache(filename)) {
                                CacheItem cacheItem = radio.audioCache.getCacheItem(filename);
                                if (cacheItem.complete) { // cached/downloaded?
                                    if (!radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCache.setComplete(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCache.setComplete(filename, true);
                                    } else {
                                        radio.audioCache.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is refreshed only when the pass was not cancelled and it changed something.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the player type, binds the audio service unless a binding exists or is on its way,
     * binds the cache, registers each receiver once, and then refreshes the control bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            // The bind intent uses the START action with player type 3, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they only receive broadcasts
        // sent inside this app's process; the null checks prevent a second registration.
        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev278432.app416902" + ".broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app416902" + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app416902" + ".broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app416902" + ".broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app416902" + ".broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Acts only when the service is on this screen's playlist: it sets the position text, starts
     * the one-second polling while playing and sets the buttons, and takes the title from the
     * service only while trackTitleView is still null.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        String trackPosStr = TimeFormatter.format(trackPosition);
                        setTimeText(trackPosStr);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause and play take turns in the same spot; pause shows only when playing is true and the
     * service is on this list. For example, playback of a different playlist leaves play visible
     * here.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the time view on first use and ignores the text if the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the text is kept for saving even when no
     * title view exists.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * With a refresh item the spinner shows as its expanded action view; without one the request
     * is stored in refreshAnimating until onCreateOptionsMenu can show it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops
     * background work, unbinds both services, unregisters all three receivers and drops the cached
     * views before stopping the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio83211_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // The title view and seek bar are looked up again later; a null title view also lets
        // updateNowPlaying set the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Collapses the spinner if the item exists and clears the deferred request in any case.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play gives the service this playlist and plays its current index, 0 when there is no
     * playlist; previous and next go through the service while it is on this list and otherwise
     * only move the playlist's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int position = 0;
                        if (currentPlaylist != null) {
                            position = currentPlaylist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio" + "83211");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the
                // change with a toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from OFF when there is no playlist or no repeat mode.
                case R.id.indicator_repeat:
                    switch (currentPlaylist != null && currentPlaylist.repeatMode != null
                            ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Receives the ringtone service's success and error broadcasts; both actions are matched and
     * nothing else happens on either.
     */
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
     * Drops every player broadcast while the service is not on this screen's playlist, so another
     * list's playback does not change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if (("com.mivorio.dev278432.app416902" + ".broadcast.STATE_CHANGED").equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, since Enum.valueOf
                // throws for null or unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing takes the title from the service, shows the pause button, stops
                    // any blinking and resets the bar and time text to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing refreshes the now-playing state, which also restarts the position
                    // polling, and stops blinking.
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinker that flashes the position text.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change refreshes the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (("com.mivorio.dev278432.app416902" + ".broadcast.POSITION_CHANGED").equals(action)) {
                String trackPosStr;
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    trackPosStr = TimeFormatter.format(position);
                    setTimeText(trackPosStr);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    trackPosStr = TimeFormatter.format(position);
                    setTimeText(trackPosStr);
                }
            } else if (("com.mivorio.dev278432.app416902" + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTitleText(trackTitle);
            } else if (("com.mivorio.dev278432.app416902" + ".broadcast.TRACK_CHANGED").equals(action)) {
            } else if (("com.mivorio.dev278432.app416902" + ".broadcast.ERROR").equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives nothing; onReceive has no body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoTask() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void doClearInterface() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void refreshDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the fields from the stream metadata and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata data) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String description;
                    // Metadata counts as present only when it is not the StreamMetadata.empty()
                    // instance, compared by reference; with a song title the dialog title becomes
                    // the item title, a blank line and the song, for example "Station", blank
                    // line, "Tune".
                    if (data != null && data != StreamMetadata.empty()) {
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the online text; the listener, peak, maximum and
                        // bitrate lines follow, each on its own line.
                        String status = data.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        description = status + newLine
                                + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, data.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, data.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    // The stream lines go into their own section and artist, album and year are
                    // blanked, so onPrepareDialog hides those three.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tag info from the file fills title, album, artist and year; a null info falls back to the
     * item's title with empty tags, and the description always comes from the item.
     */
    private void showFileTrackInfo(AudioItem item, TrackInfo info) {
        removeDialog(3);
        if (info != null) {
            trackInfoTitle = info.title;
            trackInfoAlbum = info.album;
            trackInfoArtist = info.artist;
            trackInfoYear = info.year;
        } else {
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
        }
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * The shuffle mode currently in use.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode orderMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            orderMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (orderMode == null) {
            if (currentPlaylist != null) {
                orderMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            } else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    /**
     * The mode goes onto this screen's playlist and the service's playlist, which may be the same
     * object, and is stored with commit, a synchronous write; the toast shows only for a non-empty
     * description.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        Playlist old = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        if (audioService != null) {
            old = audioService.getPlaylist();
        }
        if (old != null) {
            old.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Pushed to the service and this playlist and stored under "REPEAT_MODE"; playlists that
     * arrive through PlaylistManagerReceiver still start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * A private preferences file shared under the AudioActivity name holds both modes; the list
     * position lives in this activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out and the uri appended for
     * remote items, or only the uri when there is no title, and wraps the result in the
     * listening-to text; for example title "Song", artist "A", album "B" and no year give "Song
     * (A, B)".
     */
    private String getTrackLabel(AudioItem orderItem) {
        String trackTitle = "";
        if (orderItem != null) {
            String baseTitle = orderItem.title;
            if (baseTitle != null && baseTitle.length() > 0) {
                trackTitle = baseTitle;
                String artist = orderItem.artist;
                String album = orderItem.album;
                String year = orderItem.year;
                boolean orderArtist = (artist != null && artist.length() > 0);
                boolean orderAlbum = (album != null && album.length() > 0);
                boolean orderYear = (year != null && year.length() > 0);
                if (orderArtist || orderAlbum || orderYear) {
                    trackTitle += " (";
                    if (orderArtist) {
                        trackTitle += artist;
                        if (orderAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (orderYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (orderAlbum) {
                        trackTitle += album;
                        if (orderYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (orderYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }

                if (orderItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += orderItem.uri;
                }
            } else {
                String orderId = orderItem.uri;
                if (orderId != null && orderId.length() > 0) {
                    trackTitle = orderItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Records the request and checks WRITE_EXTERNAL_STORAGE; without it, the request continues in
     * onRequestPermissionsResult with the type as request code, and with it the sound is set at
     * once and the pending values are cleared.
     */
    private void startSetSound(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain first, the user sees the reason before the
            // permission prompt, and the request code is taken from pendingType when OK is
            // pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String justification = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio83211.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(justification, okListener, cancelListener);
                // Returning here keeps the pending values for the permission result callback.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Types 1 to 3 map to the ringtone, notification and alarm sound; any other value does
        // nothing except clear the pending request.
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and phone
     * service for a ringtone; each failure shows its own toast, and success hands the item, folder
     * and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ?
                        currentPlaylist.getItem(position) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneServiceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneServiceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            ringtoneServiceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneServiceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Before Android M no separate permission exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device counts as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; if
     * no manager is returned, service is assumed.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * A null URL is never new, and neither is one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache and a non-empty path; the cache maps the stored name to a full path,
     * which is then checked with File.exists.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCache != null && path != null && path.length() > 0
                && new File(audioCache.getCachedPath(path)).exists();
    }

    /**
     * True as soon as the service holds a playlist that isSameAs this one, whatever its playback
     * state; for example a stopped service holding this list still counts.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && currentPlaylist != null
                && currentPlaylist.isSameAs(audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing saved file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced: the loaded list is pushed to the
                // service only if the service has no playlist or already held the old version of
                // this one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio83211_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;
                    // A loaded list always starts with repeat OFF and the stored shuffle mode,
                    // whatever it was saved with.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Sync comes first so the list shows the service's current track and state;
                    // setupRecycler then shows it, and savePlaylist writes it back to the file.
                    syncPlaylist(currentPlaylist);
                    setupRecycler();
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the playlist is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load but without the save step, since the expansion request already
                // asked for saving; the spinner stops even when no playlist arrived.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio83211_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);
                    setupRecycler();

                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here.
                String extra = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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

    /**
     * Scrolls to the stored first visible row, 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int positionIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionIndex == RecyclerView.NO_POSITION) {
                positionIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "radio_event" from the lowercased "Radio".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other click plays the
     * row and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play",
                "Radio" + "83211");
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter, so nothing plays without
     * an adapter or service; the service gets this playlist and a play intent for the row.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the title view makes the next updateNowPlaying take the title from the
            // service again.
            trackTitleView = null;
            // Without a binding, the play intent itself is used to bind, and the title and
            // controls update when the connection arrives; otherwise they update at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * If the service's playlist differs from currentPlaylist but isSameAs the loaded one, the
     * loaded list's current index is matched to the service's current track, keeping the old index
     * if it still points at that track and otherwise searching by item and then by uri.
     */
    private void syncPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Playlist is initialized before isEqualTo is called on the service's list.
                Playlist.ensureInitialized();
                if (!oldPlaylist.isEqualTo((Object) currentPlaylist)) {
                    if (!oldPlaylist.isSameAs(loaded)) {
                        // A service playlist that is a different list altogether is left alone,
                        // and the loaded list is not handed over.
                        return;
                    }
                    int position = oldPlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = loaded.indexOf(item);
                            if (position == -1) {
                                position = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that was not found, -1, is not set, so the loaded list keeps its
                    // own current index.
                    if (loaded.isValidIndex(position)) {
                        loaded.setCurrentIndex(position);
                    }
                }
                // The loaded list takes the service's playback state before it replaces the
                // service's playlist.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * The adapter is created once and afterwards only receives the new playlist; the list position
     * is then restored and any launch auto-play runs under the same idle rule as in
     * onServiceConnected.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(
                    this, this, this,
                    currentPlaylist,
                    R.layout.audio_list_row_radio83211));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();

        if (currentPlaylist == null || audioService == null) {
            return;
        }

        // For example, a stopped service with autoPlayTrack 2 plays row 2; autoPlayTrack is
        // cleared even when the service was busy and nothing started.
        if (autoPlayTrack >= 0) {
            boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playing)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playing)) {
                playTrack(0);
            }
        } else {
            // Nothing was pending, so autoPlayPending is left untouched.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * A textColor of -1 means the theme's primary color is used when a toolbar theme exists, and
     * accentColor keeps its old value when none exists; the accent then tints the play, pause and
     * stop icons with SRC_IN and colors the title and time text.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        secondaryColor = accentColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds a menu only for a valid row; each entry uses its action as group id and the row as
     * item id, matching onContextItemSelected, and a ringtone entry also needs phone service on
     * the device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to the generic menu title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
