/*
 * Drives one radio playlist screen: it loads or builds the playlist through the playlist manager
 * service, shows it in a RecyclerView, and mirrors the bound AudioService in the controls bar. The
 * player, cache and playlist-manager services report back through local broadcasts that are
 * registered in onStart and removed in onStop. The two bound services arrive through their own
 * ServiceConnections. The playlist and audioService fields are shared by almost every method, and
 * most player updates act only when isPlaylistPlaying says the service holds this playlist.
 * Setting a sound runs a chain of write-settings and storage permission steps before
 * SetRingtoneService gets the track. Track info runs a progress dialog, a background lookup and
 * then an info dialog.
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
 * Activity for one radio playlist. It binds to AudioService and AudioCacheService, takes player
 * and playlist updates as local broadcasts, and offers a per-track context menu for playing,
 * downloading, sharing, track info and setting sounds.
 */
public class Shoutcastradio_1584003493_4726e47b75 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener
{
    /**
     * Yields "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 until onCreate resolves the app label index.
     */
    int appLabelIndex = -1;
    /**
     * The list on screen. It is replaced by a loaded, expanded or directly built playlist, and in
     * onServiceConnected by the service's own instance when isSameAs holds. Code that keeps an
     * older reference can fall out of step with the adapter and the service.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe an expandable playlist. It decides between the
     * manager's load or expand path and the direct build in onCreate, and whether onRestart and
     * onStop talk to the manager. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefreshAction;
    /**
     * Set by startProgress when the refresh item does not exist yet, so onCreateOptionsMenu can
     * start the spinner later. stopProgress clears it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should show filled fields. showTrackInfo sets it, the dialog's OK
     * button and cancel clear it, and onCreate restores it.
     */
    boolean trackInfoReady;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState saves it,
     * onPrepareDialog reapplies it after layout, and it is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    String infoItemTitle;
    /** The title tag of a file track; shown in place of infoItemTitle when it has one. */
    String infoTitle;
    /**
     * Album, artist, year, infoExtra and infoDescription are filled by fillTrackInfo. Each empty
     * or null one hides its section, heading and divider in dialog 2.
     */
    String infoAlbum;
    String infoArtist;
    String trackInfoYear;
    String infoExtra;
    String infoDescription;
    /**
     * Item whose info is being looked up. It is set before showDialog(3) and cleared when the
     * lookup ends, fails or is cancelled. It is saved as GettingTrackInfo so a lookup can start
     * again after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Static, so all instances share it; isParentReachable asks it about this activity with
     * "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Track URL compared in differsFromLastBad; volatile so a write on another thread is seen
     * here.
     */
    volatile String streamErrorMessage;
    /**
     * The running lookup, kept so cancelling dialog 3 and onDestroy can cancel it; null while
     * idle.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Default autoplay of track 0 on a fresh launch. onServiceConnected or refreshAdapter consumes
     * it once.
     */
    private boolean shouldAutoPlay;
    /**
     * -1 means there is no explicit track to autoplay.
     */
    private int autoPlayTrack = -1;
    /**
     * onStop cancels a pass in progress and clears this field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Guards bindService in onStart and unbindService in onStop for the cache connection.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. While it is null, the context-menu download and delete
     * actions fall back to service intents.
     */
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean showShareOption = true;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the playlist position and the group id selects the action,
        // matching the groups added in onCreateItemContextMenu. An id of -1 means no track and is
        // left to the superclass.
        int idx = item.getItemId();
        if(idx != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 double as the sound type code. setSoundWithPermission reuses that
                // code as the runtime-permission request code, and onRequestPermissionsResult maps
                // 1, 2 and 3 back to ringtone, notification and alarm, so these numbers must stay
                // in step in all three places.
                case 1:
                    if (canSetRingtone) {
                        // The write-settings check comes first, and setSoundWithPermission then
                        // checks storage, so setSound runs only after both are granted. Without
                        // write-settings, the request is parked in pendingPermissionType and
                        // pendingTrackIndex until onActivityResult sees code 50.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, idx);
                        } else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, idx);
                        } else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, idx);
                        } else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from getListeningText. If it ends up empty, the app
                    // label from AppLabels fills the listening_to format instead.
                    if(canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(idx);
                            if (item2 != null) {
                                String s = getListeningText(item2);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppLabels.getLabel(this,
                                            appLabelIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        // Only a built intent is started; the other branches have already shown
                        // their error toast.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(idx);
                        if (track != null) {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to decide which lookup to start. With no
                            // item it only dismisses the progress dialog.
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(idx);
                        // Only downloadable tracks that are not live streams are cached.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A fresh request code is used for each call because extras are not
                            // part of PendingIntent matching. If a code were reused with flags 0,
                            // the earlier PendingIntent would come back still carrying its old
                            // TRACK_INDEX and TITLE.
                            int pendingId = RequestCodes.next();

                            Playlist current = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", idx);
                            // PLAYER_TYPE 3 is the same player type this activity assigns to
                            // audioService everywhere else.
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if(current != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1584003493_4726e47b75_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }

                            // createLoadIntent builds a load request for this activity's saved
                            // JSON playlist file. It travels inside playIntent as
                            // PLAYLIST_LOAD_INTENT, wrapped in its own PendingIntent.
                            Intent loadIntent = Shoutcastradio_1584003493_4726e47b75_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1584003493_4726e47b75_playlist.json");

                            // The load PendingIntent gets its own request code, separate from
                            // pendingId, so the two service intents never resolve to the same
                            // PendingIntent.
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The cache service fires this PendingIntent once the download is
                            // done. It names player type 3 and this activity's playlist manager
                            // prefix, so playback starts in this radio list.
                            PendingIntent pi = PendingIntent.getService(this, pendingId, playIntent,
                                    0);
                            if (pi != null) {
                                // When the cache service is bound, the download is requested
                                // directly. Otherwise the same request goes out as a DOWNLOAD
                                // intent, so both paths must carry the URL, the autoplay flag and
                                // pi.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri,
                                            false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                // Each play path logs the same analytics event: category "Radio",
                                // action "Play", and this activity's class name as the label.
                                com.mivorio.dev278432.app416902.Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584003493_4726e47b75");
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(idx);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Group 12 queues a download without autoplay. The bound service gets
                            // requestDownload, and the fallback sends DOWNLOAD with AUTOPLAY false
                            // and no AUTOPLAY_INTENT, so nothing plays when it finishes.
                            Intent intent;
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Group 13 deletes only through a bound cache service and does nothing
                        // while it is unbound. Group 19 falls back to a DELETE intent instead.
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(idx);
                            if (track != null) {
                                audioCacheService.deleteDownload(track.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track at idx.
                    playTrack(idx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    com.mivorio.dev278432.app416902.Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584003493_4726e47b75");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service holds. For any other row they do nothing, but the
                        // item is still reported as handled.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(idx);
                        if (isCurrent) {
                            // Player type 3 and autoplay off are set on the service before the
                            // PAUSE intent, the same as for stop and rewind.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // Same guard as group 16: STOP is sent only for the row that is the
                        // current track of the service's playlist.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(idx);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewinds the saved playback position to 0, stopping the player first only
                    // when this row is the one playing. The list is redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(idx);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if(audioCacheService != null) {
                                // Progress is keyed by the row's URL, so this track's cache record
                                // starts again at 0 whether or not it was playing.
                                audioCacheService.setProgress(playlist.getUri(idx), 0);
                            }
                            refresh = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(idx), 0);
                            refresh = true;
                        }
                        if(refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(idx);
                        if (track != null) {
                            // With no bound cache service, the delete goes out as a DELETE intent
                            // keyed by the same URL.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteDownload(track.uri);
                            }
                        }
                    }
                    break;
                // Groups not listed here, such as 5 and 7 to 10, go to the superclass, so groups
                // handled elsewhere must not reuse these numbers.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group ends here as handled, even when a guard above skipped the
            // action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds share text as "title (artist, album, year)", dropping empty parts, then appends the
     * URL for web items. For example, title "Song", empty artist, album "Live" and year "1999"
     * give "Song (Live, 1999)". With no title the URL alone is used. The result always passes
     * through R.string.listening_to, even when empty.
     */
    private String getListeningText(AudioItem ai)
    {
        String msg = "";

        if(ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parentheses appear only when at least one of artist, album and year is
                // present. With all three, title "Song", artist "Band", album "Live" and year
                // "1999" give "Song (Band, Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    msg = title + " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            msg += album;
                            if (hasYear) {
                                msg += ", " + year;
                            }
                        } else if (hasYear) {
                            msg += year;
                        }
                    }
                    msg += ")";
                } else {
                    msg = title;
                }
                // For a remote item the URL follows after one space. With a title but no details
                // it follows the bare title.
                if (ai.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += ai.uri;
                }
            } else {
                // Without a title the item's uri stands alone, and a null or empty uri leaves msg
                // empty before formatting.
                String path = ai.uri;
                if (path != null && path.length() > 0) {
                    msg = ai.uri;
                }
            }
        }

        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Storage-permission step for setting a sound. The pending type and index are stored first
     * because the grant arrives later, in onRequestPermissionsResult, where ringtoneType serves as
     * the request code.
     */
    private void setSoundWithPermission(int ringtoneType, int idx)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = idx;
        // There are three outcomes: a rationale dialog first when the system asks for one, a
        // direct request with ringtoneType as the code, or an immediate setSound when storage is
        // already granted.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The negative button and any other button drop the pending pair, so
                            // onActivityResult finds no request to resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds ringtoneType here, so the
                                // request code matches a branch in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Shoutcastradio_1584003493_4726e47b75.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale dialog without a button also drops the pending
                        // pair.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The permission is already held, so the sound is set at once. The pending pair is
            // then cleared so a later result callback finds nothing to redo.
            switch(ringtoneType) {
                // Codes 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
                // other code sets nothing, and the pending pair is cleared all the same.
                case 1:
                    setSound(idx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(idx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 in both fields means no sound request is waiting for a permission.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * An empty grantResults array means the request was interrupted, and it is treated as a
     * denial. The pending pair is cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrackIndex was stored by setSoundWithPermission before the request.
                    // setSound checks it against the current playlist with isValidIndex before
                    // use.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds; for example, 24 h = 86 400 000.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        // PlaylistManagerReceiver handles the results: PLAYLIST_LOADED replaces the playlist, and
        // PLAYLIST_NOT_LOADED rebuilds it through expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1584003493_4726e47b75_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1584003493_4726e47b75_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the player's state. The activity field must be set before execute. It returns true
     * when any record changed, which decides whether the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads this activity's playlist and services
         * from the worker thread.
         */
        Shoutcastradio_1584003493_4726e47b75 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean refresh = false;

            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if((playlist != null) && (activity.audioCacheService != null)) {
                // canCache requires a connection. While offline, every complete record is marked
                // incomplete and every DOWNLOADED record is reset to NONE, even if the file
                // exists.
                boolean canCache = NetworkState.isConnected();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if(activity.audioService != null) {
                    boolean audioIsCurrent = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service holds another playlist, ai is AudioItem.empty() and
                    // audioIsCurrent is false, so the player-mirroring block below is skipped for
                    // every row.
                    AudioItem ai = audioIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count;

                    count = activity.playlist.size();
                    for (int next = 0; next < count; ++next) {
                        // Cancellation is checked per entry so that onStop's cancel ends the pass
                        // quickly. A cancelled task also skips the redraw in onPostExecute.
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem ai2 = activity.playlist.getItem(next);

                        if (ai2 != null) {
                            String url = ai2.uri;
                            boolean match = ai2.isSameAs(ai);
                            // Only URLs with a cache record are reconciled; rows without one reach
                            // only the mirroring step.
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // A complete record stays complete only while online and while its
                                // file exists. A DOWNLOADED record that is not yet complete is
                                // promoted to complete if its file exists, otherwise reset to
                                // NONE.
                                if (ci.complete) {
                                    if (!(canCache && activity.isCachedFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        refresh = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = ci.state;

                                // Queued entries are re-requested only when downloads are allowed
                                // and the track is a downloadable non-stream.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // For example, a QUEUED finite track is requested again while
                                    // downloads are allowed, but a QUEUED live stream is not.
                                    if (ai2.isDownloadable() && !ai2.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(ai2.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING while it is not the
                                    // service's current track is set to STOPPED.
                                    if (!audioIsCurrent || !match) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // unchanged.
                            if (audioIsCurrent && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and player states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int next = 0; next < count; ++next) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem ai2 = activity.playlist.getItem(next);

                        if (ai2 != null) {
                            String url = ai2.uri;
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.complete) {
                                    if (!(canCache && activity.isCachedFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        refresh = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed into a Boolean for onPostExecute.
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean refresh = (Boolean)result;

            // A cancelled task skips the redraw, and a missing recycler view is tolerated.
            if(!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Handles the playlist manager's results for this activity's playlist file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isCurrent is computed before playlist is replaced, so it compares the service's
                // list with the old one. A service with no playlist counts as current.
                boolean isCurrent = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist()
                        .isSameAs(playlist))));
                // Both modes are read before the playlist is replaced. getRepeatMode always gives
                // OFF, while getShuffleMode prefers the saved preference and then the old
                // playlist's mode.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Shoutcastradio_1584003493_4726e47b75_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Repeat and shuffle modes come from this activity, not from the loaded file.
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // syncServicePlaylist copies the player's state into pl and gives pl to the
                    // service, unless the service holds a list that isSameAs rejects.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the LOADED path saves. The EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING flag of the expand request.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastMode();
                    hasTimeDisplay();
                    updateNowPlaying();
                    // The elapsed time blinks when this list is the service's and the player is
                    // paused, as it does in onServiceConnected.
                    if ((audioService != null) && (isPlaylistPlaying())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that it does not save, refresh the
                // now-playing text or start blinking.
                boolean isCurrent = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist()
                        .isSameAs(playlist))));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Shoutcastradio_1584003493_4726e47b75_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // Stops the refresh spinner even when no playlist came back.
                stopProgress();
            } else if ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private Toast toast = null;
    /**
     * Last usable swatch, applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Starts as a translucent white and is replaced by applyToolbarColor, which tints the play,
     * pause and stop icons and the title and time text with it.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Theme's secondary color, falling back to iconColor; computed in applyToolbarColor.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * White stands for no usable swatch, so the controls bar keeps its current color. The text
     * color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != Shoutcastradio_1584003493_4726e47b75.WHITE) {
            toolbarColor = color;
            // onCreate inflates the stub with InvalidId, so the inflated root keeps its own id.
            // This lookup finds it only if the radio_controls root carries music_controls, and the
            // cast assumes that root is a LinearLayout.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A white tint is replaced with the toolbar theme's text color when the theme attribute
     * resolves; otherwise iconColor keeps its previous value. The accent follows the theme and
     * falls back to iconColor.
     */
    private void applyToolbarColor(int tint) {
        if(tint == Shoutcastradio_1584003493_4726e47b75.WHITE) {
            int titleTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(titleTheme != 0) {
                tint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, titleTheme));
                iconColor = tint;
            }
        } else {
            iconColor = tint;
        }
        accentColor = iconColor;
        // The toolbar theme is resolved a second time for the accent. A result of 0 leaves
        // accentColor equal to iconColor.
        int titleTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(titleTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, titleTheme), iconColor);
        }

        // Play, pause and stop icons and both text views share iconColor. SRC_IN keeps each icon's
        // shape and replaces its color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream. The
     * ringtone type is refused on devices without telephony, while notification and alarm sounds
     * work anywhere. SetRingtoneService does the actual work.
     */
    private void setSound(int idx, int ringtoneType)
    {
        if(isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem ai = null;
                if(playlist.isValidIndex(idx))
                {
                    ai = playlist.getItem(idx);
                }
                if (ai != null)
                {
                    // Live streams are refused, so only finite tracks reach SetRingtoneService.
                    if(ai.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if(isPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", ai);
                        // playlist.folder lets the service join asset paths the same way
                        // onPrepareDialog does.
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // The outcome comes back as a RINGTONE_SET or ERROR local broadcast, which
                        // SetRingtoneReceiver is registered for.
                        startService(intent);
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other, so callers must map the codes 1, 2 and 3 first.
     */
    private String getSoundTypeName(int type)
    {
        String ret = null;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ret = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ret = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ret = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return  ret;
    }

    /**
     * Each defaults to false and gates both its context-menu entry in onCreateItemContextMenu and
     * its case in onContextItemSelected.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    /**
     * Gates the share entry of the context menu and its group 4 action.
     */
    private boolean canShare = true;
    /**
     * Non-null exactly while registered; onStart and onStop use it as their guard.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in onCreate, before onStart registers receivers with it and onStop removes them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Blinks the elapsed-time view while paused by flipping its visibility on each tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible holds the visibility for this tick and is then flipped, so the view
            // alternates between VISIBLE and INVISIBLE. Without the time view nothing flips.
            if(timeCurrentView != null) {
                if(blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The time view is looked up lazily because it lives in the inflated controls and may be
     * absent.
     */
    private void setTimeText(String time)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Marks idx as current on the activity's playlist, then hands that playlist to the service
     * with a PLAY intent. Nothing happens while no service is connected.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        // The item is read from the adapter at idx, so idx is a list position. The cast assumes
        // recyclerView holds a PlaylistAdapter2.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(idx);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this activity's own playlist instance, whose current index was
                // just set, and TRACK_INDEX in the intent as well.
                audioService.setPlaylist(playlist);
                // Player type 3 matches the PLAYER_TYPE 3 sent in this activity's intents.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", idx);
                startService(intent);

                // Clearing trackTitleView makes updateNowPlaying rewrite the title, because it
                // only writes the title while that view is not yet cached.
                trackTitleView = null;
                if(!serviceBound) {
                    // serviceBindPending stops onStart from binding a second time before the
                    // connection arrives.
                    serviceBindPending = true;
                    // BIND_AUTO_CREATE creates the service if needed, and the connection then
                    // arrives through audioConnection, which runs updateNowPlaying itself.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText keeps the last title so it survives recreation and can be compared with the
     * no_track text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * On connect, a service with an empty playlist receives this one. If the service already plays
     * the same playlist, the activity adopts the service's instance so both share the current
     * index. A different playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a ServiceBinder holding a reference to the service. A null from
            // serviceRef.get() leaves audioService null and skips the playlist steps below.
            ServiceBinder b = (ServiceBinder) binder;

            audioService = (AudioService) b.serviceRef.get();
            // serviceBound is set even when the reference is null, so onStop still unbinds.
            serviceBound = true;

            hasTimeDisplay();
            updateNowPlaying();

            if(audioService != null) {
                if(isPlaylistPlaying()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if((playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();
                // An empty service playlist is treated like none: this activity's list is
                // installed, with isCachingEnabled's value as the autoplay flag.
                if((pl == null) || (pl.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                } else {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's current index.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                isCachingEnabled();

                // An explicit AutoPlayTrack from the launching intent wins over the default start
                // at track 0. Both flags are cleared so autoplay happens only once.
                if (autoPlayTrack >= 0) {
                    // For example, with the service paused on another playlist, AutoPlayTrack 3
                    // plays track 3. While it is playing or paused on this playlist, nothing
                    // restarts.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else {
                    if (shouldAutoPlay) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying())) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * True from onServiceConnected until disconnect or onStop. playTrack binds only while it is
     * false.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever a bind is requested and cleared only in onStop, so onStart binds at most once
     * per start.
     */
    private boolean serviceBindPending = false;

    /**
     * The playlist is published to the manager before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1584003493_4726e47b75_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1584003493_4726e47b75_playlist.json");
        Shoutcastradio_1584003493_4726e47b75_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // The shared audio_cache.dat file is selected before this activity's own cache file is
            // passed to mergeAndDelete. Both calls repeat on every connect.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Shoutcastradio_1584003493_4726e47b75_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The listener is dropped together with the connection.
            cacheListener = null;
            isCachingEnabled();
        }
    };

    /**
     * Player broadcasts are ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlaylistPlaying()) return;

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown STATE extra.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows pause, stops blinking and resets the seek bar and time, so a
                    // new track starts at 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // resetProgress looks the seek bar up again if onStop dropped it.
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();

                        // On stop the title is blanked, except when it already shows the no_track
                        // text.
                        String msg = statusText;
                        if((msg != null) && !msg.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rewrites the time and, through updateNowPlaying, restarts the
                    // one-second progressUpdater loop.
                    case Playing:
                        isPodcastMode();
                        hasTimeDisplay();
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    default: break;
                }

                // Redraws the rows so their play-state indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // SEEK_POSITION feeds both the seek bar and TimeFormatter, so the two must use the
            // same unit. Without a seek bar only the time text changes.
            if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    // TimeFormatter.format turns the raw position into the text shown, as
                    // progressUpdater and updateNowPlaying also do.
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra(
                        "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);

                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                showsNowPlayingText();
                String msg = intent
                        .getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. New text that arrives while the player is stopped
                // blanks the title, unless the title currently shows no_track.
                if ((msg != null) && (msg.length() != 0)) {
                    if((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        msg = "";
                    }
                } else {
                    msg = getString(R.string.no_track);
                }
                setTrackTitle(msg);

                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // A player error replaces the title with its message; a missing message leaves the
            // title as it is.
            if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
            {
                String msg = intent
                        .getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    // With the share option on, the share item shows as an action when there is
                    // room, with the share icon.
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. The item is kept so
        // startProgress can animate it, and a start requested before the menu existed runs now.
        if (needRefreshAction) {
            // refreshItem is kept for startProgress and stopProgress. Without the refresh action
            // it is null, so a later startProgress only sets the deferred flag.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = false;

        if (! ret) {
            ret = super.onPrepareOptionsMenu(menu);
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // goto_current_track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            // Shuffle changes from the menu carry no message, so no toast shows, and handled stays
            // false, so the item is also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a playlist; without one the item falls through to super.
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expanding so restoreScrollPosition can return
            // the list there after the reload.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                com.mivorio.dev278432.app416902.Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584003493_4726e47b75");
                handled = true;
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
            {
                String msg = "";
                // Share text prefers the service's now-playing text, then the playlist's current
                // item, and finally the app label. The URL is appended for web items.
                if((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is not shared, but the remote URL may
                    // still be.
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if((item2 != null) && item2.isRemote()) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                } else {
                    if(playlist != null) {
                        // Only when the service has no track is the playlist's current item used,
                        // and an index of -1 means there is none.
                        if (playlist.getCurrentIndex() != -1) {
                            msg = getListeningText(playlist.getCurrentItem());
                        }
                    }
                }
                // For example, with no service track and no current index, msg stays empty and the
                // shared text names the app label.
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabels.getLabel(this,
                            appLabelIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1584003493_4726e47b75_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Re-posts itself every 1000 ms only while playing, so pausing or stopping ends the loop. A
     * position of -1 is shown as 0:00. It posts on the seek bar when one exists, otherwise on the
     * time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the loop reposts on timeCurrentView, which must exist
                    // here while the player is playing.
                    hasTimeDisplay();
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The title is written only while trackTitleView is null, so callers clear that field to force
     * a refresh. Nothing happens unless the service is playing this activity's playlist.
     */
    private void updateNowPlaying() {
        if(audioService != null) {
            if(isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // The one-second loop starts only while playing; a paused or stopped player
                    // just shows its current position once.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // Pause shows only while playing, and play otherwise.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Looked up lazily by setTimeText; null until then.
     */
    private TextView timeCurrentView;
    /**
     * Cached title view. Setting it to null in playTrack or onStop makes the next updateNowPlaying
     * rewrite the title.
     */
    private TextView trackTitleView;
    private String statusText;

    /**
     * True when the service holds the same playlist as this activity; most player updates are
     * gated on it.
     */
    private boolean isPlaylistPlaying() {
        boolean ret = (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
        return ret;
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        // Always OFF, so loaded, expanded and directly built playlists all start from this value.
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getAudioPreferences();
        // A saved PLAYLIST_MODE wins, and valueOf throws for a name that is not a ShuffleMode.
        // Without a saved value the order is the current playlist, then the service, then
        // SEQUENTIAL.
        String saved = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode ret = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if(ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Applies the mode to the service and to the playlist, then persists it in the audio
     * preferences. commit writes synchronously. A toast appears only for a non-empty msg.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                // Stored under REPEAT_MODE by enum name, for example "ONE_TRACK".
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which may be separate
     * instances.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = null;
        if(audioService != null) {
            pl = audioService.getPlaylist();
        }
        if(pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                // Stored under PLAYLIST_MODE by enum name, for example "SHUFFLE", which
                // getShuffleMode reads back before anything else.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queuing new toasts.
     */
    private void showToast(String msg) {
        if((msg != null) && (msg.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts at its current index. Prev and next go
     * through the service only when it is playing this playlist; otherwise they just move the
     * list's selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // TRACK_INDEX is the playlist's current index, or 0 when there is no playlist.
                    int trackIdx = 0;
                    if (playlist != null) {
                        trackIdx = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIdx);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    com.mivorio.dev278432.app416902.Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584003493_4726e47b75");
                }
            } else if(id == R.id.prev) {
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // When the service is not on this list, previous and next only move the list's
                    // current index and redraw; nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if(id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.next) {
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and the toast names the new state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist mode,
                // getRepeatMode gives OFF, so the first tap selects ONE_TRACK.
                switch ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : getRepeatMode()) {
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
     * Looked up lazily; onCreate attaches this activity as their click listener.
     */
    ImageButton playButton;
    ImageButton pauseButton;
    /**
     * Set in onCreate from audio_main and used without null checks in several methods.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to read and set the first row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Exactly one of play and pause is visible. Pause shows only when visible is true and the
     * service is playing this playlist.
     */
    private void setPlayPauseVisible(boolean visible)
    {
        boolean play = false;
        boolean pause = false;
        if(visible && isPlaylistPlaying())
        {
            play = false;
            pause = true;
        }
        else
        {
            play = true;
            pause = false;
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(play)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(pause)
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
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * player state and current index.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            // getPreferences is private to this activity class, so listIndex, playerState and
            // currentTrack are kept per activity.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Defaults to 0 when nothing was saved. Only listIndex is read back here.
            int pos = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int viewPosition)
    {
        if(viewPosition < 0) return;

        playTrack(viewPosition);
        getEventName();
        getActivityTitleForAnalytics();
        com.mivorio.dev278432.app416902.Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584003493_4726e47b75");
    }

    /**
     * Group ids must match the cases in onContextItemSelected, and the item id carries the
     * position. Track info needs a real item; the ringtone entry needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // Header and track-info entry need an item. A null item gets the generic title and
                // no info entry, but the sound and share entries are still offered.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both canSetRingtone and telephony, and setSound checks
            // telephony again before starting the service.
            if (canSetRingtone && isPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(canShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // broadcastManager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1584003493_4726e47b75_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            // radio_controls is inflated in place of the stub; if inflation gives no view, the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // InvalidId is -1, which is View.NO_ID, so the inflated view keeps the id of its own
            // layout root.
            stub.setInflatedId(Shoutcastradio_1584003493_4726e47b75.InvalidId);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop are routed to onClick, which tells them apart by view id.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // recyclerView is expected in audio_main; later code dereferences it without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept; the share texts pass it to AppLabels.getLabel.
        if(appLabelIndex == -1) {
            appLabelIndex = AppLabels.getLabelId(this);
        }

        boolean showingPlaylistOptions = false;

        // Reads the keys written in onSaveInstanceState. A missing key gives false, null or 0.
        if(savedInstanceState != null) {
            trackInfoReady =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            streamErrorMessage =
                    savedInstanceState.getString("LastBad7Html");

            trackInfoItem  = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A restored track-info item means a lookup was under way when the state was saved.
            showingPlaylistOptions = (trackInfoItem != null);

            infoItemTitle  = savedInstanceState.getString("TrackInfoTitle");
            infoTitle  = savedInstanceState.getString("TrackInfoTagTitle");
            infoAlbum  = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist  = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear  = savedInstanceState.getString("TrackInfoYear");
            infoExtra  = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // When opened from the notification, an AutoPlayTrack extra is still read on a fresh
            // launch, so an explicit track can play even though shouldAutoPlay is false.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a fresh launch, not after recreation and not when opened from
        // the notification.
        shouldAutoPlay = ((savedInstanceState == null) && (!fromNotification));

        // A load or expand that is already running is not started again; its spinner is resumed if
        // it is expanding.
        if(!Shoutcastradio_1584003493_4726e47b75_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584003493_4726e47b75_track_types,
                    R.array.Shoutcastradio_1584003493_4726e47b75_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 h = 24 × 60 × 60 × 1000 = 86 400 000 ms. A max age of 0 is used when a
                // track-info dialog is being restored.
                long maxAge = 86400000; /* 24 hours */
                if(trackInfoReady || showingPlaylistOptions) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built directly from the resource arrays. The
                // settings here must stay in step with expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1584003493_4726e47b75/radio_playlist_85";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Shoutcastradio_1584003493_4726e47b75_track_files,
                        R.array.Shoutcastradio_1584003493_4726e47b75_track_titles,
                        R.array.Shoutcastradio_1584003493_4726e47b75_track_descriptions,
                        R.array.Shoutcastradio_1584003493_4726e47b75_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // audioService is normally still null here, because binding starts in onStart, so
                // autoplay waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            // After recreation the restored flags are kept; on a fresh launch they are recomputed
            // from the resource arrays.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584003493_4726e47b75_track_types,
                        R.array.Shoutcastradio_1584003493_4726e47b75_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Shoutcastradio_1584003493_4726e47b75_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation keeps -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(WHITE);
    }

    /**
     * Display rotation, one of the Surface.ROTATION_ constants, or -1 when unknown.
     */
    private int displayRotation = -1;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react here. Status EXPANDED starts a new expansion; SAVED
        // starts a load with a 24 h (86 400 000 ms) max age.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1584003493_4726e47b75_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // Written with long literals, so the product is computed as a long.
                    long maxAge = 24 * 60L * 60L * 1000L;
                    requestPlaylistLoad(maxAge);
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the new playlist, then restores the
     * scroll position. Autoplay never interrupts playback: it runs only when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity's row layout, and later calls swap
        // in the new playlist.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1584003493_4726e47b75));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved list position is applied after every swap, so a reload keeps the scroll.
        restoreScrollPosition();
        // Autoplay needs both a playlist and a connected service; otherwise the flags wait for
        // onServiceConnected.
        if((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // AutoPlayTrack is cleared even when playback was left alone, so it is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            // Reached only with a playlist and a connected service, so the default autoplay is
            // decided once.
            shouldAutoPlay = false;
        }
    }

    /**
     * These keys must match the ones read in onCreate. The track-info scroll offset is captured
     * only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only during a lookup; its presence after recreation marks a lookup to restart.
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        String streamErrorMessage = this.streamErrorMessage;
        outState.putString("LastBad7Html", streamErrorMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        if(trackInfoReady && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoItemTitle);
        outState.putString("TrackInfoTagTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", infoExtra);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The refresh action, or null when the menu lacks it or does not exist yet. startProgress and
     * stopProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Created along with the activity on the main thread, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onResume()
    {
        super.onResume();

    }

    // The track-info steps the Shoutcastradio_1584003493_4726e47b75TrackInfoListener and
    // Shoutcastradio_1584003493_4726e47b75ShowInfoRunnable helpers call by name.
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        // Only the scroll offset is reset; the text fields keep their values until fillTrackInfo
        // runs.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // The station's own track-info code has no step here.
    }

    /**
     * Called from task callbacks, so the dialog swap is posted to the handler. Dialog 3 (progress)
     * is removed before dialog 2 (info) is shown.
     */
    void showTrackInfo(final AudioItem ai, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(ai, metadata);
                    trackInfoScrollY = 0;
                    // trackInfoReady must be true before showDialog(2), because onPrepareDialog
                    // fills the views only while it is set.
                    trackInfoReady = true;
                    showDialog(2);
                    differsFromLastBad(ai.uri);
                }
            });
        }
    }

    /**
     * Metadata is compared by reference with StreamMetadata.empty(). A status of 0 shows the
     * offline text. Tag title, artist, album and year are emptied so those sections stay hidden.
     * For example, title "Radio One" with song "Tune" becomes "Radio One", two line breaks, then
     * "Tune".
     */
    private void fillTrackInfo(AudioItem ai, StreamMetadata metadata) {
        String msg;
        if((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                infoItemTitle = ai.title + newLine + newLine + metadata.getSongTitle();
            } else {
                infoItemTitle = ai.title;
            }
            // Only status 0 shows offline; any other value shows online.
            if(metadata.status == 0) {
                msg = getString(R.string.metadata_status_offline);
            } else {
                msg = getString(R.string.metadata_status_online);
            }
            // The extra text lists status, current and unique listeners, peak, maximum and
            // bitrate, one per line, in that order.
            msg += newLine +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            infoItemTitle = ai.title;
            msg = "";
        }
        infoExtra = msg;
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, not the metadata, so it shows even when the lookup
        // returned nothing.
        infoDescription = ai.description;
    }

    /**
     * Looked up lazily by resetProgress and dropped in onStop; while it is null, updates fall back
     * to the time text alone.
     */
    private SeekBar seekBar;

    private boolean differsFromLastBad(String url) {
        // For example, with streamErrorMessage null every non-null URL differs, and a null URL
        // never does.
        boolean ret = ((url != null)
                && !url.equals(streamErrorMessage));

        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            // Dialog 2 is the info dialog; its view is kept in trackInfoView for onPrepareDialog
            // and onSaveInstanceState.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear trackInfoReady, so the saved state no
                                // longer marks the dialog as showing.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Dialog 3 is an indeterminate progress dialog, shown while a lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds it again.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
                break;
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Each info section, with its heading and divider, is hidden when its text is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (trackInfoReady && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // When both the tag title and the item title are empty or null,
                    // track_has_no_title is shown.
                    String title = (infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : infoItemTitle;
                    titleText.setText((title != null) && (title.length() > 0) ? title
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album and year sections follow the same rule. fillTrackInfo empties all
                // three, so they stay hidden for results it fills.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                // This section shows infoExtra, the status and listener lines built by
                // fillTrackInfo.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((infoExtra != null) && (infoExtra.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoExtra);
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
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            // The lookup starts every time dialog 3 is prepared. Live streams fetch stream
            // metadata, unless their URL equals streamErrorMessage, in which case empty metadata is shown
            // at once.
            final AudioItem ai = trackInfoItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    if (differsFromLastBad(ai.uri)) {
                        trackInfoItem = ai;
                        // The task is kept in trackInfoTask so cancelling dialog 3 can stop it;
                        // trackInfoItem stays set until showTrackInfo clears it.
                        StreamInfoTask metadataTask = new StreamInfoTask(new Shoutcastradio_1584003493_4726e47b75MetadataListener(this, ai));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ai.uri});
                        return;
                    }
                    // For a URL equal to streamErrorMessage, empty metadata goes straight to
                    // showTrackInfo, so the dialog shows only the title and description.
                    showTrackInfo(ai, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = ai;
                // Finite tracks share one listener and differ only in the task that reads them.
                TrackInfoListener listener = new Shoutcastradio_1584003493_4726e47b75TrackInfoListener(this, ai);
                // Asset paths are joined with the playlist's audio folder when it is non-empty.
                // For example, folder "radio" and file "a.mp3" give "radio/a.mp3". If openFd
                // fails, the info dialog shows the item alone.
                if (ai.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = ai.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd works only on assets stored uncompressed; a compressed one throws
                        // an IOException and lands in the catch.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The fields are cleared before the runnable is posted, so a cancel of
                        // dialog 3 finds no task.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Shoutcastradio_1584003493_4726e47b75ShowInfoRunnable(this, ai));
                        }
                        return;
                    }
                }
                // Anything that is not an asset, including web files, goes through RemoteInfoTask
                // with the item's URL.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{ai.uri});
                return;
            }
            // Without an item there is nothing to look up. The removal (with its toast) is posted
            // so it happens after showDialog returns.
            if (handler != null) {
                handler.post(new Shoutcastradio_1584003493_4726e47b75ErrorRunnable(this));
            }
        }
    }

    /**
     * The scroll position is saved on every pause, so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        // Reset on every pause and set in onRetainCustomNonConfigurationInstance, which runs after
        // onPause during a configuration change.
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Null until audioConnection connects, and again after onDestroy; almost every player action
     * checks it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SharedPreferences getAudioPreferences()
    {
        // Holds the shuffle and repeat modes. It is separate from the getPreferences file that
        // holds the scroll position.
        return this.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Binding and each receiver registration are guarded, so a repeated onStart does not duplicate
     * them. onStop undoes all of them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read again from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBindPending)
        {
            // PLAYER_TYPE 3 matches the player type this activity sets on the service everywhere
            // else.
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so a broadcast matches only if it carries no
            // category or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected runs it again.
        updateNowPlaying();
    }

    /**
     * The playlist is saved only when the manager is not already saving or expanding. Cached views
     * are dropped so they are looked up again after a restart. stopProgress also clears a deferred
     * spinner start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if (!Shoutcastradio_1584003493_4726e47b75_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if(cacheSyncTask != null) {
            // cancel(true) may interrupt the worker, and doInBackground also checks isCancelled
            // for each row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceBindPending is cleared with the binding, so the next onStart binds again.
            serviceBindPending = false;
        }
        if(cacheBound) {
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
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    /**
     * Starts as STREAM and is replaced from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Opaque white serves both as the "no swatch" marker and as the request for the theme's text
     * color.
     */
    private static int WHITE = 0xFFFFFFFF;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) asks the running lookup to stop; trackInfoItem and audioService are then
        // dropped.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private static final int InvalidId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Looked up in onCreate and wired to onClick.
     */
    private ImageButton stopButton;

    /**
     * Publishes an expander-built playlist carrying this activity's settings, then asks the
     * manager to expand it from the resource arrays and save the result. The spinner stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1584003493_4726e47b75_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1584003493_4726e47b75/radio_playlist_85";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1584003493_4726e47b75_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array ids and the file name match those used by onCreate's direct build and by
        // requestPlaylistLoad.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1584003493_4726e47b75_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1584003493_4726e47b75_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1584003493_4726e47b75_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1584003493_4726e47b75_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1584003493_4726e47b75_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * If the menu item does not exist yet, the start is remembered and run in onCreateOptionsMenu.
     */
    private void startProgress() {
        boolean startLater = true;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }


    private void stopProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean ret = activityHelper.isReachable(this, "material");
        return ret;
    }

    /**
     * 50 is the request code used by requestWriteSettingsPermission. If the setting is now
     * granted, the pending sound request resumes and goes on to check the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: /* Permission to write settings */
                if(canWriteSettings()) {
                    if((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default: break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings step: sends the user to the system write-settings screen for this package.
     * Denial or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int idx) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = idx;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI opens this app's own entry on the
                                // write-settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                // onActivityResult matches code 50 and rechecks canWriteSettings
                                // instead of reading resultCode.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
        });
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so this check returns true.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if(Build.VERSION.SDK_INT >= 23) {
            // From API 23, Settings.System.canWrite reports the user's choice on the system
            // write-settings screen.
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * One click listener serves both buttons and tells them apart by which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        // The dialog is built and shown at once, and no reference to it is kept.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist pl) {
        // Does nothing without a connected service or a playlist.
        if ((audioService != null) && (pl != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service already holds an equivalent list, only the playback state is
                // copied. When it holds a different playlist, nothing changes.
                if (!current.isSameAs(playlist)) {
                    if (!current.isSameAs(pl)) {
                        return;
                    }
                    // The current track is found in the new list by item, then by URL. An index
                    // that is not valid in pl is not applied.
                    int idx = current.getCurrentIndex();
                    if ((idx == -1) || !AudioItem.areSame(current.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            idx = pl.indexOf(ai);
                            if (idx == -1) {
                                idx = pl.indexOfUri(ai.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (pl.isValidIndex(idx)) {
                        pl.setCurrentIndex(idx);
                    }
                }
                // Reached when the service's list matches; pl then takes the player's state
                // whether or not its index changed.
                pl.playbackState = audioService.getState();
            }
            // A service with no playlist receives pl directly.
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking only when the time view exists, and leaves the view visible.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again after onStop dropped it; the time text is reset even without
        // a seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False when no cache service is bound or when the name is empty.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Only existence is checked, through File.exists on the path the cache service gives for
        // the name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * These constant flags fix this screen's features: no podcast mode, a time display and
     * now-playing text.
     */
    private static boolean isPodcastMode() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Always false, so onServiceConnected passes false to setAutoPlay on both of its paths.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * The device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhone()
    {
        boolean ret = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage does not.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
