/*
 * Drives a radio station screen: it builds or loads a playlist from resource arrays, lists it in a
 * RecyclerView, and controls playback by sending action intents to a bound AudioService, while a
 * bound AudioCacheService keeps track of downloads. onCreate either builds the playlist directly
 * or asks the playlist manager service to load or expand it. onStart binds both services and
 * registers local broadcast receivers, and onStop saves, unbinds and unregisters them. Service,
 * cache and playlist-manager broadcasts come back through the inner receivers, which update the
 * title, time, seek bar, buttons and list. Context menu actions carry a track index into a
 * permission chain for setting sounds, and into a wait dialog that runs a background lookup before
 * the track info dialog opens.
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

public class Radio83193 extends MivorioActivity

    implements View.OnClickListener, PlaylistAdapter2.ItemClickListener,
    PlaylistAdapter2.ContextMenuListener {
    
    /**
     * Held statically, so one checker serves every instance of this activity. isParentReachable is
     * its caller here and passes it the string material.
     */
    private static MivorioActivity.ParentChecker parentChecker =
        new MivorioActivity.ParentChecker();
    
    private static boolean firstRun = true;
    
    /**
     * Receives stream metadata from the StreamInfoTask listener set up in onPrepareDialog, or
     * StreamMetadata.empty() when the stream URI matches lastBadHtml. It clears the loader and the
     * pending track at once, so a later onSaveInstanceState no longer stores a lookup in progress.
     * All dialog work is then posted to handler, so the views are touched on the handler's thread
     * whatever thread the callback came from.
     */
    void showTrackInfo(AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrack = null;
        final AudioItem finalItem = item;
        Handler activityHandler = handler;
        
        if (activityHandler != null) {
            Runnable r = new Runnable() {
                public void run() {
                    // Destroys the managed wait dialog rather than only dismissing it, so the next
                    // showDialog(DIALOG_WAIT) builds a fresh ProgressDialog through
                    // onCreateDialog.
                    removeDialog(DIALOG_WAIT);
                    String strSeparator = System.getProperty("line.separator");
                    
                    // A null or empty result leaves only the item's title and an empty Shoutcast
                    // text, which onPrepareDialog takes as a cue to hide that whole section. The
                    // check against StreamMetadata.empty() compares references, not contents.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // When the stream reports a song title, it is placed under the station
                        // title after a blank line. For a station titled Jazz One playing Blue
                        // Train, the heading becomes Jazz One, line separator, line separator,
                        // Blue Train. An empty song title leaves the station title alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? (finalItem.title + strSeparator + strSeparator + metadata.getSongTitle())
                            : finalItem.title;
                        
                        // Builds five lines joined by the platform line separator, with none after
                        // the last: online or offline status (any nonzero status counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate. Each line is formatted through a string resource.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString((metadata.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline));
                        sb.append(strSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(strSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners));
                        sb.append(strSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners));
                        sb.append(strSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                            metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    
                    // Stream metadata carries no artist, album or year, so these are emptied to
                    // keep values from an earlier lookup out of the dialog. onPrepareDialog hides
                    // the sections whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    // trackInfoShowing has to be true before showDialog, because onPrepareDialog
                    // fills the views only while it is set. The dialog's OK and cancel handlers
                    // clear it again.
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(finalItem.uri);
                }
            };
            
            activityHandler.post(r);
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        // Clearing pendingTrack also keeps onSaveInstanceState from storing it, so a recreated
        // activity does not start the lookup again.
        trackInfoLoader = null;
        pendingTrack = null;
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
     * Applies the shuffle mode to the activity's playlist and, separately, to whatever playlist
     * the bound service holds, since the two can be different objects. It then stores the mode
     * name so getPlaylistMode returns it for later builds and loads. A null or empty message means
     * no toast, which is how the options menu changes the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        
        Playlist p;
        
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        
        SharedPreferences settings = getPrefs();
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                // Stored as the enum constant name, which getPlaylistMode turns back with valueOf.
                // Renaming a ShuffleMode constant would therefore make a previously stored value
                // throw when read. commit writes synchronously before returning.
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Repeat mode goes to the service through its setter and to the activity's playlist by field
     * assignment, then is stored under REPEAT_MODE_KEY. Playlists that this class builds, expands
     * or receives from the playlist manager are all given RepeatMode.OFF regardless of the stored
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences settings = getPrefs();
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Lower-cases the literal and appends a suffix, so the result is always radio_event.
     */
    private static final String getAnalyticsEventName() {
        return ("Radio".toLowerCase() + "_" + "event");
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Static Constants
    
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids handled in onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO is 2 and
     * DIALOG_WAIT is 3. Any other id is passed to the superclass in both methods.
     */
    private static final int DIALOG_WAIT = 3;
    
    /**
     * Keys in the private preferences file returned by getPrefs. Both hold enum constant names,
     * and PLAYLIST_MODE_KEY is read back by getPlaylistMode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    /**
     * Each value is both the request type kept in pendingRequestType and the request code handed
     * to requestPermissions, so onRequestPermissionsResult can tell which sound to set.
     * handleSetRingtone maps 1 to ringtone, 2 to notification and 3 to alarm. The context menu
     * uses the same numbers as group ids, but converts them through these constants rather than
     * relying on the match.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    
    //////////////////////////////////////////////////////////////////////////
    // User Preferences 
    
    int themeIndex = -1;
    
    //////////////////////////////////////////////////////////////////////////
    // Runtime permissions
    
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, this remembers which sound type and which playlist
     * position a context menu request is for. The request may be waiting on a rationale dialog, a
     * runtime permission request or the system write-settings screen. -1 in either field means
     * nothing is pending, and the paths that end a request, granted or refused, set both back to
     * -1.
     */
    private int pendingTrackIndex = -1;
    
    //////////////////////////////////////////////////////////////////////////
    // Instance State
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Local broadcast manager obtained in onCreate. onStart registers the three receivers with it
     * and onStop unregisters them, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
     * receiver from being registered twice, and onStop nulls each one after unregistering it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    private CacheListener playlistLoadTask;
    
    /**
     * Cancelled with interruption and dropped in onStop, so a background cache reconciliation does
     * not outlive the visible activity.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * The info lookup running for the wait dialog. It is set in onPrepareDialog just before
     * execute and cleared by the result callbacks, by the wait dialog's cancel handler and by
     * onDestroy; the last two also cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Item whose details the wait dialog is fetching. The context menu sets it before
     * showDialog(DIALOG_WAIT), and onPrepareDialog reads it to choose the lookup.
     * onSaveInstanceState stores it while it is non-null, so onCreate can restore it after
     * recreation.
     */
    AudioItem pendingTrack;
    
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    
    private int toolbarSwatch;
    /**
     * Holds the string the stream task passes to onError. isNewHtml compares stream URIs with it,
     * and a match makes onPrepareDialog show the item at once without fetching metadata. It is
     * volatile so a write from the task callback is visible to the main thread, whichever thread
     * that callback runs on.
     */
    volatile String lastBadHtml;
    
    /**
     * Set in the cache connection callback and cleared on disconnect or in onStop. onStop unbinds
     * the cache service only while it is true.
     */
    private boolean audioCacheBound;
    // if true, then try automatically playing when the service is bound.
    private boolean autoPlayOnStart;
    /**
     * These flags are checked both when the context menu is built and again when an item is chosen
     * from it. Only sharing starts enabled.
     */
    private boolean canSetAlarm = false;
    private boolean canSetNotification = false;
    private boolean canSetRingtone = false;
    private boolean canShare = true;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager
     * service. It is saved across recreation and decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false. It is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Marks a bindService call whose connection callback has not arrived yet, so onStart does not
     * bind the audio service a second time. serviceBound is set by the callback itself.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean showShareAction = true;
    /**
     * Records a request to show refresh progress made while refreshItem did not exist yet.
     * onCreateOptionsMenu replays it once the item is found, and it survives recreation through
     * the instance state.
     */
    private boolean startProgressPending;
    /**
     * True while the track info dialog should be shown with the stored trackInfo fields;
     * onPrepareDialog fills its views only when this is set.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view, and a posted scrollTo reapplies it when the dialog is prepared. Each new lookup
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The refresh menu item whose action view shows expansion progress. It is null before the menu
     * is built or when the item has been removed.
     */
    private MenuItem refreshItem;
    
    /**
     * Second step of setting a sound: it stores the request, then either asks for
     * WRITE_EXTERNAL_STORAGE or, if that is already granted, sets the sound right away. When the
     * permission is missing the pending fields stay set, and onRequestPermissionsResult finishes
     * the job with the stored track index. The type must be one of the PERMISSION_ constants,
     * because it doubles as the permission request code.
     */
    private void handleSetRingtone(int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        boolean hasWriteStorage = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED);
        
        if (!hasWriteStorage) {
            // When the platform says a rationale should be shown, a confirm dialog explains why
            // first. Only its OK button issues the request, using pendingRequestType as read at
            // click time. Cancel, any other button or cancelling the dialog clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't
                // block this thread waiting for the user's response! After the
                // user sees the explanation, try again to request the
                // permission.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio83193.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestType);
                                break;
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        }
        
        // Maps the request type onto a RingtoneManager sound type and hands off to setAsSound. An
        // unrecognised type sets nothing, but the pending request is still cleared below.
        if (hasWriteStorage) {
            int ringtoneType = 0;
            
            switch (type) {
                case PERMISSION_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, ringtoneType);
                    break;
                
                case PERMISSION_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, ringtoneType);
                    break;
                
                case PERMISSION_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, ringtoneType);
                    break;
                
                default:
                    break;
            }
            
            // The request finished synchronously here, so nothing is left pending for
            // onRequestPermissionsResult or onActivityResult.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Returns false for null and for a string equal to lastBadHtml, and true otherwise. While
     * lastBadHtml is still null, any non-null URI counts as new; once onError has recorded a
     * string, only that exact string is refused.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }
    
    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing maxAge
     * in milliseconds. Callers pass 86400000 (one day), or 0 when a track info dialog is being
     * restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and in
     * the second case the receiver expands the playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.action.LOAD", null,
            Radio83193.this, Radio83193_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
            "Radio83193_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }
    
    /**
     * Used when the app cannot write system settings: a confirm dialog offers the system
     * write-settings screen for this package, opened with request code 50. On return,
     * onActivityResult checks the permission again and, if it was granted, resumes with
     * handleSetRingtone using the values stored here. Refusing in the dialog clears them.
     */
    private void requestWriteSettingsPermission(final int item, final int trackIndex) {
        pendingRequestType = item;
        pendingTrackIndex = trackIndex;
        
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, 50);
                        break;
                    
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            onClick, onCancel);
    }
    
    /**
     * Builds the share text for a track and wraps it in the listening_to string. The text is the
     * title, then artist, album and year in parentheses where present, then the URI for remote
     * tracks. Title Song with artist Ann and year 1999 but no album gives Song (Ann, 1999); adding
     * album Blue gives Song (Ann, Blue, 1999). Without a title the URI alone is used, and a null
     * track gives the format with an empty title.
     */
    private String nowPlayingText(AudioItem track) {
        String title = "";
        
        if (track != null) {
            String trackTitle = track.title;
            
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                title = trackTitle;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));
                
                // The branches cover every mix of the three parts, always in artist, album, year
                // order with comma separators. Album and year alone, for example, give (Blue,
                // 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    
                    if (hasArtist && hasAlbum) {
                        title += (artist + ", " + album);
                        
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist && hasYear) {
                        title += (artist + ", " + year);
                    } else if (hasArtist) {
                        title += artist;
                    } else if (hasAlbum && hasYear) {
                        title += (album + ", " + year);
                    } else if (hasAlbum) {
                        title += album;
                    } else if (hasYear) {
                        title += year;
                    }
                    
                    title += ")";
                }
                
                // A remote track also gets its URI after a space, for example Song (Ann) followed
                // by the stream URI.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    
                    title += track.uri;
                }
            } else {
                // No title: fall back to the URI if it is non-empty, otherwise leave the title
                // empty.
                String audioUri = track.uri;
                
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    title = track.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Attaches the playlist to the list and then decides on auto-play. The first call creates the
     * adapter with this activity as the click and context menu listener; later calls only swap its
     * playlist, and both restore the saved scroll position. Auto-play needs both the playlist and
     * the service, so nothing is consumed until the service is bound; onServiceConnected then
     * applies the same rule.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        PlaylistAdapter2 adapter;
        
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83193);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreListPosition();
        
        if ((playlist != null) && (audioService != null)) {
            // A track index from the launching intent takes priority over plain auto-play and is
            // consumed once. Playback starts only when the service is stopped, or is paused on a
            // different playlist, so a track already playing or paused from this list is never
            // interrupted. For example, with the service paused on this same list nothing starts,
            // but the index is still cleared.
            if (pendingAutoPlayTrack >= 0) {
                boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                
                pendingAutoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentList)) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so there is nothing to clear.
                return;
            }
            
            // Either branch above uses up the start-up auto-play, so the later calls to this
            // method do not restart playback.
            autoPlayOnStart = false;
        }
    }
    
    /**
     * Chooses the colour used to tint the player controls. -1 means no colour was supplied: the
     * primary colour of the toolbar theme is used if the theme attribute resolves, otherwise
     * toolbarColor keeps its value. toolbarTextColor is then derived from the theme's secondary
     * colour against toolbarColor. The play, pause and stop icons and the title and time texts all
     * use toolbarColor.
     */
    private void applyToolbarTheme(int detectedColor) {
        if (detectedColor == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            
            if (toolbarThemeRes != 0) {
                detectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                toolbarColor = detectedColor;
            }
        } else {
            toolbarColor = detectedColor;
        }
        
        // Stays equal to the tint colour when the toolbar theme attribute does not resolve.
        toolbarTextColor = toolbarColor;
        
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        
        if (themeRes != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, themeRes), toolbarColor);
        }
        
        // Each lookup is null-checked, since the controls come from the inflated stub and the stub
        // is hidden when inflation yields nothing.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }
        
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toast messages. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types chosen in
     * handleSetRingtone or onRequestPermissionsResult.
     */
    private String getSoundTypeName(int ringtoneType) {
        int rid = 0;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(rid);
    }
    
    /**
     * Private preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position starts
     * that track through playTrack and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83193");
    }
    
    /**
     * The group id names the action and the item id carries the playlist position, which
     * onContextItemSelected reads back with getGroupId and getItemId. Here group 6 is track info,
     * 1 ringtone, 2 notification sound, 3 alarm sound and 4 share. An invalid position leaves the
     * menu empty. The ringtone entry also needs a phone radio, the same check setAsSound makes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (canSetRingtone && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83193_activity_title);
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
     * Class names read from a string array resource and handed to the superclass.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the static checker with the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Validates in order and reports the first failure in a long toast. External storage must be
     * mounted, a playlist must exist, the index must hold an item, the item must not be a live
     * stream, and a ringtone needs a phone radio. Only when all of these pass does
     * SetRingtoneService receive the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                            .makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() &&
                        (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast
                            .makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                            SetRingtoneService.class);
                        intent
                            .putExtra(
                                "com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent
                            .putExtra(
                                "com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent
                            .putExtra(
                                "com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                .makeText(
                    this,
                    getString(
                        R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the time view up once and caches it. If the layout has no such view, the text is
     * dropped without error.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * statusText is updated even when the title view cannot be found, because it is saved across
     * recreation and compared against the no_track text when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Null or empty messages are ignored. The toast is created once with an empty text and then
     * reused, so each new message replaces the previous one.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Request code 50 is the write-settings round trip started by requestWriteSettingsPermission.
     * If the permission is now granted and a request is pending, handleSetRingtone continues with
     * the storage permission step; otherwise the request is dropped. Other codes reach only the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    handleSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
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
     * Handles the player bar and the shuffle and repeat indicators. Play, pause and stop go to the
     * audio service as action intents. Previous and next go to the service only when it is playing
     * this playlist; otherwise they just move the local playlist cursor and redraw the list,
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist and player type 3, both as a field and in
                    // the intent. It plays the playlist's current index, or 0 if there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Radio83193.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE",
                        3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83193");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        Radio83193.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, Radio83193.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        Radio83193.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The service is busy with another list or not bound, so only the highlighted
                    // track moves and notifyDataSetChanged redraws the rows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        Radio83193.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist, or no
                // repeat mode set, the current mode is read as OFF, so the first press turns on
                // repeat of the current track.
                Playlist.RepeatMode repeat = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                switch (repeat) {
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
     * Decodes the action from the group id and the playlist position from the item id, as set in
     * onCreateItemContextMenu. An item id of -1 or an unknown group goes to the superclass. Every
     * group handled here reports the event as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        boolean finished = true;
        int menuItemIndex = item.getItemId();
        
        if (menuItemIndex != -1) {
            int menuGroupId = item.getGroupId();
            
            switch (menuGroupId) {
                case 1:
                    // Sound actions take two permission steps. If the app may write system
                    // settings, the storage step runs at once in handleSetRingtone; otherwise the
                    // write-settings screen comes first and onActivityResult resumes the chain.
                    // Notification and alarm sounds follow the same pattern.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            handleSetRingtone(PERMISSION_RINGTONE, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, menuItemIndex);
                        }
                    }
                    
                    break;
                
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            handleSetRingtone(PERMISSION_NOTIFICATION_SOUND, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, menuItemIndex);
                        }
                    }
                    
                    break;
                
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            handleSetRingtone(PERMISSION_ALARM_SOUND, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, menuItemIndex);
                        }
                    }
                    
                    break;
                
                case 4:
                    // Shares nowPlayingText for the chosen row as plain text through ACTION_SEND,
                    // falling back to the app label when the text is empty. A missing playlist or
                    // item shows an error toast instead, so only one of the two outcomes happens.
                    if (canShare) {
                        int shareId = 0;
                        Intent shareIntent = null;
                        
                        if (playlist != null) {
                            track = playlist.getItem(menuItemIndex);
                            
                            if (track != null) {
                                String message = nowPlayingText(track);
                                if (message.length() == 0) message = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                                shareIntent = new Intent(
                                    Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    message);
                            } else {
                                shareId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            shareId = R.string.error_no_playlist;
                        }
                        
                        if (shareId != 0) {
                            Toast.makeText(this, shareId, Toast.LENGTH_LONG)
                                .show();
                        }
                        
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    
                    break;
                
                case 6:
                    // Only records the item and shows the wait dialog; onPrepareDialog starts the
                    // lookup for pendingTrack.
                    if (playlist != null) {
                        track = playlist.getItem(menuItemIndex);
                        
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    
                    finished = true;
                    break;
                
                case 11: // Cache and play
                    if (playlist != null) {
                        track = playlist.getItem(menuItemIndex);
                        
                        // Applies only to downloadable tracks that are not live streams. The play
                        // intent is wrapped in a PendingIntent so playback of this position can
                        // start once the download is done. It also carries this screen's manager
                        // prefix and a second PendingIntent that reloads the playlist file. Two
                        // separate RequestCodes.next() values keep the two PendingIntents
                        // distinct.
                        if ((track != null) && track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                            // Create a unique request code
                            int reqCode = RequestCodes.next();
                            Playlist plist = playlist;
                            String title = track.title;
                            
                            // Pending intent to start audio service
                            Intent serviceIntent = new Intent(
                                "com.mivorio.dev278432.app416902.audio.action.PLAY", null,
                                this, AudioService.class);
                            serviceIntent.putExtra(
                                "com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                                menuItemIndex);
                            serviceIntent.putExtra(
                                "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE",
                                3);
                            if (plist != null) {
                                serviceIntent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
                                    plist.id);
                            }
                            serviceIntent.putExtra(
                                "com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83193_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }
                            
                            Intent playlistLoadIntent = Radio83193_PlaylistManager.buildLoadIntent(this,
                                "Radio83193_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            
                            PendingIntent pi = PendingIntent.getService(this,
                                reqCode, serviceIntent, 0);
                            
                            if (pi != null) {
                                // Start downloading after this
                                if (audioCacheService != null) {
                                    audioCacheService
                                        .download(
                                            track.uri,
                                            false,
                                            true,
                                            pi);
                                } else {
                                    Intent intent = new Intent(
                                        "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent
                                        .putExtra(
                                            "com.mivorio.dev278432.app416902.extra.FROM_URI",
                                            track.uri);
                                    intent
                                        .putExtra(
                                            "com.mivorio.dev278432.app416902.extra.AUTOPLAY",
                                            true);
                                    intent
                                        .putExtra(
                                            "com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(intent);
                                }
                                
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio83193");
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    
                    break;
                
                case 12: // Cache but do not play
                    if (playlist != null) {
                        track = playlist.getItem(menuItemIndex);
                        
                        if ((track != null) && track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                            // Same download path without autoplay: an unbound cache service gets a
                            // DOWNLOAD intent with AUTOPLAY false, and a bound one gets
                            // requestDownload.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                    "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    track.uri);
                                intent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService
                                    .requestDownload(track.uri);
                            }
                        }
                    }
                    
                    break;
                
                case 13: // Stop downloading (well, cancel it, actually)
                    // Cancelling needs the bound cache service; without a binding the selection is
                    // ignored.
                    if ((playlist != null) && (audioCacheService != null)) {
                        track = playlist.getItem(menuItemIndex);
                        
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    
                    break;
                
                case 14:
                    // Play (and download)
                    playTrack(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83193");
                    break;
                
                case 15: // Play without Downloading
                    playTrack(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83193");
                    break;
                
                case 16: // Pause
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; choosing any other row does nothing.
                    // Autoplay is switched off on the service before the intent is sent.
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                        
                        if (currentList && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            
                            Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                Radio83193.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    
                    break;
                
                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                        
                        if (currentList && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            
                            Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                Radio83193.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    
                    break;
                
                case 18: // Reset Listen Pos
                    // Resets the listening position. For the service's current track, the service
                    // position is reset and the cache progress set to 0; for any other track only
                    // the cache progress is reset, which needs the bound cache service. The list
                    // is redrawn only if something was reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                        boolean refreshList = false;
                        
                        if (currentList && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            
                            if (audioCacheService != null) {
                                audioCacheService
                                    .setProgress(playlist
                                        .getUri(menuItemIndex), 0);
                            }
                            
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist
                                .getUri(menuItemIndex), 0);
                            
                            refreshList = true;
                        }
                        
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    break;
                
                case 19: // Delete
                    // Deletes the cached download for the chosen track, through the bound cache
                    // service or, when it is unbound, with a DELETE intent.
                    if (playlist != null) {
                        track = playlist.getItem(menuItemIndex);
                        
                        if (track != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                    "com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteDownload(track.uri);
                            }
                        }
                    }
                    
                    break;
                
                default:
                    finished = super.onContextItemSelected(item);
                    break;
            }
        } else {
            finished = super.onContextItemSelected(item);
        }
        
        return finished;
        
    }
    
    /**
     * Builds the screen in a fixed order. First come the controls from the stub and the click
     * listeners, then the RecyclerView and layout manager, which must exist before refreshList and
     * restoreListPosition run. Saved state is restored next, auto-play is decided from the intent,
     * and last the playlist is either built from resource arrays or requested from the playlist
     * manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio83193_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null) {
            // The stub is replaced by the radio_controls layout. An inflated id of -1 (View.NO_ID)
            // leaves the inflated root with the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each button is looked up only if it is not already cached, then wired to onClick;
        // missing buttons are skipped.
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
        

        // Not null-checked, so the audio_main layout set in setContentView has to contain a view
        // with this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 means the label id has not been chosen yet.
        if (themeIndex == -1) {
            themeIndex = AppLabels.getLabelId(this);
        }
        
        boolean autoShowTrackInfo = false;
        
        // Restores the info dialog state and any pending lookup. A restored pendingTrack sets
        // autoShowTrackInfo, which, like a showing dialog, makes the playlist load below ask for
        // maxAge 0. statusText is pushed to the title view right away.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState
                .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            autoShowTrackInfo = (pendingTrack != null);
            
            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null) setTrackTitle(statusText);
            
            startProgressPending = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            
            refreshNeeded = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        boolean recreated = false;
        
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start. After recreation it is
            // ignored, so a rotation does not start the track again. A true fromNotification extra
            // suppresses auto-play of the first track.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra(
                "AutoPlayTrack", -1) : -1;
            recreated = intent.getBooleanExtra(
                "fromNotification", false);
        }
        
        // Auto-play of track 0 is wanted only for a fresh launch that did not come from the
        // notification; a recreation with a saved bundle leaves it false.
        autoPlayOnStart = ((savedInstanceState == null) && !recreated);
        
        // When the manager service is idle, an expandable playlist is loaded from its saved file,
        // with a one-day age limit unless track info is being shown, and the refresh item is kept.
        // A playlist that is not expandable is built synchronously from the four track arrays and
        // shown at once.
        if (!Radio83193_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio83193_track_types,
                R.array.Radio83193_track_files);
            
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(
                    (!trackInfoShowing && !autoShowTrackInfo)
                        ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio83193/radio_playlist_13";
                builder = builder.addTracks(this,
                    R.array.Radio83193_track_files,
                    R.array.Radio83193_track_titles,
                    R.array.Radio83193_track_descriptions,
                    R.array.Radio83193_track_types);
                // The built playlist uses the stored shuffle mode, repeat OFF, and this class name
                // as its owner.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent. On a fresh
            // start the expandable flag is computed here instead, and an expansion in progress
            // shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83193_track_types,
                    R.array.Radio83193_track_files);
                
                refreshNeeded = playlistExpandable;
            }
            
            if (Radio83193_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(
            R.id.contentAdLayout));
        
        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 makes applyToolbarTheme take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
        
    }
    
    /**
     * Called with a swatch colour and a text colour. -1 for the swatch leaves the control bar
     * background unchanged. The text colour is passed on as the tint for the control icons and
     * texts, and -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatch = color;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            
            if (bar != null) {
                bar.setBackgroundColor(toolbarSwatch);
            }
        }
        
        applyToolbarTheme(textColor);
        
    }
    
    /**
     * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. Both OK
     * and cancel clear trackInfoShowing, so a recreated activity does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
                
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    });
                
                dialog = builder.create();
                break;
            
            case DIALOG_WAIT:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress
                    .setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                
                // Cancelling the wait dialog stops the running lookup, forgets the pending track
                // and destroys the dialog, but only when a lookup exists.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                };
                
                progress.setOnCancelListener(onCancel);
                break;
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Inflates the radio options menu. When showShareAction is set, share is forced onto the
     * action bar with its icon; otherwise it is removed. The refresh item is kept only when
     * refreshNeeded, and the kept reference lets showRefreshButton expand it. A request stored in
     * startProgressPending is replayed here.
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
        
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (startProgressPending) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The superclass overload receives the inflater and the menu, with true as the third
        // argument, and supplies the return value.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        
        return result;
        
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(
            R.id.contentAdLayout));
        
    }
    
    /**
     * Cancels any info lookup still running and drops the pending track and the service reference.
     * Service bindings are released earlier, in onStop.
     */
    @Override
    public void onDestroy() {
        // Cancel it
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Options menu actions. Items handled here return true. Shuffle items leave the flag false, so
     * the superclass also sees them, and repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;
        
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                
                // When the service has any track, the share text comes from its now-playing text,
                // skipping the no_track placeholder. The URI of a remote track is appended after a
                // space, or shared alone if there is no text. Without a service track, the local
                // playlist's current item is formatted by nowPlayingText.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                            title);
                    }
                    
                    AudioItem track = audioService.getCurrentItem();
                    
                    if ((track != null) && track.isRemote()) {
                        if (message.length() > 0) {
                            message += (" " + track.uri);
                        } else {
                            message = track.uri;
                        }
                    }
                } else {
                    // A current index of -1 leaves the message empty, so the fallback below
                    // applies.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                String messageItemSelected = message;
                // An empty message falls back to the listening_to text with the app label for
                // themeIndex.
                if (messageItemSelected.length() == 0) messageItemSelected = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                String message1 = messageItemSelected;
                Intent shareIntent = new Intent(
                    Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                    message1);
                
                startActivity(shareIntent);
                finished = true;
                break;
            
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, Radio83193.this, audioService.getClass());
                    startService(intent);
                }
                
                finished = true;
                break;
            
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;
            
            case R.id.refresh:
                // Saves the scroll position first, then asks the manager service to rebuild the
                // playlist; expandPlaylist also shows the refresh progress.
                saveListState();
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83193");
                finished = true;
                break;
            
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    finished = true;
                }
                
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    finished = true;
                }
                
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    finished = true;
                }
                
                break;
            
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            default:
                break;
        }
        
        return finished || super.onOptionsItemSelected(item);
        
    }
    
    
    /**
     * Saves the first fully visible row and the playlist's state each time the screen leaves the
     * foreground, so refreshList can scroll back to that row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    
    /**
     * Fills the managed dialogs each time they are shown. In the info dialog, every section except
     * the title has a heading, a divider line and a text view, shown together when the stored
     * value is non-empty and hidden together otherwise; missing views are skipped. For the wait
     * dialog, it starts the lookup that suits pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView heading = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                    
                    if (heading != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        heading
                            .setText(((trackInfoTitle != null) && (trackInfoTitle
                                .length() > 0)) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    
                    View artistHeader = trackInfoView
                        .findViewById(R.id.artist_heading);
                    View artistBar = trackInfoView
                        .findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                    
                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        
                        if (artistBar != null) {
                            artistBar.setVisibility(View.VISIBLE);
                        }
                        
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        
                        if (artistBar != null) {
                            artistBar.setVisibility(View.GONE);
                        }
                        
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeader = trackInfoView
                        .findViewById(R.id.album_heading);
                    View albumBar = trackInfoView
                        .findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                    
                    if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        
                        if (albumBar != null) {
                            albumBar.setVisibility(View.VISIBLE);
                        }
                        
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        
                        if (albumBar != null) {
                            albumBar.setVisibility(View.GONE);
                        }
                        
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    
                    View yearHeader = trackInfoView
                        .findViewById(R.id.year_heading);
                    View yearBar = trackInfoView
                        .findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                    
                    if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        
                        if (yearBar != null) {
                            yearBar.setVisibility(View.VISIBLE);
                        }
                        
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        
                        if (yearBar != null) {
                            yearBar.setVisibility(View.GONE);
                        }
                        
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    
                    View shoutcastHeader = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                    View shoutcastBar = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                    
                    if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader
                                .setVisibility(View.VISIBLE);
                        }
                        
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.VISIBLE);
                        }
                        
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.GONE);
                        }
                        
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    
                    View descHeader = trackInfoView
                        .findViewById(R.id.description_heading);
                    View descBar = trackInfoView
                        .findViewById(R.id.description_line);
                    TextView desc = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                    
                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        
                        if (descBar != null) {
                            descBar.setVisibility(View.VISIBLE);
                        }
                        
                        if (desc != null) {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so it runs after the new description text has
                            // been applied, letting trackInfoScrollY bring back the position saved
                            // before recreation.
                            final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                            
                            if (scroll != null) {
                                scroll
                                    .post(new Runnable() {
                                        public void run() {
                                            scroll.scrollTo(
                                                0,
                                                trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        
                        if (descBar != null) {
                            descBar.setVisibility(View.GONE);
                        }
                        
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }
                }
                
                break;
            
            case DIALOG_WAIT:
                // Chooses the lookup by track kind. Live streams query stream metadata unless
                // their URI matches lastBadHtml, assets are read from the APK through an
                // AssetFileDescriptor, and anything else goes to RemoteInfoTask with the URI. The
                // result paths end in a posted runnable that removes the wait dialog and shows the
                // info dialog.
                final AudioItem track = pendingTrack;
                
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream whose URI matches the last failure skips the network and shows
                        // its own title and description with empty metadata.
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            
                            StreamInfoTask infoTask = new StreamInfoTask(
                                new StreamInfoTask.DownloadListener2() {
                                    public void onError(
                                        String html, int code) {
                                        // Records the failing string so isNewHtml refuses it next
                                        // time.
                                        lastBadHtml = html;
                                    }
                                    
                                    public void onMetadata(
                                        StreamMetadata metadata) {
                                        showTrackInfo(
                                            track,
                                            metadata);
                                    }
                                });
                            
                            trackInfoLoader = infoTask;
                            infoTask
                                .execute(new String[] { track.uri
                                });
                        } else {
                            showTrackInfo(track,
                                StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoListener listener = new TrackInfoListener() {
                            // A null info yields null for all four fields. A missing title falls
                            // back to the item's title, and a null artist, album or year hides its
                            // section, because onPrepareDialog treats null like empty.
                            public void onTrackInfo(TrackInfo info) {
                                final String title = info != null ? info.title : null;
                                final String artist = info != null ? info.artist : null;
                                final String album = info != null ? info.album : null;
                                final String year = info != null ? info.year : null;
                                // Cleared before posting, so a save that happens before the
                                // runnable runs does not restart the lookup.
                                trackInfoLoader = null;
                                pendingTrack = null;
                                
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_WAIT);
                                            
                                            trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title : track.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        
                        if (track.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(
                                listener);
                            trackInfoLoader = infoTask;
                            
                            try {
                                String uri = track.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder radio and URI one.mp3 open radio/one.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = (folder + "/" + uri);
                                }
                                
                                // openFd can throw IOException, which the catch turns into an info
                                // dialog built from the item alone.
                                infoTask
                                    .execute(new AssetFileDescriptor[] { getAssets().openFd(uri
                                    ) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                
                                trackInfoLoader = null;
                                pendingTrack = null;
                                
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_WAIT);
                                            
                                            trackInfoTitle = track.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            trackInfoLoader = infoTask;
                            infoTask.execute(new String[] { track.uri });
                        }
                    }
                } else if (handler != null) {
                    // With no pending track there is nothing to fetch, so the wait dialog is
                    // removed. The removal is posted so it runs after showDialog has finished.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
                
                break;
            
            default:
                break;
        }
        
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes are the PERMISSION_ constants passed by handleSetRingtone. A grant in the
     * first result sets the stored track as that sound; a refusal or an empty result does nothing.
     * Whatever the outcome, including codes passed on to the superclass, the pending request is
     * cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            
            case PERMISSION_NOTIFICATION_SOUND:
                
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            
            case PERMISSION_ALARM_SOUND:
                
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }
        
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Applies only to expandable playlists. It refreshes ads, then re-expands when the manager
     * reports EXPANDED, or reloads the saved file with a one-day limit when it reports SAVED.
     * Other states leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Radio83193_PlaylistManager
                .getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Flags a configuration change that keeps the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
        
    }
    
    /**
     * Writes the keys that onCreate reads back, so a key renamed here must be renamed there too;
     * for example, the lookup is stored under GettingTrackInfo and the failed stream string under
     * LastBad7Html. The scroll offset is stored only while the info dialog is showing and its
     * scroll view exists; otherwise onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo",
                pendingTrack);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        
        if (trackInfoShowing && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast",
            trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
            trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
            startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Reads the player type preference, then binds the audio service with a START action intent
     * unless it is already bound or binding, and binds the cache service unless it is bound. It
     * then registers the three local receivers. updatePlaybackUi changes the views only when a
     * service reference exists and that service plays this playlist.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent startIntent = new Intent(
                "com.mivorio.dev278432.app416902.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE",
                3);
            // The result arrives in serviceConnection.onServiceConnected, which sets serviceBound.
            bindService(startIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            // Audio service broadcasts for state, now-playing text, position, track change and
            // error, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter
                .addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter
                .addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter
                .addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            // Playlist manager broadcasts, all handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        updatePlaybackUi();
    }
    
    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * collapses the refresh progress. The cached title view and seek bar are dropped so they are
     * looked up again on next use.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable &&
            !Radio83193_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshButton();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Runs on a background thread and reconciles the cache service's record of each playlist track
     * with the files on disk and with what the audio service is doing. owner must be set before
     * execute. It returns true when any record changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio83193 owner;
        
        @Override
        protected final Object doInBackground(
            Object[] paramArrayOfParams) {
            boolean result = false;
            Playlist playlist = owner.playlist;
            
            if ((playlist != null) && (owner.audioCacheService != null)) {
                // Without network every completeness check below fails, so complete entries are
                // marked incomplete and downloaded ones are reset to NONE.
                boolean allowCaching = NetworkState.isAvailable();
                boolean allowQueuedDownloading = NetworkState.isDownloadAllowed();
                
                if (owner.audioService != null) {
                    boolean currentList = owner.playlist
                        .isSameAs(owner.audioService
                            .getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no track
                    // here matches the playing one.
                    AudioItem currentTrack = currentList ? owner.audioService
                        .getCurrentItem() : AudioItem
                        .empty();
                    int i = owner.playlist.size();
                    int position = 0;
                    
                    while ((position < i) && !isCancelled()) {
                        AudioItem track = owner.playlist
                            .getItem(position);
                        
                        if (track != null) {
                            boolean isPlaying;
                            String fromUri = track.uri;
                            isPlaying = track.isSameAs(currentTrack);
                            
                            if (owner.audioCacheService
                                .isInCache(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                    .getCacheItem(fromUri);
                                
                                // A complete entry stays complete only if its file name is set and
                                // the cached file exists; otherwise it is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean complete = allowCaching &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                            owner.audioCacheService
                                                .getCachedPath(cacheItem.fileName))
                                            .exists();
                                    
                                    if (!complete) {
                                        owner.audioCacheService.setComplete(
                                            fromUri,
                                            false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet complete is promoted to
                                    // complete when its file exists and reset to NONE when it does
                                    // not. Either way the record has changed.
                                    boolean complete = allowCaching &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                            owner.audioCacheService
                                                .getCachedPath(cacheItem.fileName))
                                            .exists();
                                    
                                    if (complete) {
                                        owner.audioCacheService.setComplete(
                                            fromUri,
                                            true);
                                    } else {
                                        owner.audioCacheService.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    
                                    result = true;
                                }
                                
                                // The state read here is from the cacheItem fetched above, before
                                // any of the updates just made.
                                CacheItem.CacheState state = cacheItem.state;
                                
                                // Queued downloads are requested again when downloads are allowed,
                                // for tracks that are downloadable and not live streams.
                                if (allowQueuedDownloading &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                    boolean podcastDownload = track
                                        .isDownloadable() &&
                                        !track.type
                                            .isLiveStream();
                                    
                                    if (podcastDownload) {
                                        // Try again
                                        owner.audioCacheService
                                            .requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                    // Not downloading or playing
                                    if (!currentList ||
                                        !isPlaying) {
                                        // A track marked PLAYING or STREAMING that the service is
                                        // not playing from this list is set to STOPPED.
                                        owner.audioCacheService
                                            .setStatus(
                                                fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            
                            // Just add playing or paused tracks
                            if (currentList && isPlaying) {
                                // The service's current track in this list gets STREAMING or
                                // PLAYING while playing and PAUSED while paused; in any other
                                // state it is left unchanged.
                                if (owner.audioService
                                    .isPlaying()) {
                                    if (owner.audioService
                                        .isStreaming()) {
                                        owner.audioCacheService
                                            .setStatus(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService
                                            .setStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    
                                    result = true;
                                } else if (owner.audioService
                                    .isPaused()) {
                                    owner.audioCacheService
                                        .setStatus(
                                            fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                        
                        ++position;
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback states
                    // are left alone.
                    int i = owner.playlist.size();
                    int position = 0;
                    
                    while ((position < i) && !isCancelled()) {
                        AudioItem track = owner.playlist
                            .getItem(position);
                        
                        if (track != null) {
                            String fromUri = track.uri;
                            
                            if (owner.audioCacheService
                                .isInCache(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                    .getCacheItem(fromUri);
                                
                                if (cacheItem.complete) {
                                    boolean complete = allowCaching &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                            owner.audioCacheService
                                                .getCachedPath(cacheItem.fileName))
                                            .exists();
                                    
                                    if (!complete) {
                                        owner.audioCacheService.setComplete(
                                            fromUri,
                                            false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean complete = allowCaching &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                            owner.audioCacheService
                                                .getCachedPath(cacheItem.fileName))
                                            .exists();
                                    
                                    if (complete) {
                                        owner.audioCacheService.setComplete(
                                            fromUri,
                                            true);
                                    } else {
                                        owner.audioCacheService.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    
                                    result = true;
                                }
                            }
                        }
                        
                        ++position;
                    }
                }
            }
            
            return result;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the boxed boolean returned by doInBackground.
            boolean updateList = ((Boolean) result).booleanValue();
            
            if (!isCancelled() && updateList &&
                (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    /**
     * When the audio service connects, this keeps its reference, refreshes the controls, and
     * starts the time blink if the service is paused on this playlist. It then reconciles
     * playlists. A non-empty service playlist that is the same as ours replaces ours, so the list
     * shows the service's current track and state; an empty or missing one is filled with ours.
     * Last, the auto-play rule from refreshList is applied.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(
            ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef
                .get();
            
            serviceBound = true;
            updatePlaybackUi();
            
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean refreshListRequired = playlist.isSameAs(servicePlaylist);
                    
                    if (refreshListRequired) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else // Fill in the service's playlist.
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                
                // Auto-play starts under the same condition as in refreshList.
                boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !currentList);
                
                // Both flags are cleared whether or not playback starts, so the start-up auto-play
                // is tried once. A service already playing this list, for example, is left
                // untouched and still consumes the request.
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
        
        // Only the bound flag is cleared; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * On connection the cache service is switched to the shared audio_cache.dat file, and then
     * this screen's own cache file is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(
            ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                .get();
            
            audioCacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83193_cache.dat");
        }
        
        // Clears the bound flag and the load task reference.
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            playlistLoadTask = null;
        }
    };
    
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
    
    /**
     * Reacts to audio service broadcasts only while the service plays this activity's playlist;
     * events while it plays another playlist are dropped. STATE_CHANGED updates the buttons, seek
     * bar, time and blink and then redraws the list. The other actions update the time, the title
     * or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(
                    action)) {
                    String stateName = intent
                        .getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                    intent
                        .getIntExtra(
                            "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE",
                            0);
                    // The state arrives as an enum constant name and is parsed with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                    
                    switch (state) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops the blink with the time visible, and resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                    
                            updatePlayPauseButtons(true);
                    
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                    
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                    
                            setCurrentTimeText("0:00");
                    
                            break;
                    
                        case Playing:
                            updatePlaybackUi();
                    
                            updatePlayPauseButtons(true);
                    
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                    
                            break;
                    
                        // Paused brings back the play button and starts the time display blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                    
                            if (blinker != null) blinker.start();
                    
                            break;
                    
                        // Stopped resets the seek bar and the time, shows the play button, stops
                        // the blink, and clears the title unless it is the no_track placeholder.
                        case Stopped:
                    
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                    
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                    
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                    
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                    
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                    
                            break;
                    
                        default:
                            break;
                    }
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position, 0 by default, is formatted by TimeFormatter for the time
                    // text; the seek bar is moved only when it has been found.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                    
                    // An empty text becomes the no_track placeholder. A non-empty text that
                    // arrives while the service is stopped clears the title instead, unless the
                    // current title is the placeholder. For example, status Song, a stopped
                    // service and text Song give an empty title.
                    if ((text != null) && (text.length() != 0)) {
                        if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    
                    setTrackTitle(text);
                } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                    
                } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                    
                    // A non-null error message replaces the title text.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
        
    }
    
    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with repeat OFF and the stored shuffle mode, and pass it to the service
     * while keeping its current track. They then refresh the list and, if the service had no
     * playlist or the same one, make it the service playlist. NOT_LOADED starts an expansion, and
     * an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                action)) {
                // Computed before playlist is replaced, because the comparison must be against the
                // playlist shown until now.
                boolean refreshListRequired = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist plist = Radio83193_PlaylistManager.getCurrentPlaylist();
                
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    // We also need to update the playing track, if this
                    // playlist is the playing one
                    updateServicePlaylist(playlist);
                    
                    refreshList();
                    
                    // After loading, the playlist is handed back to the manager and saved; the
                    // expanded case below relies on the SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    
                    if (refreshListRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updatePlaybackUi();
                    // Restarts the blink when the service is paused on the new playlist.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                action)) {
                // Not saved, so expand it!
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                action)) {
                // Same comparison as for LOADED, again taken before playlist changes.
                boolean refreshListRequired = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist plist = Radio83193_PlaylistManager.getCurrentPlaylist();
                
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    // We also need to update the playing track, if this
                    // playlist is the playing one
                    updateServicePlaylist(playlist);
                    
                    refreshList();
                    
                    if (refreshListRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // Expansion is over, so the refresh progress is collapsed even when no playlist
                // came back.
                hideRefreshButton();
            } else if ("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                action)) {
                
            } else if ("com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.ERROR".equals(
                action)) {
                String statusString = intent
                    .getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                
                if (statusString != null) {
                    // The status extra is a PlaylistStatus constant name; only ERROR_EXPANDING is
                    // acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }
        
    }

    /**
     * Whether the next blink tick shows the time view; it flips after each tick.
     */
    private boolean blinkVisible = false;


    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();

    /**
     * Set when the audio service connects and cleared in onDestroy. Most uses are null-checked
     * because the service may not be bound yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * View caches looked up lazily. onStop clears trackTitleView and seekBar, and playTrack clears
     * trackTitleView so updatePlaybackUi rewrites the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Root of the info dialog layout, set when that dialog is created.
     */
    private View trackInfoView;

    private TextView currentTimeView;
    
    /**
     * Text last shown as the track title, saved across recreation.
     */
    private String statusText;
    private int lastRotation = -1;

    /**
     * Contents of the track info dialog. The lookup callbacks write them in runnables posted to
     * handler, onPrepareDialog reads them, and they are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Blink timer used while playback is paused. Each tick sets the time view to the opposite of
     * its last visibility, and toggles only when the view exists. The state handlers stop it and
     * force the time visible on preparing, playing and stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                    .setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    // Track to auto-play once the playlist and the service are ready.
    private int pendingAutoPlayTrack = -1;

    /**
     * Polls the service position once a second while it plays and stops rescheduling as soon as it
     * does not. The seek bar gets the raw position, and a position of -1 shows 0:00. It reposts
     * itself on the seek bar when that exists, otherwise on the time view.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter
                            .format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter
                            .format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }

        }
    };

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it to the playlist file afterwards. The manager is first given a playlist built here,
     * without tracks added, with the fixed id, automatic source, stored shuffle mode, repeat OFF
     * and this class as owner. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
     * either of which can collapse the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Radio83193_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio83193/radio_playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // setCurrentPlaylist runs before the intent is sent, so the manager already holds these
        // settings when it handles the EXPAND action.
        Radio83193_PlaylistManager.setCurrentPlaylist(builder.build());
        intent
            .putExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83193_track_files);
        intent
            .putExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83193_track_titles);
        intent
            .putExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83193_track_descriptions);
        intent
            .putExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83193_track_types);
        intent
            .putExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83193_playlist.json");
        intent.putExtra(
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        showRefreshButton();

    }

    /**
     * Returns the shuffle mode to use: a value stored in the preferences wins, then the activity's
     * playlist, then the service's, and SEQUENTIAL when none exists. The stored string must be a
     * valid constant name, because valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();

        if ((settings != null) && settings.contains(PLAYLIST_MODE_KEY)) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, ""));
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
     * Scrolls to the row stored under listIndex in the activity's own preferences, or to the top
     * when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state name and current index. Nothing is stored before the layout
     * manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets this playlist on the manager first, then sends the SAVE intent naming the playlist
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.action.SAVE",
            null, this,
            Radio83193_PlaylistManager.class);
        intent
            .putExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83193_playlist.json");
        Radio83193_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping its current track and state
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is not bound or the new playlist is null. A service
        // without a playlist simply receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // If the service holds a playlist equal to the activity's, only the playback state
                // is copied. Otherwise, a service playlist that is not the same list means the
                // service is busy elsewhere, and the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item matches the track the service
                    // reports as current. Otherwise the current track is looked up in the new
                    // playlist, first as an item and then by URI. For example, index 2 holding
                    // another item while the current track is found by URI at 5 makes 5 current. A
                    // failed lookup leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state whenever the service
                // already had a playlist and was not left alone above.
                newPlaylist.playbackState = audioService.getState();
            }

            // The new playlist becomes the service playlist, with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the service is bound and plays a playlist that isSameAs the one on screen;
     * most UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Makes a position current and, when the adapter has an item there and the service is bound,
     * plays it through a PLAY intent with that index. Otherwise only the playlist cursor moves.
     * The cached title view is dropped so updatePlaybackUi sets the title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null) {
            track = adapter.getItem(position);
        }

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                Radio83193.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                position);

            startService(intent);

            if (trackTitleView != null) {
                trackTitleView = null;
            }

            // If the service is not bound yet, the play intent is also used to bind it; otherwise
            // the controls are updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }
    }

    /**
     * Writing system settings needs explicit permission only from API 23 up; below that it is
     * always allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * One listener serves both buttons, so it has to switch on the button id; onCancel covers the
     * dialog being cancelled without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager is treated as
     * having a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE));

        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE));

    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount or missing storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
        return result;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not created the
     * item yet, the request is stored in startProgressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the progress and drops any stored request to show it.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private Playlist playlist;

    /**
     * Tint colour for the player controls as an ARGB value; applyToolbarTheme replaces it with a
     * colour from the theme or the swatch.
     */
    private int toolbarColor = 0xdfffffff;

    private int toolbarTextColor = 0xdfffffff;

    /**
     * Refreshes the player bar from the service, but only when the service plays this playlist.
     * With a track it sets the time text, showing -1 as 0:00, and starts the progress ticker while
     * playing; without one the time reads 0:00. The title is rewritten only when its view cache is
     * empty.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();

                String timeText = "0:00";

                if (seekPos != -1) {
                    timeText = TimeFormatter.format(seekPos);
                }

                setCurrentTimeText(timeText);

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the pause button and hides play when the argument is true and the service plays this
     * playlist; in every other case play is shown and pause hidden. State broadcasts pass true for
     * preparing and playing, and false for paused and stopped.
     */
    private void updatePlayPauseButtons(boolean paused) {
        boolean showPlay = paused && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

}
