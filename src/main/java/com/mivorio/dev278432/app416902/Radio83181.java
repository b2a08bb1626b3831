/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps their cache
 * state in step with a bound AudioCacheService. For a static playlist, onCreate builds the list
 * directly from resource arrays. For an expandable one, it asks Radio83181_PlaylistManager to
 * load, expand or save a JSON playlist file; the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which reads it from the manager's static current-playlist slot. The
 * `playlist` field is shared with the service: it is handed over on play, adopted from the service
 * when both hold the same list, and re-synced after every load or expansion. Services are bound
 * and receivers registered in onStart and released in onStop, so playback updates reach the UI
 * only while the activity is started. Context menu items drive track info dialogs 2 and 3, cache
 * downloads and a permission chain (write settings, then storage) that ends in SetRingtoneService.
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
 * The activity serves as its own click listener for the transport buttons and as the adapter's
 * item-click and context-menu listener; refreshList passes `this` for all three roles when it
 * builds the PlaylistAdapter2.
 */
public class Radio83181 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {
    /**
     * Assigned in onCreate before anything else uses it; playTrack, onServiceConnected and
     * AudioServiceReceiver read its adapter without a null check on the view itself, so they rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListScroll and saveListState, which write and read the first fully visible
     * row position under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView; replaced on each PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast, and swapped for the service's own instance in onServiceConnected when both
     * describe the same playlist, so index changes made by either side are seen by both.
     */
    private Playlist playlist;

    /**
     * Static, so one helper serves every instance; isParentReachable queries it with this activity
     * and the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new ParentChecker();
    private static boolean enabled = true;

    /**
     * Used as the analytics category and as the activity type; getAnalyticsEvent lowercases it, so
     * "Radio" becomes "radio_event".
     */
    private static final String ANALYTICS_TAG = "Radio";

    /**
     * Holds the last swatch color other than -1 reported by onToolbarSwatchReady; it is painted
     * onto the music controls background.
     */
    private int toolbarColor;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; start/stopRefreshSpinner
     * expand and collapse its action view, and a null value makes startRefreshSpinner defer
     * through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Together with pendingItemIndex, remembers which sound type (request code 1, 2 or 3) and
     * which row the user asked for while a permission dialog or the settings screen is open; -1 in
     * either means nothing is pending, and every end of the permission flow resets both to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index paired with pendingRingtoneType; setAsSound receives it as its item index once the
     * permission arrives.
     */
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // Custom fields
    // ****************************************
    private int accentColor = 0xdfffffff;
    /**
     * Both colors start as 0xdfffffff, white with alpha 0xdf, until applyToolbarTheme, called at
     * the end of onCreate, replaces them with theme or swatch colors.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * When true, the options menu keeps the refresh item; it is set for expandable playlists and
     * saved in the instance state, so the menu stays the same after rotation.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between loading through the playlist manager and building the list in place, and
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it is kept across recreation through the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Toggled on each blinker tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;

    // ****************************************
    // Playlist functions (populating, loading ...)

    private void expandPlaylist() {
        // Start service to expand the playlist
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83181_PlaylistManager.class);
        // Describes the playlist to expand (asset path, automatic source, SEQUENTIAL shuffle from
        // getPlaylistMode, repeat OFF, owner class) without any tracks; the service fills it from
        // the four resource arrays passed as extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83181/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Must be stored in the manager's static slot before startService, because the expand
        // action reads the playlist from that slot rather than from the intent.
        Radio83181_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays are parallel: entry i of files, titles, descriptions and types describes
        // the same track.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83181_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83181_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83181_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83181_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83181_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which is why the
        // PLAYLIST_EXPANDED branch of PlaylistManagerReceiver does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast whose status is
        // ERROR_EXPANDING; if the menu is not built yet, the request is deferred through
        // startProgressWhenReady.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing the age limit in milliseconds; the
     * answer arrives as PLAYLIST_LOADED (then read from the static slot) or PLAYLIST_NOT_LOADED
     * (which triggers expandPlaylist).
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.action.LOAD", null, this, Radio83181_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83181_playlist.json");
        // onCreate passes 86,400,000 (24 * 3600 * 1000, one day), or 0 when a track info dialog is
        // being restored; onRestart passes the one-day value.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Writes the current `playlist` to the JSON file; called from onStop for expandable lists and
     * after each successful load.
     */
    private void savePlaylist() {
        // Start service to save the playlist
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.action.SAVE", null, this, Radio83181_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83181_playlist.json");
        // The save action reads the playlist from this static slot, so it has to be set before the
        // service starts, and it overwrites whatever a previous load or expansion left there.
        Radio83181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds `playlist` to the adapter (creating it on first use), restores the saved scroll
     * position, then performs any autoplay left over from onCreate once both a playlist and a
     * bound service exist.
     */
    private void refreshList() {
        // Calls that arrive before onCreate has assigned the view are ignored; the next refresh
        // after the view exists shows the data.
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, item-click listener and context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83181));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after every rebind, so reloading or expanding keeps the row saved by
        // saveListState in view instead of jumping to the top.
        restoreListScroll();

        // If either the playlist or the service is missing here, the autoplay flags stay set and
        // onServiceConnected performs the same check later, so autoplay happens exactly once
        // whichever arrives last.
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack index from the launching intent takes priority over
            // autoPlayPending, which starts from track 0.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist; for example, if the service is paused on this same playlist nothing is
                // restarted, but the flags below are still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Clearing both flags makes autoplay one-shot, so later refreshes after a reload
                // do not restart playback.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads back the row index that saveListState stored in this activity's own preferences; with
     * no saved value it scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state name and current
     * index, so the list position survives leaving and returning; it runs in onPause and before a
     * manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list or when one row is taller than the view, and that case is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist (which
     * may be the same object), stores the mode name under PLAYLIST_MODE in the audio preferences,
     * and shows the toast only for non-empty text; the options menu passes null so it stays
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // Set the new mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist listBeingPlayed;
        if (audioService != null) {
            listBeingPlayed = audioService.getPlaylist();
        } else {
            listBeingPlayed = null;
        }
        if (listBeingPlayed != null) {
            listBeingPlayed.shuffleMode = mode;     // Could be the same as playlist
        }

        // Save the new mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, so reading it back needs ShuffleMode.valueOf with the same
                // names.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the toast
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Repeat mode goes through the service's setter, not a field on its playlist, and is then
     * copied onto this playlist and saved under REPEAT_MODE; as with shuffle, null or empty text
     * suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the new mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the toast
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The local starts as SEQUENTIAL, so as written the method returns SEQUENTIAL; expandPlaylist,
     * the static build in onCreate, the load and expand broadcasts and the shuffle indicator all
     * take their default from it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode preferredMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Derive the playlist mode
        if (preferredMode == null) {
            // Keep mode of current playlist, if possible
            if (playlist != null) {
                preferredMode = playlist.shuffleMode;
            } else if (audioService != null) {
                preferredMode = audioService.getShuffleMode();
            } else {
                preferredMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return preferredMode;
    }

    /**
     * Returns OFF; loaded and expanded playlists are reset to it, so a repeat mode chosen earlier
     * on the playlist object does not carry over to a newly loaded list.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A named private preferences file, separate from the per-activity file that getPreferences
     * uses for list position, so the stored modes are reachable by name from outside this
     * activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stops refreshing of a playlist
     */
    private void stopRefreshSpinner() {
        // Collapsing the action view hides the progress shown in place of the refresh icon.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared so that a menu created later does not start the spinner again through
        // onCreateOptionsMenu.
        startProgressWhenReady = false;
    }

    /**
     * Starts refreshing of a playlist
     */
    private void startRefreshSpinner() {
        // With the menu item present the spinner starts now; otherwise the flag makes
        // onCreateOptionsMenu start it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Copies the service's track position and state into a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before a freshly loaded or expanded playlist replaces the service's playlist, this
        // carries over which track the service is on and its playback state, then hands the new
        // list to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals the one this activity showed, the index is
                // assumed to carry over already, and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other playlist is left untouched: it keeps its
                        // own list and is not given the new one.
                        return;
                    }
                    // Starts from the service's own current index and checks below whether that
                    // index still points at the item the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is stale when it is -1 or when the item at that index is not the
                    // service's current item; only then is the playing item searched for in the
                    // new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is matched by identity first and then by uri, so a reloaded
                            // item object with the same uri is still found; for example, if the
                            // playing uri moved from row 4 to row 2 in the new list, index becomes
                            // 2.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the adapter shows the right status for the current
                // row.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever a service and a new playlist exist and the early return above was
            // not taken, including when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            // Every hand-off to the service in this class sets playerType to 3.
            audioService.playerType = 3;
        }
    }

    // ****************************************
    // Audio service-related stuff

    private AudioService audioService;
    /**
     * Set by cacheConnection and null until the cache service connects; the context menu's
     * download, delete and cancel actions fall back to starting the service with an intent when it
     * is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; audioService itself is
     * not cleared at those points.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart or playTrack does not bind again while the
     * first bind is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Unlike the audio binding there is no pending flag here; it turns true only in
     * cacheConnection.onServiceConnected.
     */
    private boolean cacheBound;
    /**
     * True on a fresh launch that did not come from the notification; it starts track 0 once the
     * playlist and service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Row to autoplay from the launching intent's AutoPlayTrack extra; -1 means none, and
     * recreation always resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * These flags gate the matching context-menu entries and actions; ringtone, notification and
     * alarm start false, so those entries are not added unless the flags change.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Sharing starts enabled for the context menu entry; canShowShareAction below controls the
     * toolbar share item.
     */
    private boolean canShare = true;
    private boolean canShowShareAction = true;

    /**
     * Each receiver is non-null only while registered between onStart and onStop; the null checks
     * in onStart prevent double registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // ****************************************
    private CacheSyncTask metadataTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener metadataLoader;
    /**
     * All three receivers are registered on this local manager, so they only get broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 until onCreate fills it from AppLabels.getLabelId; share texts pass it to
     * AppLabels.getLabel as a fallback description.
     */
    int themeColor = -1;
    private int rotation = -1;

    /**
     * Refreshes title, time, and play/pause buttons from the service, but only when the service
     * holds this activity's playlist; otherwise the controls keep their current text.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // A null trackTitleView marks the title as needing a reload: playTrack and onStop
                // clear it, and setTrackTitle looks the view up again.
                if (trackTitleView == null) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTrackTitle);
                }
                int currentTime = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                setTimeText((currentTime != -1)? TimeFormatter.format(currentTime) : "0:00");

                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    // Starts the one-second loop; progressUpdater reposts itself only while the
                    // service keeps playing.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Called even when the service has no track, so the buttons always reflect isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Makes itemIndex current on the playlist, hands the playlist to the service and sends the
     * play action with TRACK_INDEX; without a bound service only the playlist index changes.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // Relies on recyclerView having been set in onCreate; the adapter supplies the item used
        // to check that the row exists.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null) {
            AudioItem item = adapter.getItem(itemIndex);
            if (item != null) {
                if (audioService != null) {
                    // The service must hold this playlist before the play intent arrives, because
                    // TRACK_INDEX is an index into it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The action string and class come from the bound service instance, so the
                    // intent targets whatever AudioService subclass is bound.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemIndex);
                    startService(intent);

                    // Dropping the cached view makes the next updateNowPlaying fetch the new
                    // track's title.
                    trackTitleView = null;
                    // After onServiceDisconnected, audioService is still set but serviceBound is
                    // false, so the same intent is used to bind again.
                    if (!serviceBound) {
                        bindRequested = true;
                        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                    } else {
                        updateNowPlaying();
                    }
                }
            }
        }
    }

    /**
     * Lowercases the tag and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_TAG.toLowerCase() + "_event";
    }

    /**
     * Builds share text as "title (artist, album, year)", listing only the parts present, appends
     * the uri for remote items, falls back to the bare uri when there is no title, and always
     * wraps the result in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                result = item.title;
                // Parentheses appear only if at least one part exists; for example, title "A" with
                // only album "B" and year "1999" gives "A (B, 1999)", and a title alone gives "A".
                if (hasArtist || hasAlbum || hasYear) {
                    result = result + " (";
                    if (hasArtist) {
                        result = result + artist;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result = result + album;
                            if (hasYear) {
                                result = result + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result = result + year;
                            }
                        }
                    }
                    result = result + ")";
                }
                // Remote items get a space and their uri after any parenthesised part, so the
                // shared text points at the stream itself.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // No title, so share the uri
                result = item.uri;
            }
        }
        // An item with neither title nor uri still yields the listening_to text with an empty
        // argument.
        return getString(R.string.listening_to, result);
    }

    // ****************************************
    // Override methods

    @Override
    protected boolean isParentReachable() {
        // Asks the static helper whether the parent activity can be reached for this activity
        // under the "material" key.
        return themeHelper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83181_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TAG;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class reports toolbar colors here; -1 for color keeps the previous toolbarColor and
     * the controls' background.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A real color is stored and applied at once to the music controls, which are found by id
        // and may be absent.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A textColor of -1 makes applyToolbarTheme derive colors from the toolbar theme instead.
        applyToolbarTheme(textColor);
    }

    /**
     * Builds the controls and list, restores dialog and menu state from the bundle, works out
     * autoplay, and then either starts loading the playlist or builds it directly, unless the
     * manager is already busy with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83181_activity_title);

        // The music_controls stub is replaced by the radio_controls layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking an
            // id from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and reused; updatePlayPauseButtons repeats the lookup,
        // since the fields may still be null.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The same manager object serves saveListState and restoreListScroll.
        recyclerView.setLayoutManager(layoutManager);

        // Only computed once per instance, because the field starts at -1.
        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }

        // True when a track info lookup was in progress when the state was saved; it forces a zero
        // age limit when loading the playlist below.
        boolean recreating = false;
        if (savedInstanceState != null) {
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html" for
            // lastBadUrl.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                recreating = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status at once, so the title is not blank while the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore menu and spinner state, so a rotation during expansion
            // keeps the spinner and the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedByNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's autoplay index is used only on a fresh create; on recreation it
            // is -1, so rotating does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedByNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a normal launch gives true, while a launch with fromNotification=true or
        // any recreation gives false.
        autoPlayPending = (savedInstanceState == null) && !startedByNotification;

        // If the manager is already loading or expanding (for example after a rotation mid-load),
        // no new request is sent; the registered receiver picks up the result instead.
        if (!Radio83181_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list needs expanding is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83181_track_types, R.array.Radio83181_track_files);
            if (playlistExpandable) {
                // For dynamic playlists, load the saved playlist; the PlaylistManagerReceiver handles the result
                long maxAge = 24 * 3600 * 1000;
                // The age limit defaults to 86,400,000 ms; it becomes 0 when the track info dialog
                // was showing or a lookup was pending at save time.
                if (showingTrackInfo || recreating) {
                    maxAge = 0;
                }
                // Expandable lists always offer a refresh item in the menu.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // For static playlists, just add the playlist items right now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83181/radio_playlist_2";
                // addTracks returns an expander that is assigned back, so the built playlist
                // contains the tracks from all four parallel arrays.
                expander = expander.addTracks(this, R.array.Radio83181_track_files, R.array.Radio83181_track_titles, R.array.Radio83181_track_descriptions, R.array.Radio83181_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // No broadcast will follow for a static list, so the adapter is filled now and
                // autoplay can run once the service binds.
                refreshList();
            }
        } else {
            // On recreation these flags already came from the bundle; only a fresh create has to
            // compute them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83181_track_types, R.array.Radio83181_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still expanding, the spinner is shown again; it is deferred until
            // the menu exists.
            if (Radio83181_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the display rotation at creation time in the rotation field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts with theme-derived colors; onToolbarSwatchReady may replace them later.
        applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        // Reads the player type preference, then binds the audio and cache services and registers
        // the three local receivers; onStop undoes each step.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before bindService, so repeated calls do nothing until onStop
        // clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // A second bind can be requested if onStart runs again before the first connection
        // arrives, since cacheBound turns true only on connect.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register for audio service update messages
        if (audioReceiver == null) {
            // These five actions are handled by AudioServiceReceiver, which ignores them unless
            // the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for ring tone set messages (when set as ringtone, notification sound or alarm sound)
        if (ringtoneReceiver == null) {
            // Ringtone results are delivered to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager messages
        if (playlistReceiver == null) {
            // Playlist manager results are received only while started; onRestart asks the manager
            // for its status to catch up on work that finished while stopped.
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service reference survived from an earlier binding, the controls update now
        // instead of waiting for the new connection.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist, cancels the cache sync task, unbinds both services,
        // unregisters the receivers and drops view references, mirroring onStart.
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save does not race a write
        // already in progress.
        if (playlistExpandable && !Radio83181_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the background loop, which checks isCancelled on each item.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again; audioService keeps its
            // reference.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinding only happens if the connection arrived; cacheBound is never set for a bind
        // still pending.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from the audio service update messages
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from ringtone set messages
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from playlist manager messages
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces a fresh view lookup and title reload when the activity starts
        // again.
        trackTitleView = null;
        seekBar = null;

        // Remove the refresh progress
        stopRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saving here means the position is kept even if the process is killed after pausing.
        super.onPause();
        saveListState();
        // Reset at each pause; onRetainCustomNonConfigurationInstance, which runs after pausing
        // during a configuration change, sets it back to true.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists need catching up: an EXPANDED status re-runs expansion, a SAVED
        // status reloads the file with the one-day limit, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Reflects work the manager finished while this activity was stopped and its receiver
            // was unregistered.
            PlaylistStatus expanderStatus = Radio83181_PlaylistManager.getStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                // Reload the playlist, do not do re-expansion
                long maxAge = 24 * 3600 * 1000;
                // Reloads from file instead of re-expanding.
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the radio menu, shows share as an always-visible icon, and keeps the refresh item
     * only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing disabled the share item is removed instead of hidden.
        if (canShowShareAction) {
            // Customize share menu item action, also
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Not enabled, hide the share menu item
            menu.removeItem(R.id.share);
        }

        // Get the refresh button, or maybe not
        if (needRefreshAction) {
            // Keeping the reference lets start/stopRefreshSpinner act on this item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed, for example by
            // expandPlaylist or by onCreate while the manager was expanding.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh action the reference is cleared, so spinner requests fall back to
            // the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // handled decides whether the superclass also sees the selection at the end.
        switch (item.getItemId()) {
            // No lookup is done here; the item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving first lets refreshList restore the same row after expansion replaces the
                // list.
                saveListState();        // save most visible item
                expandPlaylist();       // start the background task
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_TAG, "Refresh", "Radio83181");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so after the mode changes the item is
                // also passed to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist, repeat items are not handled and go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing title (unless it is the no_track text),
            // appends the uri of a remote current item, otherwise describes this playlist's
            // current item, and finally falls back to the app label.
            case R.id.share: {
                String itemDescription = "";
                // The service's track is used even when it belongs to another playlist, since only
                // hasTrack is checked here.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        // Playing
                        itemDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (itemDescription.length() > 0) {
                            itemDescription = itemDescription + " ";
                        }
                        itemDescription = itemDescription + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track and this playlist has a current
                    // index.
                    itemDescription = describeItem(playlist.getCurrentItem());
                }

                // Fallback text uses the label that AppLabels returns for themeColor.
                if (itemDescription.length() == 0) {
                    itemDescription = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                }

                // ACTION_SEND with text/plain, started directly without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemDescription);

                startActivity(intent);
                handled = true;
                break;
            }

            // Stop is sent to the service whichever playlist it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items, including the shuffle items, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, its scroll position, the text fields, the spinner and
     * menu flags, and the status text, so onCreate can rebuild the screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The presence of this key is what onCreate uses to set `recreating`.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Stored in the field as well as the bundle, so onPrepareDialog can restore it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // ****************************************
    // Audio Service methods

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // A service already paused on this playlist makes the time display blink, just as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's list,
                // without autoplay.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // Use the service's instance of this playlist
                    playlist = audioPlaylist;
                    // If both hold the same playlist, the activity adopts the service's instance
                    // so index and state changes are shared; the adapter is rebound to it.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Also update the recyclerview
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Autoplay here starts only if the service is stopped, or paused on some other
                // playlist, as in refreshList. The flags are cleared so refreshList does not
                // repeat it.
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The same rule as refreshList: autoplay only when the service is stopped, or
                // paused on another playlist; either way the flags are cleared afterwards.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is left set, so later calls still reach the old instance, while
            // playTrack sees serviceBound false and binds again.
            serviceBound = false;
        }
    };

    /**
     * Turns the service's broadcasts into UI updates; every action is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String intentType = intent.getAction();

            // Broadcasts about another playlist are dropped, so this screen never shows another
            // list's progress.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(intentType)) {
                String playbackStateString = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    // Preparing shows the new title and the pause button, stops any blink with the
                    // time visible, and resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here, since onStop cleared the field.
                        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Only change the track title if we previously had one
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only if a real title was shown, so an existing
                            // no_track text stays.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blink; Playing, Preparing and Stopped stop it and make the
                    // time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list, in case statuses of tracks have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Every state change redraws all rows, because the adapter shows per-track
                    // status.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(intentType)) {
                // Position updates move the seek bar when one is attached and always update the
                // time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentType)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped and a real title showing,
                // the text is blanked instead, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    // For example, "Song" arriving after a stop while statusText holds a title
                    // results in an empty title.
                    if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(intentType)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(intentType)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error messages replace the track title; a null message leaves the title
                    // unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The last text given to setTrackTitle; it is saved in the instance state and compared with
     * no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Null until first lookup, and reset by playTrack and onStop to force the next title refresh.
     */
    private TextView trackTitleView;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ****************************************
    // Ringtone setting methods

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(intentType)) {

            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(intentType)) {
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
     * telephony for ringtones; then it hands the item, its folder and the sound type to
     * SetRingtoneService. Each failure shows a toast and returns.
     */
    private void setAsSound(int itemIndex, int ringToneType) {
        // Make sure there is external storage and we can write to it
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws for types other than notification, ringtone and alarm; only
            // those three reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringToneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the audio item for this position
        if (playlist != null) {
            // isValidIndex guards getItem, so a stale row index shows the could-not-get-item toast
            // instead.
            AudioItem item = playlist.isValidIndex(itemIndex)? playlist.getItem(itemIndex) : null;
            if (item != null) {
                // Live streams can't be set as a sound
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringToneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Make sure we can set a ringtone on this platform
                if (!hasPhoneService() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Start a background service to do this
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The item is put in the intent as an extra, so AudioItem must be serialisable
                // into an Intent.
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringToneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found lazily, and calls made before the controls exist are ignored.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * compared.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Below Android M the write-settings permission needs no runtime grant, so this is true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is not NONE; a device
     * reporting PHONE_TYPE_NONE gets false and cannot set a ringtone.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phoneManager == null || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Maps a RingtoneManager type to its display name for the toast messages.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other type is a programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * One listener serves both buttons; it tells them apart by the `which` argument, and the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system screen for granting
     * write settings, and the answer returns through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data URI names the app's package, so the settings screen
                                // opens on this app's entry.
                                Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantPermissionIntent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                // Request code 50 is what onActivityResult checks to resume the
                                // flow.
                                startActivityForResult(grantPermissionIntent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second step: makes sure storage can be written, then sets the sound. The sound type code 1,
     * 2 or 3 also serves as the permission request code, so onRequestPermissionsResult can tell
     * which sound was meant.
     */
    private void requestStorageThenSet(int requestCode, final int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        // With permission missing, the method shows a rationale dialog or requests the permission
        // directly; the result arrives later in onRequestPermissionsResult with pendingItemIndex
        // still set.
        if (ContextCompat.checkSelfPermission(Radio83181.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio83181.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if they agree
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType equals requestCode here, so the
                                        // result comes back under the same 1, 2 or 3 code.
                                        ActivityCompat.requestPermissions(Radio83181.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio83181.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted; request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (requestCode) {
                // For example, code 2 with permission already granted sets the row as a
                // notification sound at once.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The immediate path clears the pending values itself, since no callback will do it.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Only a read-write mount counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Resumes the ringtone flow after the write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; whether to continue depends only on canWriteSettings when
        // the screen closes.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancelled dialog would have reset them
                // to -1.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStorageThenSet(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestStorageThenSet; each sets the remembered row as its sound if
     * the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, granted or not, so a later flow starts fresh.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    // ****************************************
    // Playlist recreation-handling

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results: a loaded or expanded list replaces `playlist`, is synced
         * with the service and shown; a missing file triggers expansion; an expansion error stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getAction();
            boolean isThisPlaylist;

            if ("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentType)) {
                // Computed before `playlist` is replaced: true when the service has no playlist or
                // holds the same list as the one being replaced.
                isThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode desiredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode desiredPlaylistMode = getPlaylistMode();
                // The manager leaves the result in its static slot; a null value leaves the
                // current list in place.
                Playlist loadedPlaylist = Radio83181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes come from getRepeatMode and getPlaylistMode, giving OFF and
                    // SEQUENTIAL.
                    playlist.repeatMode = desiredRepeatMode;
                    playlist.shuffleMode = desiredPlaylistMode;
                    // Syncing comes before refreshList, so refreshList's autoplay check already
                    // sees the service holding the right list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Also, save the playlist
                    savePlaylist();
                    // Even if syncServicePlaylist returned early, a service that had no playlist
                    // or had this one gets the new list.
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service paused on this list makes the time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentType)) {
                // No saved playlist, so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentType)) {
                // Same steps as a load, except that the manager has already saved the file
                // (SAVE_AFTER_EXPANDING), so no save follows, and the spinner is stopped.
                isThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Get the playlist, adjust modes as appropriate, refresh list
                Playlist.RepeatMode desiredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode desiredPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio83181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = desiredRepeatMode;
                    playlist.shuffleMode = desiredPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was returned.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentType)) {

            } else if ("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.ERROR".equals(intentType)) {
                // The error carries a PlaylistStatus name; valueOf throws on a name that is not
                // one of its constants.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only expansion errors touch the UI; the other statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the cache service through serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Have the audio cache switch to the proper data file and merge in this activity's cache file
            audioCacheService.switchFile("audio_cache.dat");
            // Runs on every connection, so this activity's cache file is merged into the shared
            // file and deleted each time the activity binds.
            audioCacheService.mergeAndDelete("Radio83181_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the metadata loader together with the binding flag.
            metadataLoader = null;
        }
    };

    /**
     * False when the service is not bound or the path is null or empty; otherwise it tests whether
     * the service's cached path for it exists on disk.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // ****************************************
    // Seekbar refreshing

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setTimeText; progressUpdater also posts on it when there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * Cleared in onStop and looked up again when a Stopped broadcast arrives; position updates
     * skip it while it is null.
     */
    private SeekBar seekBar;
    /**
     * Each tick flips the current-time view's visibility; starting with blinkOn false, the first
     * tick hides it and the next shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The Preparing, Stopped and Playing branches call stop and then set the view
                // visible, so it never ends up hidden.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the main thread, so the runnables posted
     * by loadTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Shows the service position once a second and reposts itself only while the service is
     * playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known yet; the seek bar receives -1 and the
                    // text shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // Until we have position
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // With a seek bar the next tick is posted on it; otherwise it is posted on the
                    // time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update the time text and restart the progress updater
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // Until we have position
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // This branch is reached from updateNowPlaying, which posts only when
                        // currentTimeView is non-null.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; play, pause and stop
     * need a bound service, while prev and next work on the list alone when the service is not
     * playing it.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hand the current playlist to the service before starting it
                    audioService.setPlaylist(playlist);
                    // The playlist is handed over before the intent, as in playTrack, since
                    // TRACK_INDEX refers to it.
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_TAG, "Play", "Radio83181");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track; otherwise only
                // the list's current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // A manual advance on the list alone, marked MANUAL so the playlist can
                        // tell it apart from automatic advances.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL;
                // without a playlist mode the default from getPlaylistMode is used.
                Playlist.ShuffleMode currentMode = (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatMode();
                switch (currentMode) {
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
    }

    /**
     * One Toast is reused, so rapid indicator taps replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio83181.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Compares playlists with isSameAs and ignores playback state, so a stopped service holding
     * this list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible, and pause shows only while playing this playlist;
     * missing buttons are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The play button will only not be shown when playing this playlist
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the accent color from the argument, or, for -1, from the toolbar theme's primary
     * color, then derives the text color and tints the play, pause and stop icons, the title and
     * the time with the accent.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        // For -1 with no toolbar theme attribute, accentColor keeps its previous value.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = toolbarTextColor;
        }
        // The text color defaults to the accent and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        this.toolbarTextColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // play, pause and stop are ImageButtons, so casting them to ImageView is valid for
        // tinting.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(accentColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ****************************************
    // Audio track info methods

    // General info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; reset to 0 for new content and restored after rotation.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be shown; cleared by its OK and cancel handlers and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; dialog 3's preparation starts the lookup for it, and
     * it is cleared once the result or a failure arrives.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, so cancelling the progress dialog can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * volatile, so a read on any thread sees the latest written value.
     */
    volatile String lastBadUrl;

    /**
     * False for a null url or one equal to lastBadUrl; for example, if lastBadUrl is "u1", "u1"
     * gives false and "u2" gives true.
     */
    private boolean isNewUrl(String currentUrl) {
        return (currentUrl != null && !currentUrl.equals(lastBadUrl));
    }

    /**
     * Shows stream or item info in dialog 2; it may be called from a lookup callback, so the UI
     * work is posted to the main-thread handler.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the lookup state at once, so a cancel arriving before the post runs finds no
        // task.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates a fresh one.
                    removeDialog(3);    // loading dialog

                    String lineEnding = System.getProperty("line.separator");

                    // Extract track info for shoutcast, when available
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // No shoutcast info available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a non-empty song title, the title becomes the item title, two line
                        // breaks and the song title; otherwise just the item title.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0? (item.title + lineEnding + lineEnding + metadata.getSongTitle()) : item.title);

                        // Get stream info
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineEnding +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineEnding +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineEnding +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineEnding +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked, so those sections are hidden for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;

                    // Scroll to the top of the dialog
                    trackInfoScrollY = 0;

                    // Show the new track info
                    showingTrackInfo = true;
                    // onPrepareDialog runs on every showDialog and copies these fields into the
                    // dialog views.
                    showDialog(2);      // track info dialog

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, as at the start of loadTrackInfo.
     */
    void stopTrackInfoLoading() {
        currentTask = null;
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
     * Creates dialog 3 (indeterminate progress while fetching) and dialog 2 (the info view); other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:     // loading track info
                // The progress dialog is removed, not dismissed, when a lookup ends, so this
                // builder runs for each new lookup.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, the cancel just closes the dialog in the default
                        // way.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:     // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The flag is cleared on OK and on cancel, so a later recreation
                                // does not reopen the dialog.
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
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills each section and hides the empty ones; for dialog 3 it starts the
     * lookup for pendingItem, or removes the dialog if there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:     // track info
                // With showingTrackInfo false the dialog keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the main text view
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // Set the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together
                    // according to whether its value is non-empty; artist, album, year, stream
                    // status and description all follow this rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                    } else {    // Hide because no artist
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

                    // Set the album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                    } else {    // Hide because no album
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    // Set the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                    } else {    // Hide because no year
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }

                    // Set the shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream status text built in loadTrackInfo has its own section, shown
                    // only when it is non-empty.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                    } else {    // Hide because no shoutcast info
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    // Set the description (if any)
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        } else {
                            return;     // defensive
                        }

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout; scrolling
                            // earlier would have no content height to move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {    // Hide because no text
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    }
                }
                break;

            case 3:     // loading track info
                // A showDialog(3) without a pending item just removes the dialog again.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Start task to load the stream info
                        if (isNewUrl(pendingItem.uri)) {
                            // A live stream whose url is not the last bad one gets a stream info
                            // download; a url equal to lastBadUrl shows the info at once with
                            // empty metadata.
                            final AudioItem item = pendingItem;
                            StreamInfoTask.DownloadListener2 streamInfoLoadListener = new Radio83181MetadataListener(this, item);
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(streamInfoLoadListener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // StreamMetadata.empty() makes loadTrackInfo hide the stream status
                            // section.
                            loadTrackInfo(pendingItem, StreamMetadata.empty());     // show no current shoutcast info
                        }
                    } else {
                        // Start task to load track metadata from an asset file or the network
                        final AudioItem item = pendingItem;
                        // Fills the dialog fields from the fetched TrackInfo; a null TrackInfo
                        // leaves artist, album and year as "" and takes title and description from
                        // the item.
                        TrackInfoListener audioInfoLoadListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo audioInfo) {
                                String itemTitle = null;
                                String artist =  "";
                                String album =  "";
                                String year =  "";
                                String description = "";
                                if (audioInfo != null) {
                                    itemTitle = audioInfo.title;
                                    artist = audioInfo.artist;
                                    album = audioInfo.album;
                                    year = audioInfo.year;
                                    description = audioInfo.description;
                                }
                                if (item != null) {
                                    // Only title and description fall back to the item; null
                                    // artist, album or year values are hidden by onPrepareDialog's
                                    // null checks.
                                    if (itemTitle == null) {
                                        itemTitle = item.title;
                                    }
                                    if (description == null) {
                                        description = item.description;
                                    }
                                }
                                // The lookup state is cleared before the progress dialog is
                                // swapped for the info dialog.
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = itemTitle;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = description;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        pendingItem = item;
                        // Asset items are read from the app's assets, under the playlist folder
                        // when one is set; for example, folder "x" and uri "a.mp3" open "x/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(audioInfoLoadListener);
                            currentTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // A null or empty folder leaves the bare uri as the asset name.
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    // Supply the subfolder
                                    fileName = subfolder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example when it is missing; that case is
                                // handled below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // The file is missing ...
                                e.printStackTrace();
                                // On failure the dialog still shows the item's own title and
                                // description, through loadTrackInfo with empty metadata.
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are fetched by uri with RemoteInfoTask, using the
                            // same listener.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(audioInfoLoadListener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Removal is posted instead of done inside onPrepareDialog, so it happens
                    // after showDialog has finished.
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

    // ****************************************
    // Cache synchronization AsyncTask class

    final class CacheSyncTask extends AsyncTask {
        /**
         * Back-reference to the activity whose fields the background loop reads; it must be set
         * before execute.
         */
        Radio83181 radio;

        /**
         * Reconciles each playlist item's cache entry with the files on disk and the service's
         * playback state, and returns Boolean true if any entry changed so onPostExecute redraws
         * the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on any status or completeness change.
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean partOfCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // AudioItem.empty() matches no item, so when another playlist is playing no
                    // row counts as playing.
                    AudioItem nowPlayingItem = partOfCurrentPlaylist? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean play = item.isSameAs(nowPlayingItem);
                            if (radio.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // An entry marked complete whose file is gone, or with the cache
                                // unavailable, is marked incomplete.
                                if (cacheItem.complete) {
                                    // Make sure the cached file is still there
                                    if (!(cacheAvailable && radio.hasCachedFile(cacheItem.fileName))) {
                                        radio.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes complete if its file exists,
                                    // otherwise it falls back to NONE; either way the list
                                    // changes.
                                    if (cacheAvailable && radio.hasCachedFile(cacheItem.fileName)) {
                                        // Mark it as complete
                                        radio.audioCacheService.setComplete(uri, true);
                                    } else {
                                        // The file is not where they left it
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Make sure any queued downloads get resumed
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are requested again when downloading is allowed
                                // and the item is downloadable and not live; a PLAYING or
                                // STREAMING entry for an item that is not the one playing is reset
                                // to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!partOfCurrentPlaylist || !play)) {
                                    // Don't believe it
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves its status as it is.
                            if (partOfCurrentPlaylist && play) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Nothing playing, so no current track
                    int size = radio.playlist.size();
                    // Without a bound service only file presence is checked; no playback status is
                    // set.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // Make sure the cached file is still there
                                    if (cacheAvailable && radio.hasCachedFile(cacheItem.fileName)) {
                                        // Complete entries whose file exists are skipped without
                                        // marking a change.
                                        continue;
                                    }
                                    radio.audioCacheService.setComplete(uri, false);
                                } else {
                                    // Entries neither complete nor DOWNLOADED are skipped; queued
                                    // downloads are not resumed on this path.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && radio.hasCachedFile(cacheItem.fileName)) {
                                        // Mark it as complete
                                        radio.audioCacheService.setComplete(uri, true);
                                    } else {
                                        // The file is not where they left it
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cache = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean needRefresh = (Boolean) result;
            // Refresh the list if any item has changed state
            if (!isCancelled() && needRefresh && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // ****************************************
    // Navigation handling

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ****************************************
    // Item click listener

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        // A row tap plays that row immediately, with the same path as context-menu play.
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_TAG, "Play", "Radio83181");
    }

    // ****************************************
    // Creating the context menu

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action and its item id carries the row position;
        // onContextItemSelected decodes both.
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // View details first
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony; notification and alarm depend only on their flags.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id; groups 11 to 19 are handled
     * as well as those added by onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means no row, and the item goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            // Handle item selection
            switch (item.getGroupId()) {
                // Track info sets pendingItem and opens the progress dialog.
                case 6:     // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // Showing dialog 3 makes onPrepareDialog start the lookup for
                            // pendingItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 1:     // ringtone
                    if (canSetRingtone) {
                        // Write-settings permission comes first on Android M and later, then
                        // storage; canWriteSettings is true below M, so only the storage step runs
                        // there.
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:     // notification sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:     // alarm sound
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: {   // share
                    if (canShare) {
                        // A share intent is built only when the row has an item; otherwise a toast
                        // explains why nothing happens.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String message = describeItem(item2);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(position);
                        if (itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;

                case 11:    // download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Request asynchronous download and playback
                            int requestCode = RequestCodes.next();
                            // The request code comes from RequestCodes.next, so this PendingIntent
                            // does not replace another one built for a different row.
                            Playlist currentPlaylist = playlist;
                            String name = item2.title;

                            // The play intent carries the row, player type 3, the playlist id, the
                            // manager's preferences name, the title and a PendingIntent for
                            // reloading the playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83181_PlaylistManager.getPrefsName());

                            if (name != null && !name.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", name);
                            }
                            Intent loadIntent = Radio83181_PlaylistManager.createLoadIntent(this, "Radio83181_playlist.json");
                            // The load PendingIntent gets its own request code from
                            // RequestCodes.next, separate from the play intent's.
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Wrapped as a service PendingIntent, so the cache service can send it
                            // when the download finishes.
                            PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplay != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay extras starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, autoplay);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", autoplay);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(ANALYTICS_TAG, "Play", "Radio83181");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:    // download without autoplay
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Without a binding the download goes through an intent with AUTOPLAY
                            // false; with one, it is queued through requestDownload.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                // Request asynchronous download
                                audioCacheService.requestDownload(item2.uri);
                            }
                        }
                    }
                    break;

                case 18:    // play again
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        // If the service is on this row of this playlist, its position is reset
                        // and the cached progress is set to 0; for another row only the cached
                        // progress is reset, which needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Reset the track time
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // This rewinds the track now playing.
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            // Here only the cached progress changes, since the service is not on
                            // this row.
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row, just like a tap.
                case 14:    // play
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_TAG, "Play", "Radio83181");
                    break;

                case 16:    // pause
                    // Pause and stop act only if the service is on this exact row of this
                    // playlist; for other rows nothing is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 19:    // delete
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(position);
                        if (itemToDelete != null) {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent when it is not bound.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", itemToDelete.uri);
                                startService(deleteIntent);
                            } else {
                                // Request asynchronous deletion
                                audioCacheService.deleteDownload(itemToDelete.uri);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass and return its answer.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, even when a guard stopped the action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
}
