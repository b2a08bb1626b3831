/*
 * Shows a radio playlist in a list, drives AudioService for playback and AudioCacheService for
 * downloads, and offers track info, sharing and ringtone setting for each row. onCreate either
 * builds the playlist straight from resource arrays or asks Radio188094_PlaylistManager to load or
 * expand it. The manager's answers return as local broadcasts to PlaylistManagerReceiver, which
 * installs the playlist, syncs it into the service and rebinds the adapter. Service broadcasts
 * reach AudioServiceReceiver, which updates the title, time and buttons. Binding and receivers
 * start in onStart and end in onStop, so both service fields may be null when a handler runs.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio188094 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable delegates to
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet set. onCreate fills it from AppLabels.getLabelId, and both share paths pass
     * it to AppLabels.getAppName to build the fallback text when no track is known.
     */
    int accentColor = -1;

    /**
     * Last vibrant swatch colour received in onToolbarSwatchReady; it is also painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Cache reconciliation task. onStop cancels it and clears the reference, and its
     * doInBackground reads this activity's playlist and both service fields.
     */
    private CacheSyncTask infoTask;

    /**
     * These fields hold what the track info dialog shows. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation, so the dialog can be rebuilt without a new lookup. trackInfoScrollY is
     * the description's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog's lookup runs. It is
     * saved as GettingTrackInfo, so a recreated activity can restart the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup for pendingTrackItem. It is kept so that cancelling the progress dialog, and
     * onDestroy, can cancel it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * When a live stream's uri equals this value, isNotLastBadHtml returns false and
     * onPrepareDialog shows the info with empty metadata instead of starting a stream lookup.
     * Saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingPlaylistLoader;

    /**
     * Each of the three receiver fields is non-null exactly while it is registered: onStart
     * creates and registers it only when it is null, and onStop unregisters it and sets it back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the resource arrays describe a playlist that must go through the manager. It decides
     * if onStop saves, if onRestart reloads, and survives recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; it asks for track
     * 0 to play once both the list and the service are ready.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested stops onStart from binding
     * again while a bind is still outstanding. onStop clears both after unbinding, so the next
     * onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Tracks the cache binding on its own; onStart binds only when this is false, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh indicator was wanted before the menu existed. onCreateOptionsMenu reads
     * it and calls showRefreshAction once the refresh item has been found.
     */
    private boolean progressActive;
    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu entirely.
     */
    private boolean refreshNeeded;
    /**
     * Null until the menu is built, and null for good when refreshNeeded is false, so
     * showRefreshAction and hideRefreshAction check it first.
     */
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True while the track info dialog is meant to be on screen. Both the OK button and cancelling
     * the dialog clear it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It is replaced by the manager's broadcasts, and onServiceConnected may
     * swap it for the service's own matching instance.
     */
    private Playlist playlist;

    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * The three view fields are looked up lazily and cached. onStop and playTrack set them back to
     * null so the next use finds them again.
     */
    private TextView trackTitleView;

    private View trackInfoView;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so rapid messages replace the shown text instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * A ringtone request carried across permission prompts: permissionGroup holds the menu type 1,
     * 2 or 3 and permissionItem the playlist index. -1 means none, and every path that ends a
     * request sets both back to -1.
     */
    private int permissionGroup = -1;
    private int permissionItem = -1;

    /**
     * Starting values only. onCreate calls applyToolbarColors, which replaces themeColor and sets
     * themeColorDark from it.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;

    /**
     * These switches decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Phase of the pause blink: each titleBlinker tick shows the time view when this is true,
     * hides it when false, and then flips it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created on the activity's construction thread, which is the main thread, so runnables posted
     * from the lookup callbacks do their dialog work there.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Last text passed to setTrackTitle, saved as StatusText. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track string.
     */
    private String statusText;
    /**
     * Index from the AutoPlayTrack extra on a fresh launch, -1 for none. It is reset to -1 after
     * the first auto-play attempt, whether or not that attempt played.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one track and passes it through the listening_to format string. A
     * null item, or one with no title and no uri, leaves the inner text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Build track title name and artist if it's there
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Any metadata present is added in brackets in the order artist, album, year, with
                // missing ones skipped. Example: title "Song", artist "Band", no album, year
                // "1999" gives "Song (Band, 1999)".
                if (hasAuthor || hasAlbum || hasYear) {
                    String by = title + " (";
                    if (hasAuthor) {
                        by = by + author;
                        if (hasAlbum) by = by + ", " + album;
                        if (hasYear) by = by + ", " + year;
                    } else if (hasAlbum) {
                        by = by + album;
                        if (hasYear) by = by + ", " + year;
                    } else if (hasYear) {
                        by = by + year;
                    }
                    by = by + ")";
                    title = by;
                }
                // Remote items also carry their address after a space, so the shared text points
                // to the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                // A track without a title falls back to its bare uri, and to an empty string when
                // the uri is empty too.
                String url = item.uri;
                if (url != null && url.length() > 0) nowPlaying = item.uri;
            }
        }

        // Prefix track info with listening to
        String listeningToSong = getString(R.string.listening_to, nowPlaying);
        return listeningToSong;
    }

    /**
     * Tints the play, pause and stop icons and the title and time text with one colour. 0xFFFFFFFF
     * acts as a sentinel that means "take the toolbar theme's primary colour". If no toolbar theme
     * is set in that case, themeColor keeps its previous value.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == 0xFFFFFFFF) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeColor = tintColor;
            }
        } else {
            themeColor = tintColor;
        }
        // themeColorDark starts equal to themeColor and is replaced by the theme's secondary
        // colour only when a toolbar theme exists.
        themeColorDark = themeColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        // Each view is looked up and checked for null, because the controls come from an inflated
        // stub that may be missing.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(themeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(themeColor);

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Second permission step for setting a sound; the first step, write-settings access, is
     * handled by the caller. The context menu group is kept in permissionGroup and is also used as
     * the request code, so onRequestPermissionsResult can tell the three kinds apart.
     */
    private void requestRingtonePermission(final int ringtoneType, int item) {
        permissionGroup = ringtoneType;
        permissionItem = item;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Menu groups map to service track types: 1 stays 1, 2 stays 2, and 3 becomes 4, which
            // getRingtoneTypeName reads as the alarm sound. Example: the alarm entry calls this
            // with 3, and setRingtoneOrSound receives 4.
            switch (ringtoneType) {
                case 1:
                    setRingtoneOrSound(item, 1);
                    break;
                case 2:
                    setRingtoneOrSound(item, 2);
                    break;
                case 3:
                    setRingtoneOrSound(item, 4);
                    break;
            }
            // Permission was already granted, so the request ends at once and its state is
            // cleared.
            permissionGroup = -1;
            permissionItem = -1;
        } else {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE");
            // The explanation dialog is shown only when the platform says a rationale should be
            // shown. Otherwise the system prompt is requested straight away.
            if (shouldShowRequestPermissionRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses permissionGroup as the request code, which still holds
                                // ringtoneType unless cancelling has reset it.
                                ActivityCompat.requestPermissions(Radio188094.this,
                                        new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        },
                                        permissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionGroup = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionGroup = -1;
                        permissionItem = -1;
                    }
                });
            } else {
                // The request code is the menu group (1, 2 or 3), matched in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                }, ringtoneType);
            }
        }
    }

    /**
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; when no
     * manager is returned, the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Starts SetRingtoneService for playlist entry selection, with the item, the playlist folder
     * and the track type. The checks run in order: storage mounted, playlist present, valid index,
     * not a live stream, and, for type 1 only, a telephony device. The first check that fails
     * shows a toast and stops. trackType must be 1, 2 or 4, because getRingtoneTypeName throws for
     * any other value on the toast paths.
     */
    private void setRingtoneOrSound(int selection, int trackType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selection)) item = playlist.getItem(selection);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String type = getRingtoneTypeName(trackType);
                        String unableToSet = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && trackType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", trackType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName(trackType);
            String noExternal = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, noExternal, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The argument is passed as the
     * maximum age in milliseconds: onCreate passes 0 while restoring track info, and DAY_IN_MILLIS
     * otherwise. The answer returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long newest) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.action.LOAD", null,
                this, Radio188094_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio188094_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", newest);
        startService(loadIntent);
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void resetTrackInfoDialog() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void cancelTrackInfoRequest() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info fields and shows the info dialog. It can be called from a lookup
     * callback, so the UI work is posted to handler. The pending lookup is cleared first, so
     * onSaveInstanceState no longer saves it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast = "";
                    // Comparing by identity with StreamMetadata.empty() means only that shared
                    // sentinel counts as "no metadata"; any other instance is formatted.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Builds the statistics text one line each: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                        String trackText = info.getSongTitle();
                        // A song title from the stream is placed after a blank line. Example: item
                        // "Radio One" with song "Tune" gives "Radio One", a blank line, then
                        // "Tune".
                        if (trackText.length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three sections for every lookup result shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. A null input gives false, so a live
     * stream with a null uri skips the stream lookup.
     */
    private boolean isNotLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Both buttons share one click listener, which switches on the button code. Back or an outside
     * tap goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the text in statusText even when no title view is found, so it is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Shows the pause button only when the service is playing this screen's playlist. Example:
     * while the service plays another playlist, isPlaying is true but the play button stays
     * visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Explains the need to write system settings, then opens the system screen for this package.
     * That screen returns with request code 50 to onActivityResult, which continues to
     * requestRingtonePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int item) {
        permissionGroup = ringtoneType;
        permissionItem = item;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionGroup = -1;
                        permissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionGroup = -1;
                permissionItem = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service, carrying over its current track and playback state when
     * the service is already on the same list. If the service holds a different list, it returns
     * without touching the service at all.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureInitialized();
                // Note that this compares with the playlist field, which the receivers have
                // already set to newPlaylist before calling. When the service's list equals it,
                // the index step is skipped.
                if (!activePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist is left as it is.
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int curTrack = activePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Otherwise the current item is looked up in the new list,
                    // first as an item and then by uri, with -1 when nothing matches.
                    if (curTrack == -1 ||
                            !AudioItem.areSame(activePlaylist.getItem(curTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            curTrack = newPlaylist.indexOf(currentTrack);
                            if (curTrack == -1)
                                curTrack = newPlaylist.indexOfUri(currentTrack.uri);
                        } else {
                            curTrack = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(curTrack)) newPlaylist.setCurrentIndex(curTrack);
                }
                // Copies the service's state so the list can show the right playing or paused
                // icons before any broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, then stores it under REPEAT_MODE
     * with a synchronous commit. The playlist receivers set repeatMode back to OFF on each load.
     * The message is shown only when it is non-empty, so menu items pass null to stay silent.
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

        if (message != null && message.length() > 0) showToast(message);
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
     * Asks the manager to rebuild the playlist from the resource arrays and save it as JSON. A
     * blank playlist set up with the saved shuffle mode and repeat off is handed over through the
     * static setCurrentPlaylist before the service starts. Success comes back as
     * PLAYLIST_EXPANDED; failure comes back as ERROR with ERROR_EXPANDING. Both end the refresh
     * indicator started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio188094_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio188094/radio_playlist_58";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio188094_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio188094_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio188094_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio188094_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio188094_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio188094_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist, so the same adapter
     * object stays attached. The saved scroll position is applied each time. Then any auto-play
     * request is carried out if the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter2 adapter = new PlaylistAdapter2(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio188094);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on some other list,
            // so it never interrupts playback in progress. Example: autoPlayTrack 5 while the
            // service is paused on this list plays nothing, yet the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Settings shared under the AudioActivity file name, holding PLAYLIST_MODE and REPEAT_MODE.
     * These are kept apart from the per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order: the saved PLAYLIST_MODE, the local playlist, the
     * service, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Scrolls to the saved listIndex, or to row 0 when none is saved.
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

    /**
     * Records the first fully visible row. It is -1 when no row is fully visible, which is stored
     * as 0. The playlist's state and current index are stored too when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == -1) listPos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPos);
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
     * If the refresh item exists, its action view is expanded now and nothing is deferred.
     * Otherwise progressActive is set, and onCreateOptionsMenu expands the item once the menu is
     * built.
     */
    private void showRefreshAction() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        progressActive = startProgress;
    }

    /**
     * Also clears progressActive, so a menu built later does not restart the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * False whenever the service is not bound or no playlist has loaded yet.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Syncs the title, time and buttons with the service, but only while it plays this screen's
     * list. The title is set only when no title view is cached, which is why playTrack clears that
     * cache.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00" rather than formatted.
                String timeString = "0:00";
                if (currentPos != -1) {
                    timeString = TimeFormatter.format(currentPos);
                }

                setCurrentTimeText(timeString);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the one-second progressUpdater loop, which keeps rescheduling itself
                    // while playback continues.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the current playlist to the manager through the static setter, then starts a SAVE
     * request for the same JSON file. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.action.SAVE", null,
                this, Radio188094_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio188094_playlist.json");
        Radio188094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Below Android M apps may always write system settings, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Brings cache records in line with the files on disk and with what the service is playing,
     * and tells the list to redraw when anything changed. The activity field must be set before
     * execute, because doInBackground reads the playlist and both services through it. The result
     * is a Boolean that is true when any record was changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio188094 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean modified = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                // NetworkState.isDownloadAllowed is the gate used below for starting queued
                // downloads; the isAvailable result is not consulted later in this method.
                boolean cellularAllowed = NetworkState.isAvailable();
                boolean wifiAllowed = NetworkState.isDownloadAllowed();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean playlistActive = playlist.isSameAs(service.getPlaylist());
                    // When this list is not the service's, the loop still runs the file checks,
                    // but the status step at its end is skipped because it also needs
                    // playlistActive.
                    AudioItem currentTrack = playlistActive ? service.getCurrentItem() : AudioItem.empty();

                    int numTracks = playlist.size();
                    for (int j = 0; j < numTracks && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean active = item.isSameAs(currentTrack);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cachedItem = cacheService.getCacheItem(uri);
                                // A record marked complete whose file name is empty or whose file
                                // is gone is set back to incomplete.
                                if (cachedItem.complete) {
                                    // Make sure the file is actually cached
                                    boolean hasCache = false;
                                    if (cacheService != null && cachedItem.fileName != null
                                            && cachedItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cachedItem.fileName)).exists()) {
                                        hasCache = true;
                                    }

                                    if (!hasCache) {
                                        cacheService.setComplete(uri, false);
                                        modified = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file is actually cached
                                    boolean hasCache = false;
                                    if (cacheService != null && cachedItem.fileName != null
                                            && cachedItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cachedItem.fileName)).exists()) {
                                        hasCache = true;
                                    }

                                    if (hasCache) {
                                        cacheService.setComplete(uri, true);
                                    } else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                                // Reads state from the CacheItem fetched before the updates above,
                                // so changes made in this pass do not affect the checks below.
                                CacheItem.CacheState cacheState = cachedItem.state;
                                // Queued tracks are sent for download only when downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams.
                                if (wifiAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.requestDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !active) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Set the status for the track that's loaded
                            if (playlistActive && active) {
                                if (service.isPlaying()) {
                                    // Playing
                                    if (service.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (service.isPaused()) {
                                    // Paused
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int numTracks = playlist.size();
                    for (int j = 0; j < numTracks && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cachedItem = cacheService.getCacheItem(uri);
                                if (cachedItem.complete) {
                                    // Make sure the file is actually cached
                                    boolean hasCache = false;
                                    if (cacheService != null && cachedItem.fileName != null
                                            && cachedItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cachedItem.fileName)).exists()) {
                                        hasCache = true;
                                    }

                                    if (!hasCache) {
                                        cacheService.setComplete(uri, false);
                                        modified = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file is actually cached
                                    boolean hasCache = false;
                                    if (cacheService != null && cachedItem.fileName != null
                                            && cachedItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cachedItem.fileName)).exists()) {
                                        hasCache = true;
                                    }

                                    if (hasCache) {
                                        cacheService.setComplete(uri, true);
                                    } else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null)
                    cacheService = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;
            // Skips the redraw after cancellation or when nothing changed. The recycler view is
            // checked because this runs on the main thread after the task, when the view may
            // already be gone.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Reflects the audio service's local broadcasts in the controls. Every broadcast is ignored
     * unless the service is playing this screen's list, so another list's state never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared: the title is refreshed, pause is shown early,
                    // any blink is stopped with the time made visible again, and the time is reset
                    // to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        // Stopping the blinker alone could leave the time hidden mid-blink, so
                        // each stop is followed by making it visible.
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On pause, the time display starts blinking until a Playing, Preparing or
                    // Stopped broadcast stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, a no_track title is kept; any other title is cleared to an
                        // empty string.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Update the list to hide or show the appropriate icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED always updates the time text; the seek bar moves only if it has
                // been looked up, which happens in the Stopped branch.
                if (seekBar == null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real title is
                // shown as empty instead, unless the current status is already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                // Playback errors replace the title with the error message; a null message changes
                // nothing.
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist is installed, a
     * missing one triggers expansion, and an expansion error ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service is
                // bound and either has no list or holds one the same as the old local list. Note
                // that the && binds tighter than ||.
                boolean playlistLoaded = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistLoaded = false;
                }
                // Each loaded playlist starts with repeat OFF and the saved shuffle mode, whatever
                // the file held.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist temp = Radio188094_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Saves straight after loading; PLAYLIST_EXPANDED skips this step, because
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    // audioService is non-null here, because playlistLoaded can be true only when
                    // the service was bound.
                    if (playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service restored in the paused state would otherwise show a steady time
                    // display, so the blink is restarted.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistLoaded = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistLoaded = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist temp = Radio188094_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra(
                        "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws if the status extra does not name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            hideRefreshAction();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to AudioService. On connect it takes the service reference, syncs the controls,
     * and shares this screen's playlist with the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference may come back null, which is why each later use checks audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is handed this screen's playlist
                // without starting playback.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance. Both then share one object, so the current index and
                    // state stay in step.
                    if (playlist.isSameAs(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(activePlaylist);
                    }
                }

                // Auto-play requests that refreshAdapter left pending, because the service was not
                // bound yet, are carried out here, under the same stopped/paused check.
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playingPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canStart) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing the selected track
                    if (canStart) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it sets cacheBound and runs the two cache-file calls each
     * time it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switchFile is called before mergeAndDelete, and that order is kept on every connect.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio188094_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Also clears pendingPlaylistLoader.
            pendingPlaylistLoader = null;
        }
    };

    /**
     * Despite its name, it blinks the elapsed-time view. The Paused branch starts it, and the
     * other state branches stop it and make the view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the time text, and the seek bar when it has been found, from the service position.
     * It reposts itself after 1000 ms on the same view while the service keeps playing. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    seekBar.setProgress(currentPos);
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays entry track of this list through the service's play action. The item is taken from the
     * adapter, so a null adapter or a missing item stops here, after only the list's current index
     * has changed. Nothing is sent while the service is unbound.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(track);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", track);
            startService(playIntent);

            // Clearing the cached title view makes the next updatePlaybackUi fetch the new
            // now-playing text, since it sets the title only when no view is cached.
            trackTitleView = null;

            // If the service isn't bound, bind it
            if (!serviceBound) {
                bindRequested = true;
                // A reference held from an earlier connection can outlive the binding, so the play
                // intent is also used to bind again; onServiceConnected then refreshes the UI.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio188094");
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        String name = "Radio".toLowerCase() + "_" + "event";
        return name;
    }

    /**
     * Builds the row menu. Each entry's group says what to do and its item id is the row position,
     * which onContextItemSelected reads back as the playlist index. Info is offered only for a
     * real item, and the ringtone entry also needs a telephony device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, which may be the same
     * object, and commits it as PLAYLIST_MODE so getPlaybackMode returns it on the next load.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) activePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If access is now
        // granted and a request is pending, the flow moves on to the storage permission step.
        // Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionGroup != -1 && permissionItem != -1) {
                    requestRingtonePermission(permissionGroup, permissionItem);
                }
            } else {
                permissionGroup = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop need a bound service; previous and next
     * fall back to moving the local list when the service is not on it.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's list to the service first, then resumes at the
                // list's current index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int track = 0;
                if (playlist != null) track = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio188094");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String stopAction = audioService.getStopAction();
                Intent intent = new Intent(stopAction, null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Without the service on this list, previous and next only move the local current
                // index and redraw the rows; no audio starts.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaybackMode
            // reports.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
            // the mode is read as OFF, so the tap sets ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Maps a service track type to its display name: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Runs the row action chosen from the context menu. The item id is the playlist position and
     * the group selects the action. Every known group returns true; any other group falls through
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int item = menuItem.getItemId();
        if (item != -1) {
            int menuGroup = menuItem.getGroupId();
            switch (menuGroup) {
                // Track info: the item is stored and the progress dialog shown, and
                // onPrepareDialog then starts the lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem pendingTrackItem = playlist.getItem(item);
                        if (pendingTrackItem != null) {
                            this.pendingTrackItem = pendingTrackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                case 4:
                    if (shareAllowed) {
                        Intent audioIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item);
                            if (audioItem != null) {
                                String listeningToSong = buildNowPlayingText(audioItem);
                                // Do a little trickery to show the "Listening to" string
                                // with a default string if no track's loaded
                                if (listeningToSong.length() == 0) {
                                    listeningToSong = getString(R.string.listening_to,
                                            AppLabels.getAppName(this, accentColor));
                                }

                                audioIntent = new Intent(Intent.ACTION_SEND);
                                audioIntent.setType("text/plain");
                                audioIntent.putExtra(Intent.EXTRA_TEXT, listeningToSong);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (audioIntent != null) startActivity(audioIntent);
                    }
                    return true;
                // Groups 1 to 3 first make sure the app can write system settings; once it can,
                // the storage permission step follows.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestRingtonePermission(1, item);
                        else
                            requestWriteSettingsPermission(1, item);
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestRingtonePermission(2, item);
                        else
                            requestWriteSettingsPermission(2, item);
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestRingtonePermission(3, item);
                        else
                            requestWriteSettingsPermission(3, item);
                    }
                    return true;
                // Groups 11 to 19 follow the same rule that the item id is the playlist position.
                case 14:
                case 15:
                    playTrack(item);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188094");
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem pendingTrackItem = playlist.getItem(item);
                        if (pendingTrackItem != null && pendingTrackItem.isDownloadable() &&
                                !pendingTrackItem.type.isLiveStream()) {
                            // Without a bound cache service, the request goes through a DOWNLOAD
                            // intent with AUTOPLAY false; otherwise the service is called
                            // directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                        pendingTrackItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(pendingTrackItem.uri);
                            }
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem pendingTrackItem = playlist.getItem(item);
                        if (pendingTrackItem != null) {
                            audioCacheService.cancelDownload(pendingTrackItem.uri);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem pendingTrackItem = playlist.getItem(item);
                        if (pendingTrackItem != null && pendingTrackItem.isDownloadable() &&
                                !pendingTrackItem.type.isLiveStream()) {
                            // Download then play: a PendingIntent for AudioService's PLAY action
                            // is built carrying the track index, playlist id, manager prefix,
                            // title, and a nested PendingIntent that reloads this playlist. It is
                            // handed to the cache service's download call, or sent as the
                            // AUTOPLAY_INTENT extra when the service is unbound.
                            int playDynamicRequest = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = pendingTrackItem.title;
                            final Intent playDynamicIntent = new Intent(
                                    "com.mivorio.dev278432.app416902.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playDynamicIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", item);
                            playDynamicIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playDynamicIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
                                        playlist.id);
                            playDynamicIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio188094_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playDynamicIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
                            Intent playlistIntent = Radio188094_PlaylistManager.createLoadIntent(this,
                                    "Radio188094_playlist.json");
                            playDynamicIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    playDynamicRequest, playDynamicIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(pendingTrackItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                            pendingTrackItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio188094");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Resets the saved progress of the entry to 0. If it is the service's current
                // track on this list, the service's position is reset too. The list redraws only
                // when something was reset.
                case 18: {
                    boolean needsRefresh = false;
                    AudioService service = audioService;
                    if (service != null && playlist != null) {
                        boolean playingThisSong = playlist.isSameAs(service.getPlaylist()) &&
                                playlist.isCurrentIndex(item);
                        if (playingThisSong) {
                            service.playerType = 3;
                            service.setAutoPlay(false);
                            service.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(item), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                // Pause, for group 16, and stop, for group 17, act only when the entry is the
                // service's current track on this list.
                case 16: {
                    AudioService service = audioService;
                    if (service != null && playlist != null) {
                        boolean playingThisSong = playlist.isSameAs(service.getPlaylist()) &&
                                playlist.isCurrentIndex(item);
                        if (playingThisSong) {
                            service.playerType = 3;
                            service.setAutoPlay(false);
                            Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 17: {
                    AudioService service = audioService;
                    if (service != null && playlist != null) {
                        boolean playingThisSong = playlist.isSameAs(service.getPlaylist()) &&
                                playlist.isCurrentIndex(item);
                        if (playingThisSong) {
                            service.playerType = 3;
                            service.setAutoPlay(false);
                            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem pendingTrackItem = playlist.getItem(item);
                        if (pendingTrackItem != null) {
                            // Deletes the downloaded file through a DELETE intent when the cache
                            // service is unbound, otherwise by calling it directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                        pendingTrackItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteDownload(pendingTrackItem.uri);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev278432.app416902.R.string.Radio188094_activity_title);

        // The play, pause and stop buttons live in the radio_controls layout, so the stub must be
        // inflated before they are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find the play button and add a click handler
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list must have its layout manager before refreshAdapter runs, because
        // restoreScrollPosition scrolls through it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppLabels.getLabelId(this);

        boolean showTrackInfoDialog = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup still running when the activity was destroyed sets showTrackInfoDialog,
            // which makes the load below use a maximum age of 0.
            if (pendingTrackItem != null) showTrackInfoDialog = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean newIntent = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; after recreation it is ignored, so
            // the same track is not started again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            newIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from a notification plays track 0 once both list and
        // service are ready.
        autoPlayPending = bundle == null && !newIntent;

        // While the manager is already busy, no second load starts; the screen only restores the
        // refresh state and waits for its broadcast.
        if (!Radio188094_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio188094_track_types,
                    R.array.Radio188094_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean localLoad = showingTrackInfo || showTrackInfoDialog;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // A maximum age of 0 is passed when track info is being restored; otherwise the
                // saved playlist may be up to a day old.
                if (localLoad) maxAge = 0L;
                startPlaylistLoad(maxAge);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // with the saved shuffle mode and repeat off.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio188094/radio_playlist_58";
                expander = expander.addTracks(this, R.array.Radio188094_track_files,
                        R.array.Radio188094_track_titles,
                        R.array.Radio188094_track_descriptions, R.array.Radio188094_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // The service is usually not bound yet at this point, so any auto-play waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio188094_track_types,
                        R.array.Radio188094_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show that a refresh is happening
            if (Radio188094_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Set volume control stream to STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, rootView);

        // Get the initial screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The sentinel makes applyToolbarColors use the toolbar theme's primary colour until a
        // swatch arrives.
        applyToolbarColors(0xFFFFFFFF);
    }

    /**
     * Ids for the two managed dialogs, used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_PROGRESS = 3;

    /**
     * Creates the two managed dialogs. Their contents are filled, and the lookup started, in
     * onPrepareDialog, which runs each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup task, with interruption, and forgets the
                        // item. When no task is set, the listener does nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up child views in it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev278432.app416902.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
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
     * Inflates the menu and decides which of the share and refresh items stay. A refresh that was
     * wanted before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            // Force the share action to be showAlways
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev278432.app416902.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class is called with the inflater, the menu and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, rootView);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. A false itemHandled passes the item on to the superclass, which
     * happens for the shuffle items, for repeat items when no playlist exists, and for unknown
     * ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffle;
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(shuffle, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(shuffle, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.share: {
                String listeningToSong = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the uri for remote tracks. Without a track in the
                // service it uses the list's current entry, and with neither it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        listeningToSong = getString(R.string.listening_to, trackTitle);

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (listeningToSong.length() > 0) listeningToSong = listeningToSong + " ";
                        listeningToSong = listeningToSong + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToSong = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Do a little trickery to show the "Listening to" string
                // with a default string if no track's loaded
                if (listeningToSong.length() == 0) {
                    listeningToSong = getString(R.string.listening_to,
                            AppLabels.getAppName(this, accentColor));
                }

                Intent audioIntent = new Intent(Intent.ACTION_SEND);
                audioIntent.setType("text/plain");
                audioIntent.putExtra(Intent.EXTRA_TEXT, listeningToSong);
                startActivity(audioIntent);
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // This item only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188094");
                break;
            }
            default:
                itemHandled = false;
        }
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position and state on every pause, so a later restoreScrollPosition can
        // return to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it copies the saved fields into the
     * views; for progress it starts the lookup that will show track info when it ends.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section below follows the same rule: heading, divider and text are shown when
            // the text is non-empty, and all three are hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; an earlier scrollTo could
                        // be clamped while the text has no height yet.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem activeTrackItem = pendingTrackItem;
            if (activeTrackItem != null) {
                // Live streams are queried through StreamInfoTask unless their uri equals
                // lastBadHtml, in which case info is shown at once with empty metadata.
                if (activeTrackItem.type.isLiveStream()) {
                    // Does this HTML look different than what we've tried previously?
                    if (isNotLastBadHtml(activeTrackItem.uri)) {
                        pendingTrackItem = activeTrackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio188094MetadataListener(this, activeTrackItem));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{activeTrackItem.uri});
                    } else {
                        showTrackInfo(activeTrackItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = activeTrackItem;
                    // One callback serves both the asset and the remote lookups and passes its
                    // metadata to showTrackInfo.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadata(StreamMetadata metadata) {
                            showTrackInfo(activeTrackItem, metadata);
                            removeDialog(DIALOG_PROGRESS);
                        }
                    };
                    if (activeTrackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String trackPath = activeTrackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (folder != null && !"".equals(folder))
                                trackPath = folder + "/" + trackPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(activeTrackItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{activeTrackItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes equal the menu group from requestRingtonePermission: 1 and 2 keep their
     * type and 3 becomes type 4. An empty result, as with an interrupted request, counts as
     * denied. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionGroup = -1;
        permissionItem = -1;
    }

    /**
     * For expandable lists, refreshes ads and follows the manager's status: EXPANDED expands
     * again, SAVED reloads with a one-day maximum age, and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio188094_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * The flag stays set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, the dialog fields, the refresh flags and the status text. The
     * dialog's live scroll offset is read first, so the restored dialog reopens at the same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so a
     * repeated start does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service isn't bound, bind it
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind uses the service's START action with player type 3; onServiceConnected then
            // shares the playlist.
            final Intent intent = new Intent(
                    "com.mivorio.dev278432.app416902.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver for the audio service's broadcasts
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register the receiver for the ringtone service's broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register the receiver for the playlist manager's broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls from whatever service reference is held.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only expandable lists are saved, and not while the manager is already saving one.
        if (playlistExpandable && !Radio188094_PlaylistManager.isSaving(this)) savePlaylist();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // bindRequested is reset along with serviceBound, so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on the next use, in case the layout changed while stopped.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh indicator; a manager broadcast that arrives after the receivers are
        // unregistered is never seen.
        hideRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int dark) {
        if (vibrant != 0xFFFFFFFF) {
            toolbarColor = vibrant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(dark);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
