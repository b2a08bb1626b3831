/*
 * Drives a radio station screen: a track list built from resource arrays, mini player controls,
 * and context and options menus that act on a bound AudioService, an AudioCacheService and the
 * Radio83239_PlaylistManager service. onStart binds both services and registers three local
 * receivers, and onStop undoes this. Expandable playlists are loaded, expanded and saved through
 * the manager, and PlaylistManagerReceiver turns the manager's broadcasts into adapter and service
 * updates. Player state comes back through AudioServiceReceiver to the title, time, buttons and
 * blink timer. Ringtone requests pass a write-settings check and then a storage-permission check
 * before reaching SetRingtoneService.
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

public class Radio83239 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {

    /**
     * Starts at -1, and onCreate replaces it with AppLabels.getLabelId. After that it is only
     * passed to AppLabels.getLabel to build the share fallback text, so -1 means it is not yet
     * resolved.
     */
    int themeColor = -1;

    // Pending permission request
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position paired with pendingPermissionRequest. Both hold -1 when nothing is
     * pending, and every dialog exit, permission result or write-settings return resets them
     * together.
     */
    private int pendingPermissionItem = -1;

    /**
     * Re-read from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True from the cache service's onServiceConnected until its disconnect or the unbind in
     * onStop; onStart binds only while this is false.
     */
    private boolean cacheBound;
    /**
     * Set from the binder on connect. While it is null, the download and delete context actions
     * start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Obtained once in onCreate. All three receivers registered in onStart and removed in onStop
     * go through this instance, so their broadcasts stay inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    private CacheListener cacheServiceRef;
    /**
     * Cancelled with interrupt and cleared in onStop, so a background cache sync does not outlive
     * the visible activity.
     */
    private CacheSyncTask loadTask;

    /**
     * Created lazily by showToast and then reused, so mode toasts in quick succession replace each
     * other's text instead of queuing.
     */
    private Toast toast = null;

    /**
     * Control tint that applyToolbarColor keeps when neither a theme color nor a supplied color is
     * available; the default is a mostly opaque white.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Derived from primaryColor through ThemeUtils when the toolbar theme attribute resolves;
     * otherwise it equals primaryColor.
     */
    private int secondaryColor = 0xdfffffff;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while needRefreshAction is set. Null means the menu is not
     * built yet or the item was removed; in that case showRefreshAction and hideRefreshAction only
     * record the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    // Is a playlist expander needed?
    private boolean playlistExpandable;

    // Do any reachable parent activities use the toolbar?
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Toolbar color taken from the extracted swatch
    private int toolbarColor;

    /**
     * Tints the play, pause and stop icons and colors the title and time texts with one color.
     * Passing -1 uses the theme's primary color, or keeps the previous primaryColor when the
     * toolbar theme attribute does not resolve.
     */
    private void applyToolbarColor(int themeColor) {
        // Zero means the toolbar_theme attribute is not set, so no themed context can be built and
        // both theme lookups are skipped.
        int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        // Calculate button/title text color
        if (themeColor == -1) {
            // Example: onCreate calls this with -1 before any swatch exists, so the controls take
            // the theme's primary color until onToolbarSwatchReady supplies defaultColor.
            if (currentTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentTheme));
            }
        } else {
            primaryColor = themeColor;
        }

        // Starts as a copy so it has a value even when no toolbar theme is present.
        secondaryColor = primaryColor;
        if (currentTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentTheme), primaryColor);
        }

        // Each view is looked up and null-checked on its own, because the controls come from a
        // ViewStub whose inflation may have produced nothing.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called with the extracted toolbar swatch. A swatch of -1 means none, so the controls keep
     * their background and only the tint is reapplied, using defaultColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // Use this color for the music controls
        if (swatchColor != -1) {
            // Kept in toolbarColor as well as being painted onto the controls bar.
            toolbarColor = swatchColor;

            LinearLayout contentControls = (LinearLayout)findViewById(R.id.music_controls);
            if (contentControls != null) {
                contentControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(defaultColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Load the array of parent class names
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView reports -1 for a view with no adapter position, so negative values are
        // dropped before the playlist is touched.
        if (position < 0) return;
        // Starting playback is followed by a Radio/Play analytics event under this activity's
        // name.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83239");
    }

    /**
     * Returns "radio_event": the lowercase "radio" followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Build the "listening to" text from the audio item fields
     * @param item the audio item, may be null
     * @return the text to share
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        // Example: title "Song", artist "Ann", no album and year "1999" gives "Song (Ann, 1999)";
        // with only the album "Live" it gives "Song (Live)". The result is then passed through the
        // listening_to format string.
        if (item != null) {
            title = item.title;
            if (title != null) {
                // Force 0-length from null
                if (title.length() <= 0) {
                    title = "";
                }
            } else {
                // Force 0-length from null
                title = "";
            }
            // With a title, the metadata and, for remote items, the URI are appended. Without a
            // title the URI stands alone, so a remote item with no title is shared as its address
            // only.
            if (title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the entries are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                    title = text;
                }

                // Append the URI if the item wants it shared
                if (item.isRemote()) {
                    String url = item.uri;
                    // The title is non-empty in this branch, so a single space always separates it
                    // from the URI.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }
            } else {
                // No title, use the URI
                title = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        } else {
            title = "";
        }
        // A null item, or an item with neither a title nor a URI, gives the format applied to an
        // empty string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Builds the long-press menu for a list row. Each entry uses the row position as its item id
     * and the action as its group id, which onContextItemSelected reads back: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Nothing is added for an out-of-range position or when no playlist is loaded, so the menu
        // stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a telephony radio; the notification and
            // alarm entries need only their flags.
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

    /**
     * Dispatches context-menu actions by group id, with the item id carrying the playlist
     * position. An id of -1 or an unknown group goes to the superclass, and every handled group
     * returns true even when it ended up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // An item id of -1 cannot be a list position, so such items belong to other menus.
        if (position == -1) return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        // The progress dialog's onPrepareDialog reads trackInfoItem to start the fetch, so the
        // item must be stored before showDialog is called.
        if (groupId == 6) {
            // Show the track's info
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Set by the play-type actions so that a single analytics event is logged after the
        // switch.
        boolean logPlay = false;
        switch (groupId) {
            // Groups 1 to 3 share one flow: the write-settings permission first, then the storage
            // permission inside setRingtoneIfPermitted, then SetRingtoneService. The group number
            // doubles as the pending type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(1, position);
                    } else {
                        // Ask to allow writing settings first
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(2, position);
                    } else {
                        // Ask to allow writing settings first
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(3, position);
                    } else {
                        // Ask to allow writing settings first
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Builds the same listening-to text as the options-menu share, but from the
            // long-pressed row instead of the current track.
            case 4: {
                if (!shareEnabled) break;

                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        // Selected item not found
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Download-then-play for a remote, non-live track. An AudioService PLAY intent for
            // this position is wrapped in a PendingIntent and handed to the cache service as the
            // autoplay action.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps this play intent and
                        // the playlist load intent from matching an earlier PendingIntent and
                        // reusing its extras.
                        final int requestCode = RequestCodes.next();
                        Playlist selectedPlaylist = playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null,
                                this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (selectedPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83239_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        }
                        // The playlist manager's load intent for the saved JSON file travels to
                        // the audio service as a PendingIntent extra.
                        Intent loadIntent = Radio83239_PlaylistManager.createLoadIntent(this, "Radio83239_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags of 0 mean that an existing matching PendingIntent is returned
                        // unchanged rather than updated.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (autoPlayIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            logPlay = true;
                        } else {
                            // Could not start audio service
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with autoplay off; items that are local or live streams are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Check if download is needed
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service, and there is no intent fallback as there
            // is for the download and delete groups.
            case 13: {
                if (playlist == null || audioCacheService == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Groups 14 and 15 both start the row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                logPlay = true;
                break;
            // Groups 16 and 17 also switch autoplay off before sending the pause or stop action. A
            // row that is not the service's current track is ignored.
            case 16:
                // Pause only if the selected track is the one being played
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop only if the selected track is the one being played
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restarts a track from the beginning. For the service's current track the player
            // position is reset as well as the cached progress; for any other row only the cached
            // progress is zeroed. The list is redrawn when either happens.
            case 18: {
                boolean updateAdapter = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the download through the bound cache service, or else starts the service
            // with a DELETE intent for the item's URI.
            case 19: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play-type groups 11, 14 and 15 reach this point with logPlay set.
        if (logPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio83239");
        }
        return true;
    }

    /**
     * Try setting the desired ringtone type or queue a request to
     * have the needed permissions granted.
     * @param type 1 ringtone, 2 notification sound, 3 alarm sound
     * @param position the track position in the playlist
     */
    private void setRingtoneIfPermitted(final int type, final int position) {
        // The type and position are recorded before the check, because onRequestPermissionsResult
        // receives only the request code and must find the row again.
        pendingPermissionRequest = type;
        pendingPermissionItem = position;
        // Check if the external storage permission is already granted
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Already granted: the type maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        // TYPE_ALARM, and the pending fields are cleared at once.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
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
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        } else {
            // The type itself is the permission request code. Example: a notification sound for
            // row 5 is requested with code 2, and onRequestPermissionsResult case 2 calls
            // setRingtone(5, TYPE_NOTIFICATION).
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user and wait for the response
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // The positive and negative buttons share this listener. Only
                            // BUTTON_POSITIVE goes on to the system prompt; anything else drops
                            // the pending request.
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83239.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Ask the user to allow writing the system settings, then
     * open the system screen for it.
     * @param type 1 ringtone, 2 notification sound, 3 alarm sound
     * @param position the track position in the playlist
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Stored first because the answer arrives later in onActivityResult with request code 50,
        // which resumes through setRingtoneIfPermitted using these fields.
        pendingPermissionRequest = type;
        pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // write-settings toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Show a confirmation dialog with the specified text, click and cancel listeners.
     * @param message The text of the message
     * @param cl Listens for who clicked the button
     * @param cancelListener The button was cancelled or the back key was pressed
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener cl,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers tell them apart by the button id passed to
        // onClick; back presses and outside taps go to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, cl)
            .setNegativeButton(android.R.string.cancel, cl)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Set in onServiceConnected. It is kept after onStop unbinds and only set to null in
     * onDestroy, so serviceBound, not a null check, tells whether the binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared by the unbind in onStop. It stops onStart from
     * binding twice before the connection callback arrives.
     */
    private boolean bindRequested = false;
    /**
     * Context-menu feature flags: ringtone, notification and alarm start off and share starts on,
     * and this class never changes any of them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides whether the share options item is shown as a toolbar icon or removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Cached lookups of the title and time texts. trackTitleView is reset to null in playTrack and
     * onStop to force a fresh lookup.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Read and then flipped by blinkRunnable on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. Listener callbacks use it to move dialog changes onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up lazily because the controls come from a ViewStub; updatePlayPauseButtons shows
     * play and pause one at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Sets up the screen, restores saved state, picks the playlist source and records any autoplay
     * request. Autoplay itself runs later, from updateAdapter or from the service connection,
     * whichever finds both a playlist and a bound service.
     */
    @Override
    public void onCreate(Bundle xb) {
        super.onCreate(xb);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83239_activity_title);

        // The radio controls layout is put into the ViewStub. An inflated id of -1 leaves the
        // inflated root with its own id.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            View root = vs.inflate();
            if (root == null) {
                // Controls could not be loaded
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list must exist before any path below calls updateAdapter or playTrack, because both
        // read recyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        layoutManager = llm;
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means the label id has not been resolved yet.
        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }

        // Restore the saved instance state
        boolean showingInfo = false;
        // Each key read here is written by onSaveInstanceState. A non-null trackInfoItem means a
        // track info fetch was in progress when the activity was destroyed.
        if (xb != null) {
            showingTrackInfo = xb.getBoolean("ShowingTrackInfo");
            lastBadHtml = xb.getString("LastBad7Html");
            trackInfoItem = xb.getParcelable("GettingTrackInfo");
            // Track info was being fetched
            showingInfo = (trackInfoItem != null);
            trackInfoTitle = xb.getString("TrackInfoTitle");
            trackInfoAlbum = xb.getString("TrackInfoAlbum");
            trackInfoArtist = xb.getString("TrackInfoArtist");
            trackInfoYear = xb.getString("TrackInfoYear");
            trackInfoShoutcast = xb.getString("TrackInfoShoutcast");
            trackInfoDescription = xb.getString("TrackInfoDescription");
            trackInfoScrollY = xb.getInt("TrackInfoScrollY", 0);
            statusText = xb.getString("StatusText");
            // The last title is put back at once instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = xb.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = xb.getBoolean("NeedRefreshAction");
            playlistExpandable = xb.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start. After recreation it is forced to -1,
            // so a rotation does not restart the track.
            autoPlayTrack = xb == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Setup flag to play if the activity is new and not returning
        // from the notification bar.
        initialAutoPlay = (xb == null);
        // Do not play if launched from the notification bar
        if (fromNotification) {
            initialAutoPlay = false;
        }

        // When the manager is idle, an expandable playlist is loaded from its saved JSON, and any
        // other playlist is built directly from the resource arrays. When the manager is busy,
        // only the flags are set and its pending broadcast delivers the playlist.
        if (!Radio83239_PlaylistManager.isLoading(this)) {

            // Figure out if playlist expander is needed
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83239_track_types,
                    R.array.Radio83239_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000, passed to the
                // manager as the maximum age of the saved playlist.
                long maxAge = 1 * 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || showingInfo) {
                    // Don't wait to refresh if showing track info
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // For a playlist that does not expand, the titles, descriptions, types and files
                // come from parallel resource arrays and the playlist is ready immediately.
                Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);
                playlistExpander.path =
                        "Radio83239/radio_playlist_33";
                Playlist.PlaylistExpander tracks = playlistExpander.addTracks(this,
                        R.array.Radio83239_track_files,
                        R.array.Radio83239_track_titles,
                        R.array.Radio83239_track_descriptions,
                        R.array.Radio83239_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
            }
        } else {
            // On recreation the saved flags already hold these values, so they are recomputed only
            // on a fresh start.
            if (xb == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83239_track_types,
                        R.array.Radio83239_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the expander is running show the busy icon
            if (Radio83239_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the display rotation at creation; the controls are then tinted with the theme
        // color until a swatch arrives.
        rotation();

        // Dim the icons and titlebar until color swatch is loaded
        applyToolbarColor(-1);
    }

    /**
     * On return from the stopped state, an expanded playlist is expanded again from resources and
     * a saved one is reloaded with the one-day age limit. Any other manager status is left as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh or reload an expandable playlist depending on the manager's status
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio83239_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1 * 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Stores the default display's rotation constant in displayRotation, which stays -1 if no
     * display is returned.
     */
    private void rotation() {
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    // Save the playlist through the playlist manager service
    private void savePlaylist() {
        // The playlist travels through the manager's static setCurrentPlaylist, not the intent, so
        // it must be set before startService; the intent only names the JSON file.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.action.SAVE", null,
                this, Radio83239_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83239_playlist.json");
        Radio83239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED falls
     * back to refreshPlaylist to rebuild the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.action.LOAD", null,
                this, Radio83239_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83239_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A self-rescheduling one-second tick. Each run shows the service position and posts itself
     * again only while the service is playing, so it stops on its own after a pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
              if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Reposted on whichever view is present: the seek bar if it has been found,
                    // otherwise the time text.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
              }
              else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                  setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                  setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
                }

              }

            }
        }
    };

    /**
     * Receives the bound AudioService, reconciles playlists with it and runs any deferred
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

            // With the flag set, later playTrack calls refresh the display through
            // updatePlaybackState instead of binding again.
            serviceBound = true;

            // Restore the player status
            updatePlaybackState();

            // If playback is paused re-start blinking
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist == null) return;

            if (audioService == null) return;

            // Three cases follow. If the service has no tracks, it takes this playlist. If it
            // holds the same playlist, the activity adopts the service's instance so its index and
            // state match the player. If it holds another playlist, that playlist is left alone.
            final Playlist servicePlaylist = audioService.getPlaylist();
            // Is there no playlist in the service?
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Service needs playlist from activity
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // Does the service hold the same playlist? Use its copy
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // An explicit AutoPlayTrack wins over the first-start autoplay. Both are cleared so a
            // later rebind does not start playback again. As in updateAdapter, autoplay starts
            // only when the service is idle or paused on another playlist.
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            final boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
            if (autoPlayTrack >= 0) {
                if (mayPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                initialAutoPlay = false;
            } else if (initialAutoPlay) {
                if (mayPlay) {
                    playTrack(0);
                }
                initialAutoPlay = false;
            }
        }

        // Only the flag is cleared; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Below API 23 no runtime grant is needed to write system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * On each connection the cache service is switched to audio_cache.dat and then mergeAndDelete
     * is called on this station's Radio83239_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83239_cache.dat");
        }

        // Clearing cacheBound lets the next onStart bind again.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * The list that is displayed and pushed to AudioService. Manager broadcasts replace it as a
     * whole, and so does the service's instance when both hold the same playlist.
     */
    private Playlist playlist;

    /**
     * Keeps the refresh item in the options menu; startProgressWhenReady below records a spinner
     * request made before that item existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh action view now if the menu exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu expands it later. The flag also survives
     * recreation through the saved state.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request, so a spinner
     * requested before the menu existed is cancelled as well.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the radio menu, promotes or removes the share item, and keeps the refresh item only
     * when needRefreshAction is set; the superclass overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the custom menu resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item;
            // Pop the share option out of the menu
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Get rid of the share menu item
            menu.removeItem(R.id.share);
        }

        // A deferred spinner request is finally applied here, once the refresh item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // With no refresh item, refreshItem must be null so that showRefreshAction and
            // hideRefreshAction fall back to the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used, after the base class's
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles share, current track, shuffle, repeat, refresh and stop. The shuffle items leave
     * handled false so the superclass also sees them, and the method returns true if either side
     * handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Share text prefers the live service state: its now-playing text, unless that is
                // the no_track placeholder, followed by the stream URI for a remote item. Without
                // an active service, the playlist's current item is formatted instead.
                if (audioService != null && audioService.isActive()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        // Add URL to text
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }

                // Falls back to "listening to" the app label when nothing else produced text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a playlist exists; otherwise they go
                // on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The scroll position is saved first because the PLAYLIST_EXPANDED reply calls
            // updateAdapter, which restores it.
            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83239");
                handled = true;
                break;
            // Sent as a startService intent for the service's stop action, whichever playlist is
            // playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Last title text that was set, kept even when the view is missing. It is saved in
     * onSaveInstanceState, and the receivers compare it against the no_track placeholder.
     */
    private String statusText;

    /**
     * Records the title in statusText first, then shows it, looking up the view only when it is
     * not cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view lazily; calls made before the controls exist change nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Points the list at the current playlist and restores the scroll position, then runs a
     * pending autoplay if the service is bound.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        // Tell the list to display the specified data using an adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both the click listener and
            // the context-menu listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter2(
                    this,
                    this,   // Track click listener
                    this,   // Context menu listener
                    playlist,
                    R.layout.audio_list_row_radio83239));
        } else {
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Do not try play before the service has been bound
        if (playlist == null || audioService == null) return;

        // Autoplay runs only when the service is stopped, or paused on a different playlist, so
        // returning to a screen that is already playing does not restart it. Example:
        // autoPlayTrack 3 with a stopped service plays track 3 and clears the request.
        if (autoPlayTrack >= 0) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                // Start the selected track playing
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (initialAutoPlay) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                // Start the track list playing
                playTrack(0);
            }
        } else {
            // With no request pending, initialAutoPlay is already false and nothing is left to do.
            return;
        }

        // Cleared after either branch, so autoplay is tried at most once per fresh start even when
        // the service was busy.
        initialAutoPlay = false;
    }

    /**
     * Selects the position, pushes the playlist to the service and starts its play action with
     * that index. The adapter must exist, because the item is fetched through it and a null item
     * ends the call before anything is sent.
     */
    private void playTrack(int position) {
        // Select the track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
        final AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (audioItem == null) return;

        // Use the service to play the specified track
        if (audioService != null) {
            final Playlist servicePlaylist = playlist;
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start service in case it isn't yet
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play intent carries the index and starts the service if needed; the same intent
            // is reused for binding when no binding is live.
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            startService(intent);

            // Force lookup of the title view
            trackTitleView = null;

            // When unbound, onServiceConnected calls updatePlaybackState once the bind completes.
            if (serviceBound) {
                // Show the new info
                updatePlaybackState();
            } else {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * updateView is the caller's idea of "playing". It is ANDed with isPlaylistActive, so a
     * service playing another playlist always leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean updateView) {
        final boolean playing = updateView && isPlaylistActive();

        // Setup controls based on service status
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
     * Gate used by the updates and receivers: service events are reflected only when the service's
     * playlist isSameAs this one.
     */
    private boolean isPlaylistActive() {
        // Is this playlist being managed by the service?
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }


    // The AudioService will update the playback state
    private void updatePlaybackState() {
        // Updates the title, time, progress timer and buttons from the service, but only when the
        // service holds this playlist.
        if (audioService == null || !isPlaylistActive()) return;

        if (audioService != null && audioService.isActive()) {
            // Update the track title
            if (trackTitleView == null) {
                // The title is taken from the service only when no title view is cached; playTrack
                // and onStop clear the cache to force this.
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Resume updating the time of playing old or new track
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Resume the progress timer
                if (currentTimeView != null) {
                    // Starts the one-second progressUpdater, but only once the time view has been
                    // found.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTime("0:00");
        }

        // The play/pause pair follows isPlaying, which updatePlayPauseButtons further restricts to
        // this playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Resolves the shuffle mode: the stored PLAYLIST_MODE preference wins, then the playlist's
     * mode, then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getPrefs();
        String storedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            result = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * An app-private preference file shared by the shuffle and repeat settings, separate from the
     * per-activity file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        // Holds both the shuffle and repeat settings.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    // Set the shuffle mode in the playlists and store it
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String toastMessage) {
        // Both the activity's playlist and the service's current playlist are updated, so the
        // change takes effect immediately whether or not this playlist is playing.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name so that getPlaylistMode can read it back with valueOf;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu calls pass null and stay silent; the shuffle indicator passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, and stores it under
     * REPEAT_MODE in the same preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Shows the message in the shared toast, creating the toast on first use; a null or empty
     * message is ignored.
     */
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
     * Scrolls to the saved listIndex from this activity's private preferences, or to 0 when none
     * has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }
    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, together with the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // Get SharedPreferences object only accessible to this activity
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    // Copy the playlist into the playback service, keeping the current track
    private void copyPlaylistToService(Playlist selectedPlaylist) {
        // Hands the selected playlist to the service while keeping the service's current track. If
        // the service holds a playlist that neither equals the activity's nor isSameAs the
        // selected one, the method returns early and leaves the service untouched.
        if (audioService != null && selectedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(selectedPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if it points at the
                    // item the service is actually playing. Otherwise the playing item is looked
                    // up in the new list, first as an item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Is the current track of the service playlist the one being played?
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find index from new selected playlist
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = selectedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = selectedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Update the selected playlist's current track
                    if (selectedPlaylist.isValidIndex(trackIndex)) {
                        // Example: the service plays the item that sits at index 4 in its copy but
                        // at index 2 in the new list, so indexOf returns 2 and the new list's
                        // current index becomes 2. A result of -1 leaves the index unchanged.
                        selectedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Preserve the old player state
                selectedPlaylist.playbackState = audioService.getState();
            }

            // Copy playlist into playback service
            audioService.setPlaylist(selectedPlaylist);
            // Player type 3 is set on every hand-over, as everywhere else in this class.
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's replies, which arrive only between onStart and onStop because
     * that is when the receiver is registered.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean autoPlay = false;
            if ("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided before playlist is replaced, by comparing the service's list
                // with the old one, so it tells whether the service was free or already on this
                // station.
                autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the playlist through its static current-playlist slot, not
                // the intent; if that slot is null, the screen is left unchanged.
                Playlist temp = Radio83239_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy modified playlist into playback service
                    copyPlaylistToService(playlist);

                    updateAdapter();

                    // Save the playlist for next time
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update indicators from new playlist
                    updatePlaybackState();

                    // If playback is paused re-start blinking
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so the list is rebuilt by expanding from the
                // resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the loaded case, with two differences: nothing is saved, because
                // refreshPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is hidden at the end.
                autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist temp = Radio83239_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy modified playlist into playback service
                    copyPlaylistToService(playlist);

                    updateAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved
            } else if ("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant. Only ERROR_EXPANDING is acted on
                // here, to stop the spinner that refreshPlaylist started.
                final String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // The playlist could not be expanded
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Non-null exactly while registered; onStop unregisters it and sets it to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Syncs the cache states with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, read from the worker thread; it must be assigned before execute
         * because doInBackground dereferences it immediately.
         */
        Radio83239 activity;

        /**
         * Walks every playlist item on a worker thread and corrects the cache entries. A complete
         * entry stays complete only while the network is available and its file exists. A plain
         * DOWNLOADED entry becomes complete or is reset to NONE. Queued downloads are restarted
         * when allowed. Returns true if anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                final boolean canUseNetwork = NetworkState.isAvailable();
                final boolean canDownload = NetworkState.isDownloadAllowed();

                // Adjust the states to match the audio service
                if (activity.audioService != null) {

                    // With a bound player, the current item is the service's when it is playing
                    // this playlist; otherwise AudioItem.empty() is used as the comparison value.
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    final AudioItem currentItem =
                            samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        // Cancellation is checked for each item, so the cancel(true) in onStop
                        // ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String sourceUriString = item.uri;

                            final boolean matchesCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(sourceUriString)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(sourceUriString);

                                if (cacheItem.complete) {
                                    if (!(canUseNetwork && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Mark pinned file as invalid
                                        activity.audioCacheService.setComplete(sourceUriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(sourceUriString, true);
                                    } else {
                                        // Remove missing file from cache
                                        activity.audioCacheService.setStatus(sourceUriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;
                                // A queued entry for a remote, non-live item is requested again
                                // when downloads are allowed. A PLAYING or STREAMING mark on any
                                // track other than the one the player is on is reset to STOPPED.
                                if (canDownload &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    final boolean needCache = item.isRemote() && !item.type.isLiveStream();
                                    if (needCache) {
                                        // Restart the download
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !matchesCurrent)) {
                                    // Reset has-been-playing status
                                    activity.audioCacheService.setStatus(sourceUriString, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Mirror the player state for the current track
                            if (samePlaylist && matchesCurrent) {
                                // The current track's entry becomes STREAMING or PLAYING while the
                                // player plays and PAUSED while it is paused; it is left untouched
                                // when the player is stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(sourceUriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUriString, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(sourceUriString, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and the play states are
                    // left as they are.
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String sourceUriString = item.uri;
                            if (activity.audioCacheService.isInCache(sourceUriString)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(sourceUriString);

                                if (cacheItem.complete) {
                                    if (!(canUseNetwork && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Mark pinned file as invalid
                                        activity.audioCacheService.setComplete(sourceUriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(sourceUriString, true);
                                    } else {
                                        // Remove missing file from cache
                                        activity.audioCacheService.setStatus(sourceUriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Runs on the main thread and redraws the list only when the walk changed something and
         * the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object obj) {
            // The boolean returned by doInBackground arrives boxed as a Boolean.
            final Boolean result = (Boolean)obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Does the cached file exist?
    private boolean cachedFileExists(String fileName) {
        // Returns false for a null or empty name or when the cache service is unbound; otherwise
        // the cache service maps the name to a path that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Each run applies the current blinkVisible and then flips it, so successive runs driven by
     * BlinkTimer alternate the time text between visible and invisible.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Started when playback pauses on this playlist; on Stopped, Preparing and Playing it is
     * stopped and the time is forced visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * True only when external storage reports MEDIA_MOUNTED, so read-only and all other states
     * count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Checks and forwards a set-ringtone request. Storage must be mounted, the position valid and
     * the item not a live stream, and TYPE_RINGTONE also needs a phone radio. The item, the
     * playlist folder and the type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Sanity checks
        if (!isExternalStorageMounted()) {
            final String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                // Must not be a live stream
                if (audioItem.type.isLiveStream()) {
                    final String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Must have phone service if setting a ringtone
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Selected item not found
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name of a RingtoneManager type for the error toasts. Any other value
     * throws IllegalArgumentException, and the callers here pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    // Play the first track when the activity starts fresh
    private boolean initialAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retaining;

    /**
     * Track index to play once the service is bound, taken from the AutoPlayTrack extra on a fresh
     * start; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Display rotation when the activity was created
    private int displayRotation = -1;

    /**
     * Supplies audio_main as the layout; onCreate later fills its ViewStub with the radio
     * controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Shared by all instances; isParentReachable uses it for the "material" check.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Binds both services and registers the local receivers. Each step is guarded, so a repeated
     * onStart without an onStop in between does not double anything up.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The user may have changed the selected audio player in settings
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // start in that gap does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

            // Setup a bind so we don't have to wait for onStartCommand().
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the five AudioService broadcasts; AudioServiceReceiver drops them while
        // another playlist is playing.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once if the service is already bound; otherwise the connection
        // callback does it.
        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * sync, unbinds and unregisters everything onStart set up, and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio83239_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbind from the playback service
        if (serviceBound) {
            // Unbinding clears serviceBound and bindRequested together so the next onStart binds
            // afresh; audioService itself stays set.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the service user (audio player) broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone set event broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist refresh event broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached references
        trackTitleView = null;
        // The views are looked up again after a restart, since every lookup is lazy.
        seekBar = null;

        // Collapses any spinner and clears a deferred spinner request.
        hideRefreshAction();
    }

    /**
     * Looked up lazily on a Stopped state broadcast and cleared in onStop; while it is null,
     * progress goes only to the time text.
     */
    private SeekBar seekBar;

    /**
     * Cancels a running track info task and drops the info item and the service reference before
     * the base class destroys the activity.
     */
    @Override
    public void onDestroy() {
        // Cancel a running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present, the stored request continues to the storage-permission step;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setRingtoneIfPermitted(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by setRingtoneIfPermitted. A grant passes
     * the stored position to setRingtone and a denial does nothing; the pending fields are cleared
     * after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: 2 shows the
     * collected info and 3 is the progress dialog shown while it is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // True if the track info window is displayed
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    // The metadata values to refresh after orientation change
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is non-null while the progress dialog waits, and it is
     * saved in onSaveInstanceState and restored in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of a stream whose last metadata reply was bad; a live stream equal to it skips the
     * fetch. Saved and restored across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Creates each of the two managed dialogs; their content is filled in onPrepareDialog every
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView so that onPrepareDialog can
                // fill its sections.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog alert = b.setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // refilled or its scroll saved after it closes.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                dialog = alert;
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request creates a
                // fresh one; a cancel while no task is running only closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch that matches the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set, which showTrackInfo does just before
            // showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                // Set/clear the title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = "";
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Show/hide the artist info
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream stats, description) shows its
                // heading, rule and text only when its text is non-empty; otherwise all three are
                // set to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() >  0) {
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

                // Show/hide the album info
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() >  0) {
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

                // Show/hide the year info
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() >  0) {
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

                // Show/hide the shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() >  0) {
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

                // Show/hide the description text
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() >  0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog starts the fetch: live streams read stream metadata,
            // assets are opened from the app's assets, and other items go to RemoteInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Read the metadata from the stream?
                if (item.type.isLiveStream()) {
                    // Don't ask again for the URL of the last bad reply
                    if (isDifferentFromLastBad(item.uri)) {
                        // Save the item to use async result to show the track info dialog
                        trackInfoItem = item;
                        // The metadata listener forwards to showTrackInfo, which closes the
                        // progress dialog and opens the info dialog.
                        final StreamInfoTask.DownloadListener2 resultListener =
                                new StreamInfoTask.DownloadListener2() {

                            @Override
                            public void onMetadata(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(resultListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // A stream that last gave a bad reply is shown with empty metadata, so
                        // only its title and description appear.
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    // Get info about local files
                    trackInfoItem = item;
                    // This listener clears the pending fields and closes the progress dialog
                    // through the handler.
                    TrackInfoListener resultListener =
                            new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(final TrackInfo result) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(resultListener);
                        trackInfoTask = task;

                        // Figure out the path of the asset to analyze
                        try {
                            // The playlist folder, when set, is put in front of the asset name.
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            String filename = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending fields and
                            // replaces the progress dialog with an error toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio83239.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(resultListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // There is no item to fetch, so the dialog is closed and the failure is reported.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio83239.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI never counts as
     * different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Mirrors AudioService broadcasts into the controls while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore events while the service plays another playlist
            if (!isPlaylistActive()) return;

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // On Stopped, progress and time return to zero, the play button shows,
                    // blinking stops, and the title is cleared unless it is the no_track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // When stopped, make sure the time is visible.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset title unless we fell back to no track
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // On Preparing, the service's title is shown and the pause button appears
                    // before the audio starts.
                    case Preparing:
                        // Keep the service title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Make sure the time is visible
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On Playing, updatePlaybackState restarts the one-second progress tick and
                    // refreshes the title when the view cache was cleared.
                    case Playing:
                        updatePlaybackState();

                        updatePlayPauseButtons(true);

                        // Make sure the time is visible
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On Paused, the play button comes back and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // To update any LiveIndicators
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update moves the seek bar when it has been found and always updates
                // the time text; a missing extra counts as 0.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text is blanked while
                // the service is stopped and the current title is not the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Force empty text if stopped
                    if (audioService != null &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changed
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // An error replaces the title text; a missing message leaves the title as it is.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; neither one changes
     * anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Saves the scroll position each time the activity leaves the foreground, so
     * restoreScrollPosition in updateAdapter reads a current value.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the scroll position
        saveScrollPosition();
        retaining = false;
    }
    @Override
    public void onResume() {
        super.onResume();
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83239_activity_title);
    }
    /**
     * Saves the dialog, title and refresh state that onCreate reads back. trackInfoScrollY is
     * taken from the live dialog only while it is shown; otherwise the key is not written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Always call the superclass so it can save the view hierarchy
        super.onSaveInstanceState(savedState);

        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Stored under the key LastBad7Html, which onCreate reads with the same spelling.
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle xb) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(xb);
    }

    /**
     * Marks that the instance is being kept over a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop need
     * the service object; prev and next fall back to moving the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Start or resume the audio service
            if (audioService != null) {
                // Play hands this playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83239");
            }
        } else if (viewId == R.id.pause) {
            // Pause the audio service
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Stop the audio service
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist it is told to step back; otherwise only the
            // list's selection moves and the rows are redrawn.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                 getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode from
            // the playlist, or OFF without one. Example: ONE_TRACK becomes ALL_TRACKS and shows
            // repeating_all_songs.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycle to the next repeat mode (one-all-off);
            switch (repeatMode) {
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

    // The track-info steps the Radio83239TrackInfoListener and
    // Radio83239ShowInfoRunnable helpers call by name.
    void resetTrackInfoFields() {
        // Clears the task and the item, as showTrackInfo and the info listeners do when a fetch
        // ends.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        // Resets the dialog scroll offset so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    void updateTrackInfoDialog() {
        // The station's own track-info code has no step here.
    }

    /**
     * Finishes a stream info fetch. On the handler's thread it closes the progress dialog, fills
     * the trackInfo fields from the item and the metadata, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Decide title and stream details
                    String title = "";
                    String shoutcast = "";
                    String NewLine = System.getProperty("line.separator");
                    // Metadata counts only when it is non-null and not the StreamMetadata.empty()
                    // instance. Example: title "Station" with song "Tune" becomes "Station", two
                    // line separators, then "Tune". The stats block lists the status, current and
                    // unique listeners, peak, max and bitrate on separate lines.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title += NewLine + NewLine + metadata.getSongTitle();
                        }
                        shoutcast = getString(
                                (metadata.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + NewLine;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + NewLine;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + NewLine;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + NewLine;
                        shoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true; // Tell dialog init method to use the title and url
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to expand the station from its resource arrays. An unexpanded
     * playlist with the station path is placed in the manager's static slot, the EXPAND intent
     * carries the array ids and the JSON name with save-after-expanding on, and the spinner shows
     * until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void refreshPlaylist() {
        // Use background service (intent service) to expand the playlist (if needed)
        Intent addIntent = new Intent("com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83239_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio83239/radio_playlist_33";

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // Built with the shuffle mode from preferences and repeat OFF, the same settings
        // PlaylistManagerReceiver applies to the expanded result.
        final Playlist unexpanded = playlistExpander.build();

        // Must come before startService, because the manager reads the playlist from this slot
        // rather than from the intent.
        Radio83239_PlaylistManager.setCurrentPlaylist(unexpanded);
        addIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83239_track_files);
        addIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83239_track_titles);
        addIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83239_track_descriptions);
        addIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83239_track_types);
        addIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83239_playlist.json");
        addIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(addIntent);

        showRefreshAction();
    }
}
