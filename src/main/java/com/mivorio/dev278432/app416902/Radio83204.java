/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive a bound
 * AudioService, and offers per-item actions from a context menu. onCreate either builds the
 * playlist at once from resource arrays or asks Radio83204_PlaylistManager to load or expand it;
 * the manager replies through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the audio and cache services and registers the receivers, and onStop undoes all of it. The
 * service connection may adopt the service's playlist or hand ours over, and may auto-start a
 * track. Broadcasts from the service then update the title, time, seek bar, blinking and buttons.
 * Track-info dialog content, the refresh indicator and status text are saved in the instance state
 * bundle and restored in onCreate.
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
 * Also acts as the row click and row context-menu listener for PlaylistAdapter2; refreshList
 * passes this activity to the adapter's constructor in three argument positions, so row taps land
 * in onItemClick and menu building in onCreateItemContextMenu.
 */
public class Radio83204 extends MivorioActivity implements 
        View.OnClickListener, 
        PlaylistAdapter2.ItemClickListener, 
        PlaylistAdapter2.ContextMenuListener { 
    
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Written only when onToolbarSwatchReady gets a window state other than -1, then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    
    /**
     * The parent class names come from a string-array resource rather than from code, so changing
     * the parent list means editing that resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }    
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void onToolbarSwatchReady(int windowState, int contentState) {
        if (windowState != -1) {
            toolbarColor = windowState;
            // Color the music controls to match the toolbar
            final LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        } 
        // Color the controls and text to match
        applyToolbarColor(contentState);
    }
    
    private boolean isPlayingThisPlaylist() { 
        // True only when the service is bound, a local playlist exists, and isSameAs matches it
        // against the service's playlist. Receivers, play/pause button visibility and prev/next
        // routing all use this check to avoid touching this screen for another playlist.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());         
    }
    
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio83204_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected void onUserLeaveHint() {
        
    }
    
    /**
     * Track title TextView on the control bar.
     */
    private TextView trackTitleView;

    /**
     * Text last shown in the track title view.
     */
    private String statusText;

    /**
     * Holds -1 until onCreate fills it from AppLabels.getLabelId; it is later passed to
     * AppLabels.getAppName to build the fallback share text.
     */
    int themeAttrRes = -1;

    /**
     * Starts as STREAM and is replaced in every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created in onCreate from R.id.recycler, with no null check, and read by refreshList,
     * playTrack and the receivers to reach the PlaylistAdapter2.
     */
    protected RecyclerView recyclerView;

    /**
     * Lets saveListState read the first fully visible row and restoreListScroll scroll back to it
     * under the "listIndex" preference key.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Last requested permission
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the playlist position of the item to set, taken from the
     * context-menu item id. Together with pendingPermissionRequest set to -1, it means no ringtone
     * request is in progress. onActivityResult continues only when both differ from -1.
     */
    private int pendingPermissionType = -1;
    
    /**
     * Obtained in onCreate; onStart registers all three receivers with it and onStop unregisters
     * them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The menu item that lets the user refresh the contents of the list.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * If we attempt to show a refresh indicator before the menu is inflated, we set this
     * and show the indicator when the menu is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * True if we need to show the refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Cancelled and cleared in onStop whenever it is set.
     */
    private CacheSyncTask infoTask;

    /**
     * The view of the track information dialog.
     */
    private View trackInfoView;

    /**
     * Track info values persisted for rotation.
     */
    boolean showingTrackInfo;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and re-applied through a
     * posted scrollTo in onPrepareDialog, so a rotated info dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo or by the TrackInfoListener, saved to and restored from the bundle,
     * and read by onPrepareDialog. A null or empty value hides the matching heading, line and text
     * views.
     */
    String trackInfoTitle, trackInfoAlbum,  trackInfoArtist, trackInfoYear, 
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Toast to use for showing messages.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColor, which onCreate calls with -1 once the controls are
     * inflated; from then on it is the tint for the play, pause and stop icons and the text color
     * of the title and time.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor through the toolbar theme in applyToolbarColor, and equal to
     * primaryColor when no toolbar theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Resolves one color and applies it to the player controls. A barColor of -1 means "use the
     * toolbar theme's primary color"; any other value is used as given. Each control view is
     * looked up and skipped if absent, so calling this before or without the controls layout is
     * harmless.
     */
    private void applyToolbarColor(int barColor) {
        // Example: onCreate passes -1; if R.attr.toolbar_theme resolves to 0, barColor stays -1
        // and primaryColor keeps its previous value instead of becoming -1.
        if (barColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);  
            if (toolbarTheme != 0) {                
                barColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = barColor;                 
            }
        } else {
            this.primaryColor = barColor;
        }
        
        // Seeded from the primary color so it still has a value when no toolbar theme is defined
        // and the next block is skipped.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);  
        if (toolbarTheme != 0) {                
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView playView= (ImageView)findViewById(R.id.play);
        if(playView!=null){
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with primaryColor, so
            // the icon is recolored rather than overlaid.
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);                    
        }
        
        final ImageView pauseView= (ImageView)findViewById(R.id.pause);
        if(pauseView!=null){
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);                    
        }
        
        final TextView title = (TextView)findViewById(R.id.track_title);
        if(title!=null){
            // The title and the current time use the same color as the icons, so text and buttons
            // on the bar match.
            title.setTextColor(primaryColor);                  
        }
        final TextView time_current = (TextView)findViewById(R.id.time_current);
        if(time_current!=null){
            time_current.setTextColor(primaryColor);
        }
        
        final ImageView stopView= (ImageView)findViewById(R.id.stop);
        if(stopView!=null){
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);                    
        }
        
    }

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. It is not cleared on
     * disconnect, so code that needs a live connection also checks audioServiceBound.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop unbinds only when
     * this is set.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when a bind has been issued, from onStart or playTrack, and cleared in onStop, so
     * onStart does not issue a second bind while the first is still connecting.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the later
            // checks of audioService for null cover the case where get() returns null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;
            // Updates the controls at once from the service's current state, before any state
            // broadcast arrives.
            updatePlaybackUi();
            // When this playlist is already paused in the service, the time starts blinking just
            // as the Paused broadcast would make it.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service holds a non-empty playlist that isSameAs ours, and we adopt
            // the service's instance; the service has no playlist or an empty one, and we hand
            // ours over; or the service plays another non-empty playlist, and it is left alone.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    // If the two playlists are the same, update the local reference
                    if (playlist.isSameAs(playingPlaylist)) {
                        // Taking the service's instance keeps the adapter's current index and
                        // playback state in step with what is actually playing.
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours so that play and
                    // next/previous commands have something to act on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the AutoPlayTrack extra takes priority over the
                // default start at track 0. The early return keeps track 0 from playing as well.
                // Resetting both fields means a rebind after onStop does not replay. Playback
                // starts only when the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false and playback is not
                // restarted; stopped gives true whatever the playlist.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Set in onCreate only for a fresh launch that did not come from the notification;
                // starts track 0 once and is then cleared so a later rebind does not start it
                // again.
                if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false; 
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service object until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio service: ServiceBinder.serviceRef yields the
            // AudioCacheService instance.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            cacheServiceBound = true;

            // Each time the cache service connects it is given the shared file name
            // audio_cache.dat and then this activity's own Radio83204_cache.dat, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83204_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears the pending cache listener along with the bound flag when the cache service
            // goes away.
            pendingServiceTask = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible and shows or hides the time, so the time is visible on
            // every second tick. The Preparing, Playing and Stopped cases stop the timer and force
            // the view back to VISIBLE, so it never stays hidden.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private SeekBar seekBar;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh create; -1
     * means none. It takes priority over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;
    /**
     * True for a fresh launch not started from the notification; makes the first point where both
     * the playlist and the service exist start track 0.
     */
    private boolean autoPlayPending;

    /**
     * The timer value shown at the bottom-left
     */
    private TextView timeCurrentView;
    /**
     * Builds share text for an item as "Title (artist, album, year)", leaving out empty parts, and
     * appends the uri for remote items; an item without a title falls back to its uri alone. The
     * result is wrapped in the listening_to string. Example: title "A", no artist, album "B", year
     * "1999" gives "A (B, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String shareMessage = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // artist, album (source)
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                // The year field fills the third slot of the detail list, after artist and album.
                String source = item.year;
                // Build the detail string so that we don't end up with something like "Title ()".
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasSource = source != null && source.length() > 0;
                // When no detail is present, no parentheses are added at all, so a bare title
                // gives "A" rather than "A ()".
                boolean hasDetail = hasArtist || hasAlbum || hasSource;
                if (hasDetail) {
                    String detailText = itemTitle + " (";
                    if (hasArtist) {
                        detailText += itemArtist;
                        if (hasAlbum) {
                            detailText += ", " + itemAlbum;
                        }                                
                        if (hasSource) {
                            detailText += ", " + source;
                        }
                    } else if (hasAlbum) {
                        detailText += itemAlbum;
                        if (hasSource) {
                            detailText += ", " + source;
                        }
                    } else {
                        if (hasSource) {
                            detailText += source;
                        }
                    }
                    itemTitle = detailText + ")";                            
                }
                // Remote items get their uri appended after a space; the title is non-empty here,
                // so the space is always added. Example: title "A" with no details and uri "u"
                // gives "A u".
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                shareMessage = itemTitle;
            } else {
                // With no title, the uri is used only when it is non-empty; otherwise shareMessage
                // stays "" and only the listening_to template text remains.
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    shareMessage = item.uri;
                }
            }
        } 
        // A null item also reaches this line, with an empty argument.
        final String nowPlayingText = getString(R.string.listening_to, shareMessage);
        return nowPlayingText;
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;
    
    private boolean blinkVisible = false;

    /**
     * Created during field initialisation on the activity's thread, so runnables posted to it run
     * there; it is used to post dialog changes from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the service is bound. Each run reads the position, updates the
            // seek bar if one is set and the time text, and schedules itself again 1000 ms later
            // only while the service reports playing. Once playback stops the chain ends, and
            // updatePlaybackUi restarts it.
            if (audioService != null) { 
                if (seekBar != null){
                    int currentTime = audioService.getPosition();
                    // A position of -1 means none is available; the time then shows "0:00" instead
                    // of a formatted value.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    // Rescheduling through the view's postDelayed rather than the handler ties the
                    // next run to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }else{
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // through timeCurrentView instead.
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                    
                }
            }
        }
    };

    /**
     * Finds and caches time_current on first use, then sets the text; when the view does not exist
     * the call does nothing.
     */
    private void setTimeText(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    /**
     * The local playlist. It is replaced by the service's instance in onServiceConnected, by the
     * manager's result in PlaylistManagerReceiver, or built directly in onCreate.
     */
    private Playlist playlist;

    /**
     * Cleared in the cache service's onServiceDisconnected.
     */
    private CacheListener pendingServiceTask;

    /**
     * Makes index the current track, looks the item up through the adapter, hands the playlist to
     * the service and sends a play intent carrying TRACK_INDEX. Nothing is sent when the adapter
     * has no item at index or the service is not bound yet, although the playlist index has
     * already been moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // startService delivers the play command even though the activity is bound, so the
            // service is also started and keeps playing after unbind.
            Intent intent = new Intent(audioService.getPlayAction(), 
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi, which only sets the title
            // while this is null, re-read the now-playing text for the new track.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind, and bindRequested keeps
            // onStart from binding a second time; when bound, the controls are refreshed at once.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText first, so it is saved under "StatusText" and compared against
     * no_track by the receiver even when the title view is not found.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * null means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver; 
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill the child views and onSaveInstanceState
            // can read the scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            Dialog trackInfoDialog = 
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops the dialog from being shown again after a
                            // configuration change and makes onPrepareDialog skip filling.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return trackInfoDialog;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup and removes the dialog, so
            // the next showDialog(3) builds a fresh one; when no task is pending nothing is
            // cleared.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Skips filling when the dialog is not meant to be shown or its view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // A null or empty title shows the track_has_no_title string instead of a blank
                // header.
                String displayTrackInfoTitle =
                        (trackInfoTitle == null || trackInfoTitle.length() == 0) 
                        ? getString(R.string.track_has_no_title)
                        : trackInfoTitle;
                titleTextView.setText(displayTrackInfoTitle);
            }
            // show/hide and set artist
            View   artistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);                    
            View    artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each detail row has a heading, a divider line and a text view; all three are shown
            // together when the value is non-empty and set to GONE together otherwise, so no
            // orphan heading remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            // show/hide and set album
            View    albumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);                    
            View    albumLineView =
                    trackInfoView.findViewById(R.id.album_line);                    
            TextView albumTextView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            // show/hide and set year
            View   yearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);                    
            View    yearLineView =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);            
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            // show/hide and set "shoutcast" value
            View   shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);                    
            View    shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);                    
            TextView shoutcastTextView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            // This section holds the stream status and listener counts built by showTrackInfo; it
            // is empty for non-stream items, which hides it.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View   descriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);                    
            View    descriptionLineView =
                    trackInfoView.findViewById(R.id.description_line);                    
            TextView descriptionTextView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the new description text has
                    // been laid out in the dialog.
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            // Copied into a final local so the listener below can capture it after pendingItem is
            // cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams a StreamInfoTask fetches stream metadata only when isNewBadHtml
                // reports the uri as new. Example: if lastBadHtml equals the uri, no fetch is made
                // and the dialog opens at once with empty metadata, showing title and description
                // only.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoResultListener(this, item));
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Non-stream items share one listener: it clears the pending state, removes the
                // progress dialog and shows dialog 2. A null info gives empty album, artist and
                // year, which hides those rows.
                pendingItem = item;
                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String album = info != null ? info.album : "";
                        String artist = info != null ? info.artist : "";
                        String year = info != null ? info.year : "";
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened by path inside the APK: folder "f" and uri "a.mp3" give
                // "f/a.mp3", while a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    pendingTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything neither a live stream nor an asset is fetched by uri with
                // RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }           
            break;
        default:
            break;
        }
    }

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainedForConfigChange;
    
    /**
     * True if the playlist for this activity supports expansion.
     */
    private boolean playlistExpandable;

    /**
     * The item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, so
     * after recreation onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved and restored under "LastBad7Html". isNewBadHtml compares stream uris against it to
     * decide whether to fetch stream metadata.
     */
    volatile String lastBadHtml;
    
    /**
     * A pure check with no side effect: true when url is non-null and differs from lastBadHtml.
     * While lastBadHtml is null, every non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }
    
    /**
     * type 1, 2 or 3 selects ringtone, notification or alarm, and ringtoneType is the playlist
     * position. Without WRITE_EXTERNAL_STORAGE it asks for that permission, with type as the
     * request code, and onRequestPermissionsResult finishes the job. When the permission is
     * already held, it calls setAsRingtone at once and clears the pending pair.
     */
    private void requestRingtonePermission(int type, int ringtoneType) {
        pendingPermissionRequest = type;
        pendingPermissionType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                // The rationale dialog asks before requesting. Its OK button uses
                // pendingPermissionRequest as the request code, which was just set to type; Cancel
                // and dismissal clear the pending pair so nothing runs later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission after the user chooses "OK"
                                    ActivityCompat.requestPermissions(Radio83204.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                                }
                            }    
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {            
            // Maps the request type to the RingtoneManager constant; any other type does nothing
            // but still clears the pending pair below.
            switch (type) {
            case 1:
                setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * These three flags decide whether onCreateItemContextMenu adds the ringtone, notification and
     * alarm entries, and onContextItemSelected checks them again before acting; all three start
     * false.
     */
    private boolean ringtoneOptionEnabled = false;

    private boolean notificationOptionEnabled = false;

    private boolean alarmOptionEnabled = false;

    /**
     * Gates the per-item share entry in the context menu and its handler.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Controls whether the toolbar share action stays in the options menu and is shown as a
     * permanent action.
     */
    private boolean shareActionEnabled = true;

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it;
     * null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);  
                toast.show();  
            }
        } 
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * position is the playlist index and ringtoneType a RingtoneManager constant. The request is
     * refused, with a long toast, when external storage is not mounted, the index is invalid, the
     * item is a live stream, or a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // Externally mounted filesystem not available
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem ringtoneItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                ringtoneItem = playlist.getItem(position);  
            }
            if (ringtoneItem != null) {  
                if (ringtoneItem.type.isLiveStream()) {
                    Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // hasTelephony returns true when no TelephonyManager is available, so only a
                // device reporting PHONE_TYPE_NONE is refused here.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, 
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount has a different state value and is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Only the three RingtoneManager types have labels, and any other value throws; every caller
     * here passes one of those three constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE action,
     * so the service finds it when it runs; the file name must match the one used by load and
     * expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.SAVE",
                null, this, Radio83204_PlaylistManager.class); 
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83204_playlist.json");
        Radio83204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts an asynchronous LOAD of the saved json with the given maximum age. The result arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. onCreate passes 0
     * instead of a day when it is restoring the track-info dialog.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.LOAD",
                null, this, Radio83204_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83204_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lower-cases the fixed prefix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The broadcast receiver we use to monitor AudioService's status changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the five service actions registered in onStart; everything is ignored while
            // the service is busy with a different playlist.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing: the title is taken from the service, the pause button is shown,
                // blinking stops with the time made visible, and the seek bar and time are reset
                // to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();                            
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Playing: the controls refresh, which also restarts the once-a-second progress
                // updater, and any blinking from a pause is stopped.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();                            
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused: the play button returns and the time starts blinking until another state
                // stops the timer.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    // The seek bar is looked up here because onStop nulls it; if the layout has
                    // none, only the time text is reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();                            
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // Example: a title such as "X - Y" is cleared to "", while a title equal to
                    // the no_track string is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // After any state change every row is redrawn, so the row of the current track
                // shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));                            
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));                            

                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string; otherwise the text is shown,
                // unless playback is already stopped and a track title is still on screen, in
                // which case the title is cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    setTrackTitle(getString(R.string.no_track));
                } else {
                    // Don't show the text again once playback has stopped
                    if (audioService != null 
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    } else {
                        setTrackTitle(nowPlayingText);
                    }
                }

            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the manager's replies: a loaded or expanded playlist replaces the local
            // one, a failed load starts an expansion, and an expansion error hides the progress
            // indicator.
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // Computed before playlist is replaced, because isSameAs must compare the
                // service's playlist with the old local one. True when the service has no playlist
                // or plays the one this screen showed.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is always reset to OFF on load, while shuffle comes from getShuffleMode,
                // which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio83204_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after playlist already points at the new playlist, so
                    // syncServicePlaylist compares the service's playlist against it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded playlist is written back at once, with its shuffle and repeat
                    // settings applied.
                    savePlaylist();
                    
                    // isPlaying implies audioService was non-null when it was computed, so this
                    // dereference follows from it.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be used, the playlist is rebuilt from the resource
                // arrays through expandPlaylist, which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without savePlaylist because the expand intent already
                // asks the manager to save after expanding; the refresh indicator is hidden even
                // when no playlist came back.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio83204_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }                
                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here, ending the refresh indicator; a STATUS
                // extra that is not a PlaylistStatus constant name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Hands the new playlist to the audio service, carrying over the current track and
     * player state from the playlist the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs a bound service and a non-null new playlist. With no service playlist the new one
        // is simply handed over. If the service plays something that is neither equal to the local
        // playlist nor isSameAs the new one, the method returns and the service is left untouched.
        // Otherwise the current index is carried over where needed, the service's playback state
        // copied, and the new playlist installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The isEqualTo test is against the field playlist, which the callers have already
                // set to newPlaylist; when it matches, the index search is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the item is searched in the new playlist, first as an
                    // item and then by uri. Example: a reordered list where the playing track
                    // moved from 2 to 5 gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new playlist, leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows show playing or paused status right after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll position. It then applies the same auto-play rules as onServiceConnected; when
     * the service is not bound yet, the auto-play fields are kept so the connection callback can
     * act on them.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio83204));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scrolling
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // autoPlayTrack wins over autoPlayPending, and both are cleared after use, so a later
            // refresh or rebind does not start playback again.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns here, before any field is cleared.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the audio preferences.
     */
    private SharedPreferences getPreferences6() {
        // A named preference file, separate from the activity-private file returned by
        // getPreferences; it holds the "PLAYLIST_MODE" and "REPEAT_MODE" keys.
        return getSharedPreferences(
                "com.mivorio.dev278432.app416902.AudioActivity", 
                Context.MODE_PRIVATE);        
    }
    
    /**
     * Chooses the first available source: the saved PLAYLIST_MODE preference, then the local
     * playlist, then the service, then SEQUENTIAL. Example: no saved value, no playlist and no
     * service gives SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferences6();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, then stores it with commit, which writes before returning; the toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences6();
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

    /**
     * The service gets the mode through setRepeatMode and the local playlist through its field;
     * the value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListScroll() {
        // Reads the activity-private preference file written by saveListState; with no saved value
        // the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int value = prefs.getInt("listIndex", 
                    0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(value);
            }
            
        }
    }
    
    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index, so the list position survives leaving the screen. NO_POSITION, for example in an
     * empty list or with no row fully visible, is saved as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor       = prefs.edit();    
                if (editor != null) {                
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }   
        }
    }
    
    private boolean canWriteSettings() {
        // Below Marshmallow there is nothing to check and the method always returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite checks for "Modify system settings", which only exists from Marshmallow on
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        } 
        return true;
    }
    
    /**
     * Stores the pending pair and asks for confirmation. On OK it opens the system "modify system
     * settings" screen with request code 50, and onActivityResult then continues with the storage
     * permission step; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int ringtoneType) {
        pendingPermissionRequest = type;
        pendingPermissionType = ringtoneType;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names the package whose settings screen opens; here it
                            // is a fixed string rather than one taken from getPackageName.
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }
                
    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, 
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    
    private boolean hasTelephony() {
        // Returns true when the system gives no TelephonyManager, so only devices that report
        // PHONE_TYPE_NONE count as lacking telephony.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
    
    /**
     * Expands the refresh item's action view to show progress. If the menu has not been inflated
     * yet, startProgressWhenReady is set and onCreateOptionsMenu shows the indicator later; the
     * flag is also saved in the bundle.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet, show the indicator once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }
    
    /**
     * Always clears the deferred flag, so a hide that comes before the menu exists cancels the
     * pending show.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        } 
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and only for this playlist. Example: when the
        // service plays another playlist, play is shown even though playing is true.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updatePlaybackUi() {
        // Acts only when the service is playing this playlist. It sets the title the first time
        // after the cached view was dropped, shows the position, restarts the progress updater
        // while playing, and sets the play and pause buttons.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // setTimeText has just looked up timeCurrentView, so the postDelayed below
                    // runs whenever the time view exists in the layout.
                    setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }        
    }
    
    /**
     * Shows the info dialog for a live stream: clears the pending lookup, then on the handler's
     * thread removes the progress dialog, fills the trackInfo fields from the metadata and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The check is by reference against StreamMetadata.empty(), the value passed
                    // when no fetch is made; anything else is treated as fetched metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed under the station title after a blank
                        // line. Example: title "Station" and song "Song" give "Station", an empty
                        // line, then "Song".
                        String displayTitle = metadata.getSongTitle().length() > 0 
                                ? item.title + newline + newline + metadata.getSongTitle()
                                : item.title;
                        trackInfoTitle = displayTitle;
                        // A non-zero status is shown as online and zero as offline, followed by
                        // the listener counts and bitrate, each on its own line.
                        String statusString = 
                                getString(metadata.status != 0 ? 
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusString + newline 
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) 
                                + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline 
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline 
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those rows are set empty and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);  
                    
                    isNewBadHtml(item.uri);
                }
            }); 
        } 
    }
    
    /**
     * Builds an empty playlist skeleton, hands it to the manager through the static setter, and
     * starts an EXPAND that fills it from the four resource arrays. The manager saves it to the
     * same json file and replies with PLAYLIST_EXPANDED or an error; the refresh indicator runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83204_PlaylistManager.class); 
        // Shuffle comes from getShuffleMode and repeat is forced OFF, the same settings
        // PlaylistManagerReceiver applies to an expanded playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83204/radio_playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83204_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // The four arrays must line up index by index, since they describe the same tracks file by
        // file.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83204_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83204_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83204_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83204_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83204_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83204");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the "modify system settings" screen. If the right was
        // granted and a request is still pending, the ringtone flow resumes at the storage
        // permission step; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83204");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode, so the
            // saved preference decides the current state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or a null repeat mode counts as OFF. The cycle is OFF to
            // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog; the lookup itself starts in
        // onPrepareDialog for id 3.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // Setting a sound runs as a chain: the system-settings right first if needed, then the
        // storage permission, then setAsRingtone. The enabled flag is checked again because menu
        // entries are only added when it is set.
        case 1:
            if (ringtoneOptionEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationOptionEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmOptionEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        // Shares the item's text from buildNowPlayingText through ACTION_SEND, falling back to a
        // message with the app name when that text is empty; a missing playlist or item gives a
        // toast and no share.
        case 4:
            if (shareOptionEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String nowPlayingText = buildNowPlayingText(selectedItem);
                        String shareText = nowPlayingText.length() == 0
                                ? getString(R.string.listening_to, AppLabels.getAppName(this, themeAttrRes))
                                : nowPlayingText;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        // Download-then-play for a downloadable non-stream item. A play PendingIntent for
        // AudioService carries the track, playlist id, manager prefix, optional title, and a
        // nested PendingIntent that reloads the playlist. It goes to the bound cache service
        // directly, or through a DOWNLOAD start intent when the cache service is not bound.
        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next(), because
                    // PendingIntents with equal intents and the same request code would otherwise
                    // be shared with earlier ones.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio83204_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio83204_PlaylistManager.createLoadIntent(this, "Radio83204_playlist.json");
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83204");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only, with AUTOPLAY false, either through the bound cache service or through a
        // start intent when it is not bound.
        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.requestDownload(selectedItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; when it is not bound the selection does
        // nothing but is still reported as handled.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio83204");
            break;
        // Pause is sent only when the selected row is the current track of the playlist the
        // service is playing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Resets the stored progress of the item to 0; for the current playing track the service
        // position is reset too. Rows are redrawn only when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
        // Deletes the downloaded file through the bound cache service, or through a DELETE start
        // intent when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteDownload(selectedItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83204_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking a new one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // The layout must contain R.id.recycler; the result is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeAttrRes == -1) {
            themeAttrRes = AppLabels.getLabelId(this);
        }
        boolean waitingForTrackInfo;
        // Restores the dialog and refresh state saved in onSaveInstanceState. A restored
        // pendingItem means a track-info lookup was in progress, which also counts as waiting for
        // track info.
        if (savedInstanceState != null) {
            waitingForTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = waitingForTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                waitingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once so the bar is not blank until the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            waitingForTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read only on a fresh create, so rotating or restoring does not start the requested
            // track a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the notification gives false, so the current playback is
        // not replaced by track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not already loading: an expandable playlist is loaded asynchronously,
        // and otherwise it is built right away from the resource arrays. If a load is running, the
        // flags are set only on a fresh create and the indicator appears when an expansion is
        // under way.
        if (!Radio83204_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83204_track_types,
                    R.array.Radio83204_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless we are restoring the track info dialog
                loadPlaylist(!showingTrackInfo && !waitingForTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83204/radio_playlist_24";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio83204_track_files,
                        R.array.Radio83204_track_titles,
                        R.array.Radio83204_track_descriptions,
                        R.array.Radio83204_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83204_track_types,
                        R.array.Radio83204_track_files);
            }
            if (Radio83204_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the current display rotation in displayRotation.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 applies the theme's primary color to the controls inflated above.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the service reference before the base class tears
        // down the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The list position is saved before expanding so the refreshed list can scroll back to it.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio83204");
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.share: {
            // With a track loaded in the service, the share text is its now-playing text, plus the
            // uri for remote items. Otherwise the local current item is used, and an empty result
            // falls back to the app-name message.
            String shareMessage = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    // Example: now-playing text "Song" for a remote item with uri "u" gives the
                    // listening_to text for "Song", a space, then "u".
                    shareMessage = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareMessage.length() > 0) {
                        shareMessage = shareMessage + " ";
                    }
                    shareMessage = shareMessage + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareMessage = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = shareMessage.length() == 0
                    ? getString(R.string.listening_to, AppLabels.getAppName(this, themeAttrRes))
                    : shareMessage;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on each pause, so restoreListScroll finds
        // them later.
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status starts a fresh expansion, and a SAVED
        // status reloads the saved playlist if it is no more than a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83204_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start, in case it changed while the
        // screen was hidden.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds only if neither bound nor already binding. The START intent carries the player
        // type, and BIND_AUTO_CREATE creates the service if it does not exist.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is null, so repeated onStart calls without an
        // onStop in between do not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Reflects current playback when the service is still bound; before the connection
        // completes, onServiceConnected performs the same update.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Radio83204_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again and the connection callback
        // runs again, including its auto-play checks.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes them be looked up again, and lets updatePlaybackUi
        // refresh the title after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class; onCreate relies on it containing the recycler,
        // the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Brings the cache state of the playlist items in line with the cached files
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Radio83204 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistUpdated = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return playlistUpdated;
            }

            boolean cacheEnabled = NetworkState.isAvailable();
            // Queued downloads are started only when NetworkState reports a connection.
            boolean autoCache = NetworkState.isConnected();

            if (activity.audioService != null) {
                boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another playlist, the current-track test compares against
                // AudioItem.empty() instead of the service's item.
                AudioItem playingItem = isPlaying 
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size(); 
                for (int i=0; i<trackCount; i++) {
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // scan after the current item.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    boolean isCurrentTrack = item.isSameAs(playingItem);
                    if (activity.audioCacheService.isInCache(url)) {
                        // We have metadata
                        CacheItem itemMetadata = activity.audioCacheService.getCacheItem(url);
                        // The downloaded flag is cleared when the cached file is missing.
                        if (itemMetadata.complete) {
                            // An entry marked complete whose file name is empty or whose file is
                            // gone is marked incomplete.
                            if (activity.audioCacheService == null
                                    || itemMetadata.fileName == null
                                    || itemMetadata.fileName.length() == 0
                                    || !new File(
                                            activity.audioCacheService.getCachedPath(
                                                    itemMetadata.fileName)).exists()) {
                                // Not cached
                                activity.audioCacheService.setComplete(
                                        url, false);
                                playlistUpdated = true;
                            }
                        } else {
                            // An entry not marked complete but in DOWNLOADED state is reset to
                            // NONE when its file is gone, or marked complete when the file exists.
                            if (itemMetadata.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.audioCacheService == null
                                        || itemMetadata.fileName == null
                                        || itemMetadata.fileName.length() == 0
                                        || !new File(
                                                activity.audioCacheService.getCachedPath(
                                                        itemMetadata.fileName)).exists()) {
                                    // Not cached
                                    activity.audioCacheService.setStatus(
                                            url, 
                                            CacheItem.CacheState.NONE);
                                } else {
                                    // Still cached
                                    activity.audioCacheService.setComplete(
                                            url, 
                                            true);
                                }
                                playlistUpdated = true;
                            }
                        }
                        // Fix state
                        CacheItem.CacheState cacheState = itemMetadata.state;
                        // A queued entry is requested again while connected, but only for
                        // downloadable items that are not live streams.
                        if (autoCache 
                                && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.requestDownload(
                                        item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on any track other than the one the
                            // service is on becomes STOPPED.
                            if (!isPlaying || !isCurrentTrack) {
                                activity.audioCacheService.setStatus(
                                        url,
                                        CacheItem.CacheState.STOPPED);   
                                playlistUpdated = true;
                            }
                        }
                    }
                    // The current track's mark is set from the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and left as it is when stopped.
                    if (isPlaying && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(
                                        url, 
                                        CacheItem.CacheState.STREAMING);                                    
                            } else {
                                activity.audioCacheService.setStatus(
                                        url, 
                                        CacheItem.CacheState.PLAYING);
                            }
                            playlistUpdated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(
                                    url, 
                                    CacheItem.CacheState.PAUSED);
                            playlistUpdated = true;
                        }
                    }
                }                    
            } else {
                // Without the audio service only the file checks run; play states are left as they
                // are.
                int trackCount = activity.playlist.size(); 
                for (int i=0; i<trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    if (activity.audioCacheService.isInCache(url)) {
                        // We have metadata
                        CacheItem itemMetadata = activity.audioCacheService.getCacheItem(url);
                        if (itemMetadata.complete) {
                            if (activity.audioCacheService == null
                                    || itemMetadata.fileName == null
                                    || itemMetadata.fileName.length() == 0
                                    || !new File(
                                            activity.audioCacheService.getCachedPath(
                                                    itemMetadata.fileName)).exists()) {
                                // Not cached
                                activity.audioCacheService.setComplete(
                                        url, false);
                                playlistUpdated = true;
                            }
                        } else {
                            if (itemMetadata.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.audioCacheService == null
                                        || itemMetadata.fileName == null
                                        || itemMetadata.fileName.length() == 0
                                        || !new File(
                                                activity.audioCacheService.getCachedPath(
                                                        itemMetadata.fileName)).exists()) {
                                    // Not cached
                                    activity.audioCacheService.setStatus(
                                            url, 
                                            CacheItem.CacheState.NONE);
                                } else {
                                    // Still cached
                                    activity.audioCacheService.setComplete(
                                            url, 
                                            true);
                                }
                                playlistUpdated = true;
                            }
                        }
                    }
                }
            }
            return playlistUpdated;
        }
        @Override
        protected final void onPostExecute(Object result) {
            boolean isPlaylistUpdated = ((Boolean)result).booleanValue();
            if (!isCancelled() && isPlaylistUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = 
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }
}
