/*
 * Runs one playlist screen of radio streams and audio tracks. It builds or loads the playlist,
 * shows it in a RecyclerView, and controls playback by sending intents to a bound AudioService,
 * while a bound AudioCacheService handles downloads. Loading, expanding and saving run in the
 * Radio188068_PlaylistManager service: the activity passes playlists through that class's static
 * current-playlist slot and learns the results from local broadcasts, which
 * PlaylistManagerReceiver handles, just as AudioServiceReceiver handles playback state. onStart
 * binds both services and registers the receivers, and onStop undoes all of it; the playlist and
 * the service can each arrive before the other, so many handlers check both for null. Context-menu
 * actions can set a track as ringtone, notification or alarm sound after a permission round trip
 * kept in permissionRequestCode and permissionRequestId, share a description, manage cached
 * downloads, or fetch track info through managed dialogs 3 and 2.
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

import com.mivorio.dev278432.app416902.AudioService.PlaybackState;
import com.mivorio.dev278432.app416902.CacheItem.CacheState;
import com.mivorio.dev278432.app416902.Playlist.AdvanceReason;
import com.mivorio.dev278432.app416902.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app416902.Playlist.PlaylistSource;
import com.mivorio.dev278432.app416902.Playlist.RepeatMode;
import com.mivorio.dev278432.app416902.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio188068 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    private static boolean initialRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved in
     * onSaveInstanceState and reapplied in onCreate, and the Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.getLabelId, and the share paths
     * use it to get the app name for the fallback text.
     */
    int themeIndex = -1;
    /**
     * permissionRequestCode and permissionRequestId hold one parked set-sound request, the menu
     * group (1 to 3) and the playlist position, across the permission dialogs and the system
     * settings screen. -1 means nothing is pending; the dialogs' negative and cancel paths and the
     * permission result reset both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestId = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick run of mode messages replaces the shown text
     * instead of queuing one toast after another.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is set only when onCreateOptionsMenu keeps that item, so it is
     * null before the menu exists, and showRefreshAction then has to defer through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the menu item existed; onCreateOptionsMenu replays it.
     * It is saved across recreation so a running expansion still shows progress after a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from an expandable source; onCreateOptionsMenu keeps the
     * refresh item only while it is set and otherwise removes it from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
     * whose connection has not arrived yet, so onStart does not bind a second time; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The bound playback service, taken from the binder's serviceRef. It is null before the first
     * connection and after onDestroy, so callers check it before use; intents built from its
     * action getters drive play, pause and stop.
     */
    private AudioService audioService;
    /**
     * These flags decide which context-menu entries are added and whether the selected entry is
     * acted on. Ringtone, notification and alarm start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Looked up lazily by the Stopped handler and cleared in onStop. While it is null, progress
     * updates only change the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Tells the next blinkTimer tick whether to show or hide the elapsed-time text; each tick
     * flips it.
     */
    private boolean textBlinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created without a Looper argument during construction, so it is bound to the main thread;
     * posted runnables such as the dialog changes in showTrackInfo run there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand, not
     * one built directly. It drives loading in onCreate, saving in onStop and reloading in
     * onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * -1 means none. refreshPlaylistView or onServiceConnected consumes it, whichever first has
     * both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests auto play of track 0 on a fresh start that did not come from a notification; it is
     * consumed at the same points as autoPlayTrack and gives way to it when both are set.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * The info layout inflated in onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is reset to 0 for new info and
     * restored from the saved state so the dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2, written by showTrackInfo and read by
     * onPrepareDialog(2). A null or empty value hides that section; a null or empty title shows a
     * fallback text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog(3) reads it to start the lookup, and showTrackInfo, progress-dialog cancel
     * and onDestroy clear it. It is saved as a Parcelable so it survives recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running background lookup. Cancelling the progress dialog and onDestroy both cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The first argument of the last onFailure callback. isNewHtml compares item uris with it to
     * skip a repeat lookup. It is volatile, so a write made on another thread is seen by later
     * reads, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True from the posted part of showTrackInfo until dialog 2 is closed with OK or cancelled.
     * onPrepareDialog(2) fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Lower-cases the literal and appends _event, which gives radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio188068_activity_title);
    }

    /**
     * Builds the long-press menu for one playlist row. Each entry's item id is the row position,
     * so onContextItemSelected reads the track index back from getItemId, while the group id picks
     * the action: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info. An
     * out-of-range position adds nothing. A null item still gets the sound and share entries under
     * a generic header but no track info entry, and the ringtone entry also needs telephony as
     * judged by isPhoneAvailable.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(itemPosition)) {
            AudioItem item = this.playlist.getItem(itemPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneAvailable()) {
                contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year
     * follow in parentheses, in that order and joined by commas; a remote item then gets a space
     * and its uri. For example, title Night Drive, artist Band and year 1999 with no album gives
     * Night Drive (Band, 1999). Without a title only the uri is used. The result is always passed
     * through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription = title + " (";
                    if (hasArtist) {
                        itemDescription = itemDescription + artist;
                        if (hasAlbum) {
                            itemDescription = itemDescription + ", " + album;
                        }

                        if (hasYear) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription = itemDescription + album;
                        if (hasYear) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription = itemDescription + year;
                    }

                    itemDescription = itemDescription + ")";
                } else {
                    itemDescription = title;
                }

                // Remote items get their address appended so a recipient of the shared text can
                // open the stream.
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription = itemDescription + " ";
                    }

                    itemDescription = itemDescription + item.uri;
                }
            } else {
                // An item without a title falls back to its uri alone; with no uri either, the
                // description stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{itemDescription});
    }

    /**
     * The storage step of setting a sound. soundType is the menu group (1 ringtone, 2
     * notification, 3 alarm) and doubles as the permission request code, so
     * onRequestPermissionsResult can tell the kinds apart; the track index waits in
     * permissionRequestId, because the result callback gets only the code back.
     */
    private void setRingtoneWithPermission(final int soundType, final int trackIndex) {
        this.permissionRequestCode = soundType;
        this.permissionRequestId = trackIndex;
        // A result other than PERMISSION_GRANTED means storage write access is not granted
        // yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first. Only the
            // positive button, which is -1, goes on to requestPermissions with the stored code;
            // the negative button (-2), any other value and cancel drop the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio188068.this.permissionRequestCode = -1;
                                Radio188068.this.permissionRequestId = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio188068.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio188068.this.permissionRequestCode);
                                break;
                            default:
                                Radio188068.this.permissionRequestCode = -1;
                                Radio188068.this.permissionRequestId = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio188068.this.permissionRequestCode = -1;
                        Radio188068.this.permissionRequestId = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown at once. The answer
                // arrives in onRequestPermissionsResult with soundType as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Permission is already held, so the request runs at once. Group 3 becomes sound type
            // 4 to match getSoundTypeName: an alarm request for row 5 ends as
            // setRingtoneOrSound(5, 4).
            switch (soundType) {
                case 1:
                    this.setRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneOrSound(trackIndex, 4);
            }

            // Cleared only on this synchronous path; the asynchronous paths above clear them in
            // their callbacks or after the result.
            this.permissionRequestCode = -1;
            this.permissionRequestId = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second one starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.action.LOAD", null, this, Radio188068_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio188068_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, which may be a
     * different object, then saves it under PLAYLIST_MODE so getPlaylistMode returns it from then
     * on. commit writes synchronously, so a read right after sees the new value. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        // The service's playlist is updated as well, because after onServiceConnected the two may
        // be separate objects and playback follows the service's copy.
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = this.getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a repeat mode the same way as setPlaylistMode, except that the service takes it
     * through setRepeatMode. It is saved under REPEAT_MODE, but the load and expand broadcasts
     * still reset a newly arrived playlist's repeat mode to OFF.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = this.getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True only when the service is bound and its playlist is the shown one according to
     * Playlist.isSameAs. Previous, next, the play and pause buttons and every AudioServiceReceiver
     * update depend on it, because the service may be playing a different playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it counts as
     * granted; from API 23 the system is asked each time.
     */
    private boolean canWriteSettings() {
        boolean bCanWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            bCanWrite = Settings.System.canWrite(this);
        } else {
            bCanWrite = true;
        }

        return bCanWrite;
    }

    /**
     * Parks the request, then on OK opens the system screen for this package's write-settings
     * permission with request code 50. onActivityResult checks the grant again on return and
     * resumes through setRingtoneWithPermission. The negative button or cancel drop the parked
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.permissionRequestCode = soundType;
        this.permissionRequestId = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio188068.this.permissionRequestCode = -1;
                        Radio188068.this.permissionRequestId = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        Radio188068.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio188068.this.permissionRequestCode = -1;
                        Radio188068.this.permissionRequestId = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio188068.this.permissionRequestCode = -1;
                Radio188068.this.permissionRequestId = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument (-1 positive,
     * -2 negative); back or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The last step after the permissions: it checks the item and hands it to SetRingtoneService
     * with the playlist folder and the sound type (1, 2 or 4). It refuses with a toast when
     * external storage is not mounted, when there is no playlist or no item at the index, when the
     * item is a live stream, or when a ringtone is requested on a device without telephony.
     */
    private void setRingtoneOrSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // getSoundTypeName throws for values other than 1, 2 and 4, so soundType must
                    // already be converted from the menu group here.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneAvailable() && soundType == 1) {
                        // The same telephony check as the ringtone menu entry. It repeats because
                        // a request parked before the settings screen reaches this point later.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The whole AudioItem is sent as an extra, so it must be Parcelable or
                        // Serializable; the folder lets the service find bundled files.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A row tap plays that row and logs a Play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            getEventPrefix();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio188068");
        }

    }

    /**
     * Dispatches the control bar by view id. Play, pause and stop send intents to the service
     * instead of calling it, and do nothing while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Hands the shown playlist to the service and sends a play intent for the
                // playlist's current index, so Play starts at the list cursor rather than at a
                // tapped row. Player type 3 is set both on the service and in the intent.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188068");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist it owns the cursor, so it is asked to
                // step back. Otherwise only the local cursor moves and the list redraws to mark
                // the new current row.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as previous; the local step is marked MANUAL so the playlist can tell
                // it from an automatic advance.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Reads the saved mode, so the toggle follows what was last persisted and not only
                // the shown playlist's field.
                if (this.getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else {
                RepeatMode repeatMode;
                if (viewId == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                    // repeat mode counts as OFF, so the first tap turns on single-track repeat and
                    // shows its toast.
                    repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means no telephony.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED; read-only or missing storage fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return "mounted".equals(externalStorageState);
    }

    /**
     * Maps the sound types used by setRingtoneOrSound (1, 2 and 4) to display names. The menu
     * group 3 for alarm is not accepted here and throws, so callers must convert it first.
     */
    private String getSoundTypeName(int soundType) {
        int typeNameId;
        switch (soundType) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return this.getString(typeNameId);
    }

    /**
     * Looks the view up on first use and caches it; a missing view makes the call do nothing.
     * Unlike trackTitleView, this cache is not cleared in onStop.
     */
    private void setTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * Moves the local cursor, then starts playback only when the adapter has an item at that index
     * and the service is bound. Auto play is switched off on the service before the play intent is
     * sent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing
            // text again instead of keeping the old title.
            this.trackTitleView = null;
            // After a disconnect audioService still holds the old reference but serviceBound is
            // false, so the same play intent is used to bind again; updatePlaybackUi then runs
            // from onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * The file is named after AudioActivity, so every screen that opens that name shares the saved
     * shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Order of precedence: saved preference, then the shown playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        SharedPreferences sp = this.getAudioPreferences();
        String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a stored string that is not a ShuffleMode
        // name.
        ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState can keep
     * it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays: files, titles, descriptions
     * and types. The expanded playlist comes back through the manager's static slot with a
     * PLAYLIST_EXPANDED broadcast, and the refresh progress stays visible until that broadcast or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio188068_PlaylistManager.class);
        PlaylistExpander plb = new PlaylistExpander(this);
        plb.path = "Radio188068/radio_playlist_52";
        plb.source = PlaylistSource.AUTOMATIC;
        plb.shuffleMode = this.getPlaylistMode();
        plb.repeatMode = RepeatMode.OFF;
        plb.ownerClassName = this.getClass().getName();
        // The empty playlist with path, source, modes and owner class goes into the static slot
        // before the service starts; the intent itself carries only resource ids and the file
        // name.
        Radio188068_PlaylistManager.setCurrentPlaylist(plb.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188068_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188068_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188068_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188068_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio188068_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows progress now, or through startProgressWhenReady once the menu is built.
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it later, then restores
     * the saved scroll position. Pending auto play is consumed here when the service bound before
     * the playlist arrived; onServiceConnected handles the opposite order.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, R.layout.audio_list_row_radio188068));
            } else {
                PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // Unlike onServiceConnected, this path plays only when the service is active, or
                // paused on a different playlist, because && binds tighter than ||. For example,
                // if isActive() is false and the service is paused on this same playlist, nothing
                // plays, but the request is still cleared.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isActive() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    // Same rule as above, but for the plain auto-play request, which always starts
                    // at track 0.
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isActive() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Puts the shown playlist in the manager's static slot, then starts a SAVE into the JSON file
     * that loadPlaylist reads. The slot must be filled first because the intent carries only the
     * file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.action.SAVE", null, this, Radio188068_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio188068_playlist.json");
        Radio188068_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Uses the activity's own getPreferences file, which is separate from the audio preferences,
     * under the key listIndex; it scrolls to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row so restoreScrollPosition can bring the list back, together
     * with the playlist's playback state name and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (RecyclerView.NO_POSITION) means no row is fully visible, as with an empty list
            // or one row taller than the screen; 0 is stored instead, so restoring scrolls to the
            // top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        String name = this.playlist.playbackState.name();
                        editor.putString("playerState", name);
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Shows refresh progress by expanding the action view of the refresh item. Before
     * onCreateOptionsMenu has run there is no item, so startProgressWhenReady asks that method to
     * do it later.
     */
    private void showRefreshAction() {
        boolean needProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needProgress = false;
        }

        this.startProgressWhenReady = needProgress;
    }

    /**
     * Collapses the refresh action and cancels any deferred request, so a later menu build does
     * not bring the progress back.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the control bar from the service, but only when it plays this playlist. The title
     * is fetched only while trackTitleView is null, which playTrack and onStop reset so the next
     * call reads the text again. A position of -1 shows 0:00.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                // While playing, progressUpdater is posted once after one second and then reposts
                // itself; it stops by itself once the service no longer reports playing.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void prepareTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void updateTrackInfoText() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void refreshTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The final step of a lookup. It clears the task and the item at once, then on the handler's
     * main thread removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
     * Posting keeps dialog work on the main thread even when a task callback calls this method.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio188068.this.removeDialog(3);
                    Radio188068.this.trackInfoTitle = "";
                    Radio188068.this.trackInfoShoutcast = "";
                    // With real metadata the song title follows the item title after a blank line:
                    // item Station A with song Tune B gives Station A, an empty line, then Tune B.
                    // A non-zero status picks the online label.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String format = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Radio188068.this.trackInfoTitle = item.title + format + format + metadata.getSongTitle();
                        } else {
                            Radio188068.this.trackInfoTitle = item.title;
                        }

                        int status = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusStr = Radio188068.this.getString(status);
                        String currentListenersStr = Radio188068.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners});
                        String peakListenersStr = Radio188068.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners});
                        String maxListenersStr = Radio188068.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners});
                        String bitrateStr = Radio188068.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                        // The five statistics lines are joined with the platform line separator
                        // into trackInfoShoutcast, which dialog 2 shows as its own section.
                        Radio188068.this.trackInfoShoutcast = statusStr + format + currentListenersStr + format + peakListenersStr + format + maxListenersStr + format + bitrateStr;
                    } else {
                        Radio188068.this.trackInfoTitle = item.title;
                    }

                    // Artist, album and year are always blanked here, so dialog 2 hides those
                    // sections for every track shown through this method; only the item's
                    // description fills the lower part.
                    Radio188068.this.trackInfoArtist = "";
                    Radio188068.this.trackInfoAlbum = "";
                    Radio188068.this.trackInfoYear = "";
                    Radio188068.this.trackInfoDescription = item.description;
                    Radio188068.this.trackInfoScrollY = 0;
                    Radio188068.this.showingTrackInfo = true;
                    Radio188068.this.showDialog(2);
                    Radio188068.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * False for null or for the value stored by the last onFailure, so a live stream whose uri
     * equals lastBadHtml is not queried again and gets empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Needs the cache service bound and a non-empty name; getCachedPath maps the name to a full
     * path before the file system is checked. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Managed dialogs: id 2 is the info view, inflated once and kept in trackInfoView for
     * onPrepareDialog; id 3 is the indeterminate progress shown while a lookup runs. OK and cancel
     * on dialog 2 both clear showingTrackInfo, so a closed dialog is not saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio188068.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio188068.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Backing out of the progress dialog cancels a running task with interruption and
                // forgets the item. removeDialog drops the cached instance, so the next
                // showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio188068.this.trackInfoTask != null) {
                            Radio188068.this.trackInfoTask.cancel(true);
                            Radio188068.this.trackInfoTask = null;
                            Radio188068.this.gettingTrackInfoItem = null;
                            Radio188068.this.removeDialog(3);
                        }

                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * cached view; for id 3 it starts the lookup for gettingTrackInfoItem, so showing dialog 3 is
     * what starts the background task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                View trackInfoHeading;
                View trackInfoLine;
                // Each optional section (artist, album, year, Shoutcast, description) shows its
                // heading, divider and text together when the value is non-empty. When it is
                // empty, all three get GONE, so no space is left for them.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText;
                        // A null or empty title falls back to the track_has_no_title string; the
                        // title row itself is never hidden.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText = this.trackInfoTitle;
                        } else {
                            titleText = this.getString(R.string.track_has_no_title);
                        }

                        textView.setText(titleText);
                    }

                    trackInfoHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoLine = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier could not reach the saved offset. trackInfoScrollY is 0 for
                            // new info and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio188068.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            case 3:
                // With no pending item there is nothing to wait for, so the progress dialog is
                // removed; the removal is posted so it runs after the current show completes.
                if (this.gettingTrackInfoItem != null) {
                    AudioItem item = this.gettingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals the last failure value skips the network
                        // query and shows the dialog with empty metadata right away.
                        if (this.isNewHtml(item.uri)) {
                            this.gettingTrackInfoItem = item;
                            final AudioItem finalItem = item;
                            // onMetadata goes straight to showTrackInfo, which posts its own UI
                            // work. onFailure records its first argument in lastBadHtml, then
                            // posts removal of the progress and an info dialog with empty
                            // metadata, so the user still sees the title and the description.
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onMetadata(StreamMetadata streamMetadata) {
                                    Radio188068.this.showTrackInfo(finalItem, streamMetadata);
                                }

                                @Override
                                public void onFailure(String html, int code) {
                                    Radio188068.this.lastBadHtml = html;
                                    if (Radio188068.this.handler != null) {
                                        Radio188068.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Radio188068.this.removeDialog(3);
                                                Radio188068.this.showTrackInfo(finalItem, StreamMetadata.empty());
                                            }
                                        });
                                    }

                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Non-live items use the same callbacks; only the task type and its input
                        // differ between bundled assets and remote files.
                        this.gettingTrackInfoItem = item;
                        final AudioItem finalItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata streamMetadata) {
                                Radio188068.this.showTrackInfo(finalItem, streamMetadata);
                            }

                            @Override
                            public void onFailure(String html, int code) {
                                Radio188068.this.lastBadHtml = html;
                                if (Radio188068.this.handler != null) {
                                    Radio188068.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio188068.this.removeDialog(3);
                                            Radio188068.this.showTrackInfo(finalItem, StreamMetadata.empty());
                                        }
                                    });
                                }

                            }
                        };
                        // Bundled tracks are read through an AssetFileDescriptor. The path is the
                        // playlist folder, a slash and the item uri when a folder is set,
                        // otherwise the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetInfoTask;

                            try {
                                String fileName = item.uri;
                                String audioFolder = this.playlist != null ? this.playlist.folder : null;
                                String assetPath;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + fileName;
                                } else {
                                    assetPath = fileName;
                                }

                                // openFd throws for a missing asset or a compressed one, and the
                                // catch below then shows the dialog with empty metadata instead.
                                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio188068.this.removeDialog(3);
                                            Radio188068.this.showTrackInfo(finalItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item is treated as remote and looked up by its
                            // uri.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio188068.this.removeDialog(3);
                        }
                    });
                }
        }

    }

    /**
     * callSuper true means the item was handled here, and the short-circuit in the return then
     * skips super. Items that end with false are passed on to super, including the shuffle items,
     * which are applied here first. A repeat item with no playlist also goes to super without
     * changing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = true;
        int itemId = item.getItemId();
        RepeatMode repeatMode;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, then rebuilds the playlist from resources; the list
            // updates when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188068");
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    callSuper = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    callSuper = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    callSuper = false;
                }
                break;
            // Prefers the service's now-playing text unless it is the no_track placeholder, and
            // adds the uri for a remote current item. Without a service track it describes the
            // playlist's current item, and as a last resort names the app.
            case R.id.share:
                String songTitle = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        songTitle = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (songTitle.length() > 0) {
                            songTitle = songTitle + " ";
                        }

                        songTitle = songTitle + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    songTitle = this.describeItem(this.playlist.getCurrentItem());
                }

                // For example, with nothing playing and no current index, the text becomes
                // listening_to filled with the app name for themeIndex.
                if (songTitle.length() == 0) {
                    songTitle = this.getString(R.string.listening_to, new Object[]{AppLabels.getAppName(this, this.themeIndex)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", songTitle);
                this.startActivity(shareIntent);
                break;
            // Shuffle changes here show no toast, unlike the shuffle indicator in onClick, which
            // passes a message.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                callSuper = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
                callSuper = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                callSuper = false;
        }

        return callSuper || super.onOptionsItemSelected(item);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when bPlaying is true and the
     * service plays this playlist; otherwise play appears, so another playlist playing elsewhere
     * still leaves play available here.
     */
    private void updatePlayPauseButtons(boolean bPlaying) {
        boolean bSamePlaylist = bPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (bSamePlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (bSamePlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Reads the player type, binds both services, registers the receivers once each, and refreshes
     * the controls. broadcastManager is set in onCreate, which runs before this.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 3 is used only to bind; flag 1 is
        // Context.BIND_AUTO_CREATE, so the service is created if needed. bindRequested stops a
        // second bind before the connection arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        // Each receiver is created and registered only when none exists; onStop unregisters it and
        // sets the field back to null, so every onStart and onStop pair stays balanced.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs now in case the service is already connected; otherwise onServiceConnected calls it
        // when the binding completes.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache task, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is neither saving nor expanding, so this
        // save does not overlap one in progress.
        if (this.playlistExpandable && !Radio188068_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags are reset together so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle, updatePlaybackUi and the Stopped
        // handler look them up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * On connection it stores the service, refreshes the controls, and reconciles the two
     * playlists. If the service already holds a non-empty playlist that isSameAs the shown one,
     * the shown playlist is replaced by the service's object so both share one cursor. If the
     * service has none or an empty one, it gets the shown playlist. A different non-empty playlist
     * is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio188068.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio188068.this.serviceBound = true;
            Radio188068.this.updatePlaybackUi();
            // A service paused on this playlist stops the blinking that the Playing and Stopped
            // states start.
            if (Radio188068.this.audioService != null && Radio188068.this.isPlayingPlaylist() && Radio188068.this.audioService.getState() == PlaybackState.Paused && Radio188068.this.blinkTimer != null) {
                Radio188068.this.blinkTimer.stop();
            }

            if (Radio188068.this.playlist != null && Radio188068.this.audioService != null) {
                Playlist filePlaylist = Radio188068.this.audioService.getPlaylist();
                if (filePlaylist != null && filePlaylist.size() != 0) {
                    if (Radio188068.this.playlist.isSameAs(filePlaylist)) {
                        Radio188068.this.playlist = filePlaylist;
                        Radio188068.this.audioService.playerType = 3;
                        Radio188068.this.audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) Radio188068.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(filePlaylist);
                        }
                    }
                } else {
                    Radio188068.this.audioService.setPlaylist(Radio188068.this.playlist);
                    Radio188068.this.audioService.playerType = 3;
                    Radio188068.this.audioService.setAutoPlay(false);
                }

                // Here auto play starts without the active or paused checks of
                // refreshPlaylistView, because this path runs only after the playlist was already
                // loaded.
                if (Radio188068.this.autoPlayTrack >= 0) {
                    Radio188068.this.playTrack(Radio188068.this.autoPlayTrack);
                    Radio188068.this.autoPlayTrack = -1;
                    Radio188068.this.autoPlayPending = false;
                } else if (Radio188068.this.autoPlayPending) {
                    Radio188068.this.playTrack(0);
                    Radio188068.this.autoPlayPending = false;
                }
            }

        }

        // Only the flag is cleared; audioService keeps its reference, and playTrack binds again
        // when it sees serviceBound false.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio188068.this.serviceBound = false;
        }
    };
    /**
     * Toggles the elapsed-time text between visible and INVISIBLE. INVISIBLE keeps its layout
     * space, so the controls do not shift while blinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio188068.this.timeCurrentView != null) {
                if (Radio188068.this.textBlinkVisible) {
                    Radio188068.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio188068.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Flipped after each tick, so consecutive ticks alternate between showing and
                // hiding the text.
                Radio188068.this.textBlinkVisible = !Radio188068.this.textBlinkVisible;
            }

        }
    });
    /**
     * Once-a-second position refresh started by updatePlaybackUi. It reposts itself only while the
     * service reports playing, so it ends on its own after pause or stop. It posts on the seek bar
     * when that view exists and on the time text otherwise; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio188068.this.audioService != null) {
                int position;
                if (Radio188068.this.seekBar != null) {
                    position = Radio188068.this.audioService.getPosition();
                    if (position != -1) {
                        Radio188068.this.seekBar.setProgress(position);
                        Radio188068.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio188068.this.seekBar.setProgress(position);
                        Radio188068.this.setTimeText("0:00");
                    }

                    if (Radio188068.this.audioService.isPlaying()) {
                        Radio188068.this.seekBar.postDelayed(Radio188068.this.progressUpdater, 1000L);
                    }
                } else {
                    position = Radio188068.this.audioService.getPosition();
                    if (position != -1) {
                        Radio188068.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio188068.this.setTimeText("0:00");
                    }

                    if (Radio188068.this.audioService.isPlaying()) {
                        Radio188068.this.timeCurrentView.postDelayed(Radio188068.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };
    /**
     * Stores the cache service and marks it bound. switchFile selects audio_cache.dat before
     * mergeAndDelete is called with this screen's own cache file name, and the two calls keep that
     * order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio188068.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio188068.this.cacheBound = true;
            Radio188068.this.audioCacheService.switchFile("audio_cache.dat");
            Radio188068.this.audioCacheService.mergeAndDelete("Radio188068_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio188068.this.cacheBound = false;
            // The pending listener is dropped together with the binding so it is not used against
            // a lost service.
            Radio188068.this.pendingServiceBinder = null;
        }
    };
    /**
     * Background reconciliation of cache states; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheTask;
    private CacheListener pendingServiceBinder;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * -1 means no explicit color: the text color then comes from the toolbar theme's primary
     * color, and stays as it was when the theme attribute is missing. The accent is the theme's
     * secondary color, with the text color as its fallback.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                this.toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            this.toolbarTextColor = color;
        }

        this.toolbarAccentColor = this.toolbarTextColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.toolbarTextColor);
        }

        // Only the text color is applied, to play, pause, stop and the two text views. SRC_IN
        // tints the icons so their shapes stay and only their color changes.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 leaves the controls background as it is; the text color is always
     * applied, with -1 again meaning the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls, the list and the saved track-info state, then decides how the playlist
     * is obtained: loaded from the JSON file when expandable, built directly from resources when
     * not, or left to the playlist manager when it is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio188068_activity_title);
        // The controls bar is a stub filled with radio_controls. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id from its layout; the buttons can only be found after
        // this inflation.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View itemView = musicControls.inflate();
            if (itemView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Fixed size means row changes do not resize the RecyclerView itself, which saves layout
        // passes; the layout manager is kept for saving and restoring the scroll position.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppLabels.getLabelId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoActive = false;
        // The keys must match onSaveInstanceState exactly, LastBad7Html included. A saved pending
        // item also counts as active track info, which affects the maximum age passed to
        // loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                trackInfoActive = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto play comes from the intent only on a fresh start; after recreation the extra is
            // ignored, so a rotation does not restart the track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification does not auto play, because the user returns to whatever is
        // already playing.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, the resources decide: an expandable playlist is loaded from
        // file and shows the refresh action, otherwise it is built in memory and shown at once.
        if (!Radio188068_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio188068_track_types, R.array.Radio188068_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day. While track info is shown or being fetched, a maximum
                // age of 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the saved shuffle mode and repeat OFF, so no manager round trip is needed.
                PlaylistExpander plb = new PlaylistExpander(this);
                plb.path = "Radio188068/radio_playlist_52";
                PlaylistExpander resourceBuilder = plb.addTracks(this, R.array.Radio188068_track_files, R.array.Radio188068_track_titles, R.array.Radio188068_track_descriptions, R.array.Radio188068_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start expandability is recomputed for the menu;
            // after recreation the saved values stand. Progress is shown only while expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio188068_track_types, R.array.Radio188068_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio188068_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Applies the theme-derived control colors now; onToolbarSwatchReady may replace them
        // later.
        applyToolbarColor(-1);
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then reused with
     * setText.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Inflates the menu, shows share as an action with its icon or removes it, and keeps or
     * removes the refresh item according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item here is what lets showRefreshAction work; a deferred progress request
        // is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the context-menu entries. The item id is the playlist position and the group id is
     * the action. An item id of -1 and unknown groups go to super; every handled group returns
     * true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        boolean trackPlayEvent = false;
        switch (item.getGroupId()) {
            // Sound groups check write-settings first. Without it the user is sent to the settings
            // screen, and the storage step follows from onActivityResult.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the description of the long-pressed row, not the current track, as a
            // plain-text SEND intent; failures show a toast and start nothing.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    int errorMessage;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareMessage = this.describeItem(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = this.getString(R.string.listening_to, new Object[]{AppLabels.getAppName(this, this.themeIndex)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // This only records the item and shows the progress dialog; onPrepareDialog(3) starts
            // the actual lookup.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.gettingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download then play: a PendingIntent for the service's PLAY action, holding the track
            // index, playlist id and manager prefix, is handed to the cache so playback can start
            // once the file is cached. Live streams and items that cannot be downloaded are
            // skipped.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in their extras are matched as the same
                        // one, so request codes are what keep this one and the load intent apart.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio188068_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        }

                        // A second PendingIntent that reloads the playlist file travels with the
                        // play intent.
                        Intent loadIntent = Radio188068_PlaylistManager.buildLoadIntent(this, "Radio188068_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with the same uri and autoplay data starts the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; there is no intent fallback here.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row with playTrack and count as a play event.
            case 14:
            case 15:
                this.playTrack(itemId);
                trackPlayEvent = true;
                break;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist; any other row is ignored.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets the saved progress of a row to 0. For the current row of this playlist the
            // service position is reset too. The list redraws only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent when it is not
            // bound.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Analytics are logged once here for the play-type groups, after the switch.
        if (trackPlayEvent) {
            getEventPrefix();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio188068");
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups 1 to 3 from setRingtoneWithPermission, and group 3 becomes
     * sound type 4. An empty grantResults, as when the request is interrupted, counts as denied.
     * The parked request is cleared whatever the outcome, also for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionRequestId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionRequestId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionRequestId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionRequestId = -1;
    }

    /**
     * Code 50 is the write-settings screen. resultCode is not used; the grant is checked directly.
     * If it was granted and a request is parked, the flow goes on to the storage permission step,
     * otherwise the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestId != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionRequestId);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, follows the manager's last status: after an expansion the list is
     * expanded again, after a save it is reloaded with a one-day maximum age, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio188068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                this.loadPlaylist(maxAge);
            }
        }

    }

    /**
     * Saves the scroll position and playlist state on every pause, so the list comes back to the
     * same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retained = false;
    }

    /**
     * The keys match those read in onCreate. The scroll offset is read from the live view only
     * while dialog 2 is showing; otherwise the key is left out and onCreate's default 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup so its callbacks do not fire on a destroyed activity, then drops
     * the pending item and the service reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The content ad is loaded again into the same layout whenever the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the playlist against the cache in the background and returns whether any cache entry
     * changed; onPostExecute then redraws the list. The activity field must be set before execute,
     * since doInBackground reads everything through it. Work stops early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio188068 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // storageReady and downloadAllowed are read once per run, so every item in one
                // pass is judged against the same values.
                boolean storageReady = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // Without this playlist in the service, currentItem is AudioItem.empty(), so
                    // no row counts as current and any PLAYING or STREAMING entry is set to
                    // STOPPED.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A complete entry whose file is gone, or checked while
                                // storageReady is false, loses its complete flag. A DOWNLOADED
                                // entry that is not yet complete becomes complete when its file
                                // exists and drops back to NONE when it does not.
                                if (cacheItem.complete) {
                                    if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // Only the service's current item may stay PLAYING or
                                    // STREAMING; any other entry in those states is set to
                                    // STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. These writes always
                            // count as a change, so the list redraws on every run while something
                            // plays.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file checks run. continue skips entries that are
                    // consistent, so changed becomes true only after an actual write.
                    int itemCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;
        }

        /**
         * The list redraws only when the run wrote something and was not cancelled; the result is
         * the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Turns the playlist manager's broadcasts into UI state: a loaded or expanded playlist
     * replaces the shown one, a failed load starts an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is left alone when it is unbound or already holds a different
                // non-null playlist. For example, with the service playing another playlist,
                // updateService becomes false and only the shown list changes.
                if (Radio188068.this.audioService == null || Radio188068.this.audioService.getPlaylist() != null && !Radio188068.this.audioService.getPlaylist().isSameAs(Radio188068.this.playlist)) {
                    updateService = false;
                }

                // Repeat is reset to OFF and shuffle comes from preferences, so the saved file's
                // modes are not used.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio188068.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio188068_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio188068.this.playlist = loadedPlaylist;
                    Radio188068.this.playlist.repeatMode = repeatMode;
                    Radio188068.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's cursor and playback state into the new playlist before
                    // the list redraws, so the current row stays marked.
                    this.syncPlaylistState(Radio188068.this.playlist);
                    Radio188068.this.refreshPlaylistView();
                    // The loaded playlist is written back at once through savePlaylistFile.
                    Radio188068.this.savePlaylistFile();
                    if (updateService) {
                        Radio188068.this.audioService.setPlaylist(Radio188068.this.playlist);
                        Radio188068.this.audioService.playerType = 3;
                    }

                    Radio188068.this.updatePlaybackUi();
                    if (Radio188068.this.audioService != null && Radio188068.this.isPlayingPlaylist() && Radio188068.this.audioService.getState() == PlaybackState.Paused && Radio188068.this.blinkTimer != null) {
                        Radio188068.this.blinkTimer.stop();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources; its result
                // comes back as PLAYLIST_EXPANDED.
                Radio188068.this.expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rules as for a loaded playlist, but without saving, and the refresh
                // progress is hidden even when no playlist came back.
                if (Radio188068.this.audioService == null || Radio188068.this.audioService.getPlaylist() != null && !Radio188068.this.audioService.getPlaylist().isSameAs(Radio188068.this.playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio188068.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio188068_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio188068.this.playlist = expandedPlaylist;
                    Radio188068.this.playlist.repeatMode = repeatMode;
                    Radio188068.this.playlist.shuffleMode = shuffleMode;
                    this.syncPlaylistState(Radio188068.this.playlist);
                    Radio188068.this.refreshPlaylistView();
                    if (updateService) {
                        Radio188068.this.audioService.setPlaylist(Radio188068.this.playlist);
                        Radio188068.this.audioService.playerType = 3;
                    }
                }

                Radio188068.this.hideRefreshAction();
            } else if (!"com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name, since valueOf throws on
                // anything else; only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio188068.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Makes a newly arrived playlist match what the service is doing, then hands it to the
         * service. When the service's playlist differs in content but isSameAs the new one, the
         * current index is carried over, and the service's playback state is copied in either
         * case.
         */
        private void syncPlaylistState(Playlist playlist) {
            if (Radio188068.this.audioService != null && playlist != null) {
                Playlist servicePlaylist = Radio188068.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureInitialized();
                    if (!servicePlaylist.isEqualTo((Object) Radio188068.this.playlist)) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }

                        // The service's index is kept when its item equals the item actually
                        // playing. Otherwise the playing item is searched in the new playlist,
                        // first as an item and then by uri. For example, with the service at index
                        // -1 but playing X, and X at index 5 in the new list, the new cursor
                        // becomes 5.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), Radio188068.this.audioService.getCurrentItem())) {
                            AudioItem currentItem = Radio188068.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        // An index not found, -1, leaves the new playlist's cursor unchanged.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }

                    playlist.playbackState = Radio188068.this.audioService.getState();
                }

                // This hand-over happens whenever the service is bound, whether or not the service
                // had a playlist before.
                Radio188068.this.audioService.setPlaylist(playlist);
                Radio188068.this.audioService.playerType = 3;
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Mirrors the service's broadcasts into the control bar and the list, but only while the
     * service plays this playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio188068.this.isPlayingPlaylist()) {
                String trackTitle;
                if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                    trackTitle = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws on null or on
                    // any other value.
                    PlaybackState state = PlaybackState.valueOf(trackTitle);
                    switch (state) {
                        // Preparing is shown like playing: title from the service, pause button,
                        // blinking time text, and progress reset to 0:00.
                        case Preparing:
                            if (Radio188068.this.audioService != null) {
                                Radio188068.this.setTrackTitle(Radio188068.this.audioService.getNowPlayingText());
                            }

                            Radio188068.this.updatePlayPauseButtons(true);
                            if (Radio188068.this.blinkTimer != null && Radio188068.this.timeCurrentView != null) {
                                Radio188068.this.blinkTimer.start();
                                Radio188068.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (Radio188068.this.seekBar != null) {
                                Radio188068.this.seekBar.setProgress(0);
                            }

                            Radio188068.this.setTimeText("0:00");
                            break;
                        // Stopped resets the progress, shows play and blinks 0:00. The title is
                        // blanked unless it already reads no_track.
                        case Stopped:
                            if (Radio188068.this.seekBar == null) {
                                Radio188068.this.seekBar = (SeekBar) Radio188068.this.findViewById(R.id.seekbar);
                            }

                            if (Radio188068.this.seekBar != null) {
                                Radio188068.this.seekBar.setProgress(0);
                            }

                            Radio188068.this.setTimeText("0:00");
                            Radio188068.this.updatePlayPauseButtons(false);
                            if (Radio188068.this.blinkTimer != null && Radio188068.this.timeCurrentView != null) {
                                Radio188068.this.blinkTimer.start();
                                Radio188068.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (Radio188068.this.statusText != null && !Radio188068.this.statusText.equals(Radio188068.this.getString(R.string.no_track))) {
                                Radio188068.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole bar, which also starts the once-a-second
                        // progress updates, and keeps the time text blinking.
                        case Playing:
                            Radio188068.this.updatePlaybackUi();
                            Radio188068.this.updatePlayPauseButtons(true);
                            if (Radio188068.this.blinkTimer != null && Radio188068.this.timeCurrentView != null) {
                                Radio188068.this.blinkTimer.start();
                                Radio188068.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and stops the blinking.
                        case Paused:
                            Radio188068.this.updatePlayPauseButtons(false);
                            if (Radio188068.this.blinkTimer != null) {
                                Radio188068.this.blinkTimer.stop();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list, because rows show the state of the
                    // current track.
                    RecyclerView.Adapter adapter = Radio188068.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int seekPosition;
                    // The seek position from the extra goes to the seek bar when it exists and to
                    // the time text in any case; a missing extra counts as 0.
                    if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Radio188068.this.seekBar != null) {
                            seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                            Radio188068.this.seekBar.setProgress(seekPosition);
                            Radio188068.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                            Radio188068.this.setTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty text becomes no_track. A non-empty text while stopped becomes
                        // empty unless the title already reads no_track, matching how the Stopped
                        // handler blanks the title.
                        trackTitle = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                        if (trackTitle != null && trackTitle.length() != 0) {
                            if (Radio188068.this.audioService != null && Radio188068.this.audioService.getState() == PlaybackState.Stopped && Radio188068.this.statusText != null && !Radio188068.this.statusText.equals(Radio188068.this.getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        } else {
                            trackTitle = Radio188068.this.getString(R.string.no_track);
                        }

                        Radio188068.this.setTrackTitle(trackTitle);
                    } else if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)
                            && "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title line; a missing message leaves the
                        // title as it was.
                        trackTitle = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                        if (trackTitle != null) {
                            Radio188068.this.setTrackTitle(trackTitle);
                        }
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
}
