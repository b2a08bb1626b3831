/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService for downloads. An expandable playlist is loaded, expanded and saved by
 * the Radio83220_PlaylistManager service, whose results return as local broadcasts to
 * PlaylistManagerReceiver; a fixed playlist is built at once from resource arrays in onCreate. The
 * fields playlist and audioService are shared by nearly every path: refreshList and
 * onServiceConnected both consume the one-shot autoplay flags, whichever runs once both exist.
 * onCreate sets up views and starts the playlist work, onStart binds services and registers
 * receivers, and onStop saves the playlist, unbinds and unregisters. Context-menu entries encode
 * their action in the group id and the list position in the item id, leading to track-info
 * dialogs, sharing, cache actions or setting a ringtone.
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

/**
 * The activity serves as the click listener for its own control buttons and, through refreshList,
 * as both the item-click and the context-menu listener of PlaylistAdapter2.
 */
public class Radio83220 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * -1 means the label has not been looked up yet; onCreate fills it from AppLabels.getLabelId,
     * and the share fallbacks pass it to AppLabels.getAppName.
     */
    int appNameId = -1;
    /**
     * Vertical scroll offset of the track-info dialog; saved in onSaveInstanceState from the live
     * scroll view, restored in onCreate, and applied in onPrepareDialog by a posted scrollTo.
     * showTrackInfo and prepareTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * True only on a fresh start that did not come from a notification; refreshList or
     * onServiceConnected consumes it, so the first track auto-plays once at most.
     */
    private boolean autoPlayPending;
    /**
     * Index taken from the AutoPlayTrack extra on a fresh create only; -1 means none, and it takes
     * priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Kept only while the refresh action is in the menu; when null, startRefreshAnimation records
     * the request in progressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation when it sees it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it becomes true when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Request code of a set-sound action waiting on a permission or settings screen; -1 means
     * nothing is pending, and every decline or completion path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position passed from onContextItemSelected, later handed to setSound as
     * its position; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * These three flags gate both the context-menu entries in onCreateItemContextMenu and their
     * handling in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * canShare gates the per-item share entry; canShareMenu decides whether the toolbar share
     * action is kept or removed.
     */
    private boolean canShare = true;
    private boolean canShareMenu = true;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A uri that isNewUri treats as not new; when a live item's uri equals it, the track-info
     * dialog shows empty metadata instead of starting a stream lookup. Saved and restored under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * A single Toast is reused so a new message replaces the one on screen rather than queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing, so it
     * can be saved and restored with the instance state.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * The initial colours are replaced when onCreate calls applyToolbarColor, and again when a
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop;
     * bindPending stops onStart and playTrack from issuing a second bind while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set when the cache service connects; onStart binds it only while this is false, and onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Below API 23 (M) the system-settings write permission needs no runtime grant, so true is
     * returned; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return true;
        else
            return Settings.System.canWrite(this);
    }
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false,
     * which hides and refuses ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Checked first in setSound; without mounted external storage no sound is set and the user
     * gets a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Radio";
    }

    /**
     * Lowercases "Radio" and appends "_event", so the result is "radio_event".
     */
    private static String buildEventName() {
        String typeLower = ("Radio").toLowerCase();
        String event = typeLower + "_event";
        return event;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83220_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static ParentChecker, asking about the "material" parent.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Views, saved state and the playlist must be set up here before onStart binds the services,
     * because onServiceConnected reads playlist and the autoplay flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before anything else because onStart registers all three receivers through it
        // and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83220_activity_title);

        // inflate all the buttons, seekbars, etc.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null once it has been inflated, since inflating replaces it in the
        // hierarchy. Inflated id NO_ID leaves the root of radio_controls with its own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // now, connect to them
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Buttons are looked up only when not already held, and each gets this activity as click
        // listener; onClick tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with its content, so the RecyclerView can skip full
        // relayouts when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id survives as a field only within this instance, so it is looked up once per
        // creation.
        if (appNameId == -1)
            appNameId = AppLabels.getLabelId(this);

        // Set when a metadata lookup was in progress at save time; with it, or with the info
        // dialog showing, the playlist reload is asked for with maximum age 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState, for example
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title at once so it is visible before the audio service connects and
            // sends fresh text.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only when there is no saved state, so a rotation does not start
            // the requested track a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the launcher gives true, a launch whose intent has
        // fromNotification=true gives false, and any recreation gives false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new load is started; its result
        // broadcast will arrive at PlaylistManagerReceiver instead.
        if (!Radio83220_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track type and file arrays; an expandable list is
            // produced by the manager service, a plain one is built here.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio83220_track_types,
                R.array.Radio83220_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The maximum age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, in the normal case,
                // and 0 when the info dialog is showing or a metadata lookup was pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // show static lists
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.path = "Radio83220/radio_playlist_41";
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                        R.array.Radio83220_track_files,
                        R.array.Radio83220_track_titles,
                        R.array.Radio83220_track_descriptions,
                        R.array.Radio83220_track_types);
                tracks.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                // Shuffle comes from getShuffleMode, which here falls back to the service or to
                // stored preferences because playlist is still null.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // Binds the new playlist to the adapter and may start autoplay if the service is
                // already connected.
                refreshList();
            }
        }
        else {
            // playlist manager is busy
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags were already restored from
                // the saved state.
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio83220_track_types,
                    R.array.Radio83220_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows progress only while the manager is expanding; a plain load has no animation.
            if (Radio83220_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored in displayRotation; a null display leaves it at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch colour, so the themed primary colour is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * -1 for either colour means that colour was not available; only a real primary light colour
     * is applied to the control bar background.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryLightColor, int secondaryLightColor) {
        if (primaryLightColor != -1) {
            toolbarColor = primaryLightColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(secondaryLightColor);
    }

    /**
     * With -1, primaryColor comes from the toolbar theme when that attribute resolves, else it
     * keeps its previous value; any other value is used directly, e.g. 0xFF336699 becomes
     * primaryColor.
     */
    private void applyToolbarColor(int secondaryLightColor) {
        if (secondaryLightColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
            primaryColor = secondaryLightColor;

        // secondaryColor defaults to primaryColor and is replaced by the theme's secondary colour
        // when the theme resolves.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take
        // primaryColor; title and time text take the same colour.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        v = (ImageView)findViewById(R.id.stop);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null, so onCreate's gettingTrackInfo is set only if a lookup was
        // really in progress.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // value is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            android.view.View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // App was brought to foreground, update list if necessary
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus s = Radio83220_PlaylistManager.getStatus(this);
            // EXPANDED makes the list expand again; SAVED reloads it with a one-day maximum age;
            // other states do nothing.
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // Update list
            }
            else if (s == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so restoreListPosition can scroll back after
        // any reload.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels the metadata task so its callback does not post dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share and refresh actions are adjusted after inflation, and super receives the same
     * inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (canShareMenu) {
            android.view.MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; holding it lets the animation
        // run on the action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed, e.g. from onCreate while the
            // manager was expanding.
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * One preferences file, named by fixed string, stores PLAYLIST_MODE and REPEAT_MODE;
     * getShuffleMode reads the former, so the name must stay stable.
     */
    private android.content.SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist isSameAs
     * this one; broadcasts and play-button state depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stores the pending action first, then asks the user; a positive answer opens the system
     * write-settings screen, and onActivityResult resumes with WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettings(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission for APIs 23+
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative answer, and any other button, drops the pending
                                // action so a later settings result does not run it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button clears the pending action the
                        // same way.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Writes to the activity's own preferences, separate from getAudioPreferences, under keys
     * listIndex, playerState and currentTrack.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            // get first visible item on the list
            int visItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is completely visible, e.g. an empty list; 0 is
            // stored instead.
            if (visItem == RecyclerView.NO_POSITION)
                visItem = 0;

            android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                android.content.SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visItem);

                    // Playback state and current index are stored only when a playlist exists; the
                    // list index is stored regardless.
                    if (playlist != null) {
                        // save state and position of player
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once and later only given the new playlist, so scroll state and
     * listeners survive reloads; autoplay is then attempted if the service is bound.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 listAdapter = new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83220);
            recyclerView.setAdapter(listAdapter);
        }
        else {
            PlaylistAdapter2 listAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by saveListPosition, since a new playlist may otherwise
        // show from the top.
        restoreListPosition();

        // Without a bound service the autoplay flags stay set and onServiceConnected consumes them
        // instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. Example: autoPlayTrack=3 with the service stopped plays track 3; with
                // the service playing anything, nothing starts but the flag is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay the method ends here; autoPlayPending is already
                // false.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Consumed after the first attempt so later refreshes never restart playback.
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {

        // Reads listIndex, defaulting to row 0 when nothing was saved.
        android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int visItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visItem);
            }
        }
    }

    /**
     * Precedence is this playlist's mode, then the service's mode, then the stored PLAYLIST_MODE
     * preference, with SEQUENTIAL as default. A stored string that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;

        // see if we have a playlist already, if so use its mode
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, which may be different
     * objects, and persists it for getShuffleMode's fallback.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist activePlaylist = null;
        if (audioService != null)
            activePlaylist = audioService.getPlaylist();

        if (activePlaylist != null)
            activePlaylist.shuffleMode = shuffleMode;

        android.content.SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            android.content.SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        // Menu selections pass null and stay silent; the shuffle indicator passes a message, which
        // is shown as a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode reaches the service through its setter, is copied to the local playlist and is
     * persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        android.content.SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            android.content.SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which distinguishes them by the which argument, while
     * dismissing calls cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is cached on first use; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null)
            currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    /**
     * Pause is shown only when playing and this activity's playlist is the service's; otherwise
     * play is shown. Example: the service playing another activity's playlist still shows play
     * here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isServiceReady = (isPlaying && isCurrentPlaylistActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isServiceReady)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null){
            if (isServiceReady)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles playback broadcasts from AudioService; every broadcast is ignored unless this
     * activity's playlist is the one the service is using.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive())
                return;

            // Consume these broadcasts
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // Maps the state string to PlaybackState, whose names Playing, Paused, Stopped and
                // Preparing select the UI update.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        // Stopping the blinker leaves the time view in whichever phase it was, so
                        // it is forced visible again.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // While paused the current-time view blinks; the blinker toggles its
                        // visibility.
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // A stop resets the seek bar and time to zero and clears the title, unless
                        // the title already reads no_track.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // While preparing, the title takes the service's now-playing text and
                        // pause is shown ahead of actual playback.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows show per-item playback indicators, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is written straight to the seek bar and formatted by
                    // TimeFormatter for the time label; without a seek bar only the label updates.
                    int dp = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(dp);
                    setCurrentTimeText(TimeFormatter.format(dp));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    String s = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(s);
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is replaced by "" when
                // the service is stopped and the title is not already no_track, so a stopped
                // player shows a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String msg = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private boolean blinkVisible = false;

    /**
     * statusText is always updated, even without the view, so onSaveInstanceState keeps the latest
     * title.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    /**
     * Starts the manager with LOAD for file Radio83220_playlist.json and the given maximum age;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        // load the playlist asynchronously
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.action.LOAD", null,
                this, Radio83220_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_PREFIX + ".json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE request
     * starts, so the service has it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.action.SAVE", null,
                this, Radio83220_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_PREFIX + ".json");
        Radio83220_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Uses the application context so the request does not hold this activity; the template
     * playlist carries path, modes and owner, and the resource ids say what to expand.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83220_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.path = "Radio83220/radio_playlist_41";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template must be set before startService, since the manager expands into the current
        // playlist it holds.
        Radio83220_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio83220_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio83220_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio83220_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio83220_track_types);

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_PREFIX + ".json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation stops on PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * With the menu item present the action view expands now and the pending flag clears; without
     * it the flag stays set for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            pending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // without the menu item yet, the animation starts once the menu is created
        progressWhenReady = pending;
    }

    /**
     * Clears the pending flag too, so a later menu creation does not restart an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Items that leave handled false, including the shuffle entries, also go to
        // super.onOptionsItemSelected.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is stored first because the expanded playlist will be rebound
                // and restoreListPosition reads it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83220");
                handled = true;
                break;
            case R.id.share:

                // Share text: the service's now-playing text wrapped in listening_to, plus the uri
                // for a remote current item. Without a service track the local current item is
                // described; failing both, the app name is used.
                String trackText = "";

                if (audioService != null && audioService.hasTrack()) {
                    trackText = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text, so it is never shared.
                    if (trackText == null || trackText.length() == 0 || trackText.equals(getString(R.string.no_track)))
                        trackText = "";
                    else
                        trackText = getString(R.string.listening_to, trackText);

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackText = buildNowPlayingText(playlist.getCurrentItem());

                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, AppLabels.getAppName(this, appNameId));

                android.content.Intent sendIntent = new android.content.Intent();
                sendIntent.setAction(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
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
            case R.id.stop:
                // stop the player
                if (audioService != null) {
                    // The stop action is sent as a service start intent addressed to the service's
                    // own class.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return (handled) || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs: the info dialog's view is kept in trackInfoView for onPrepareDialog to
     * fill, and the progress dialog runs while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                // OK or cancel clears showingTrackInfo so a later save does not record the dialog
                // as open.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case TRACK_ITEM_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // builds it again and onPrepareDialog starts a fresh lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(TRACK_ITEM_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                break;
        }
        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: it fills the info dialog from the trackInfo
     * fields, or starts the metadata lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                // An empty title is replaced by the track_has_no_title string rather than left
                // blank.
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section shows heading, divider and text only when its field is non-empty;
                // otherwise all three are hidden. The same rule repeats for album, year, the
                // trackInfoShoutcast block and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the text must be laid out before a scroll
                        // offset can apply; here it is restored only when a description is
                        // present.
                        if (scroll != null)
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        return;
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_ITEM_DIALOG_ID) {
            // The dialog is the trigger for the lookup: the item comes from pendingTrackItem, set
            // by the track-info context entry or restored from saved state.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    // A live stream whose uri differs from lastBadHtml gets a stream lookup
                    // through Radio83220MetadataListener; otherwise empty metadata is shown at
                    // once.
                    if (isNewUri(item.uri)) {
                        // get shoutcast metadata
                        pendingTrackItem = item;
                        StreamInfoTask.DownloadListener2 callback = new Radio83220MetadataListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else {
                        StreamMetadata tagData = StreamMetadata.empty();
                        showTrackInfo(item, tagData);
                    }
                }
                else {
                    // Non-live items are read either as assets or remotely, and both paths report
                    // to showTrackInfo through the same listener.
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadata(StreamMetadata trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    // check if we should use asset metadata
                    final AudioItem thisTrackItem = item;
                    final String filePath = item.uri;
                    if (thisTrackItem.isAsset()) {
                        final AssetInfoTask task =
                            new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor fd = null;
                        String assetPath = filePath;
                        // Asset paths are relative to the playlist folder. Example: folder
                        // "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or empty folder
                        // leaves the uri unchanged.
                        final String parentPath = playlist != null ? playlist.folder : null;
                        if (parentPath != null && !"".equals(parentPath))
                            assetPath = parentPath + "/" + assetPath;

                        try {
                            fd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(TRACK_ITEM_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask task =
                            new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {filePath});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(TRACK_ITEM_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * False for a null uri and for one equal to lastBadHtml; any other uri counts as new.
     */
    private boolean isNewUri(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the
     * service's cached path exists on disk.
     */
    private boolean isCachedOnDisk(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackItem = null;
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
        // The stored offset is dropped so the next dialog opens at its top.
        trackInfoScrollY = 0;
    }

    /**
     * Called by the lookup tasks; the lookup state is cleared at once and the UI work is posted to
     * the handler so dialogs change on the thread that created the activity.
     */
    void showTrackInfo(AudioItem item, StreamMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final AudioItem thisItem = item;
            final StreamMetadata thisTrackInfo = trackInfo;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_ITEM_DIALOG_ID);
                    // The empty info is recognised by identity with StreamMetadata.empty(). The title
                    // then takes the item title, and stream details are added only for real
                    // metadata.
                    if (thisTrackInfo != null && thisTrackInfo != StreamMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        // The stream's song title follows the item title after two line
                        // separators; e.g. "Morning" and "Tune" give "Morning", a blank line, then
                        // "Tune". An empty song title leaves just the item title.
                        trackInfoTitle = (thisTrackInfo.getSongTitle().length() > 0)
                                ? thisItem.title + sep + sep + thisTrackInfo.getSongTitle()
                                : thisItem.title;

                        // A non-zero status reads as online; listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = getString(thisTrackInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, thisTrackInfo.currentListeners,
                                        thisTrackInfo.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, thisTrackInfo.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, thisTrackInfo.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, thisTrackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = thisItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier item are never
                    // shown; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = thisItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewUri(thisItem.uri);
                }
            });
        }
    }

    // sync new playlist with audio service's (if available)
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist playlistTarget = audioService.getPlaylist();
            if (playlistTarget != null) {
                Playlist.ensureInitialized();
                if (!playlistTarget.isEqualTo((Object) playlist)) {
                    // The service is playing an unrelated playlist, so it is left untouched.
                    if (!playlistTarget.isSameAs(newPlaylist))
                        return;
                    // The service's index is kept when it still addresses the service's current
                    // item; otherwise the item is looked up in newPlaylist by identity, then by
                    // uri.
                    int newIndex = playlistTarget.getCurrentIndex();
                    // Example: the service playlist's index 2 no longer matches its current item,
                    // which sits at position 4 of the new list, so indexOf gives 4 and that
                    // becomes newPlaylist's current index.
                    if (newIndex == -1 || !AudioItem.areSame(playlistTarget.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            newIndex = -1;
                    }
                    // An index of -1 or one out of range leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the manager's results; loaded or expanded playlists replace the local one and are
     * synced with the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Playlist newPlaylist;
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison is against the old
                // playlist: the service gets the new one if it had none or was using the old one.
                boolean playTrack = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist still points at the old list, so the old shuffle mode
                // carries over; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio83220_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    // Syncing comes first so the adapter draws the current index the service is
                    // really on.
                    refreshList(); // shuffle and repeat playlist modes will be indicated
                    // A loaded playlist is written back through the manager.
                    savePlaylist();
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // make sure the forward and pause buttons are showing the proper state
                    updateNowPlaying();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // restart our update timer
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built afresh by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTrack = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio83220_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList(); // shuffle and repeat playlist modes will be indicated
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the animation even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is mapped to PlaylistStatus; only ERROR_EXPANDING affects this
                // screen, by ending the refresh animation.
                final String playlistStatusText = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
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
     * Registered in onStart for the two SetRingtoneService results; both branches consume the
     * broadcast without further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Consume these broadcasts
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * mode is one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Each
     * refusal gives a toast; only a valid non-live item, with telephony when setting a ringtone,
     * reaches SetRingtoneService together with the playlist folder and type.
     */
    private void setSound(int position, int mode) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live streams cannot be set, just notify user
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE) {
                        // ringtones cannot be set without telephony, just notify user
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", mode);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the playlist cursor, takes the item from the adapter and asks the service to play that
     * index. Nothing is sent without both the item and a bound service.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(itemPosition);
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(itemPosition) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is switched off so the service plays only what this explicit intent asks
            // for.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemPosition);

            startService(intent);
            // Dropping the view reference makes updateNowPlaying, which sets the title only when
            // the reference is null, rewrite the title from the service.
            trackTitleView = null;

            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * On connect, audioService comes from the binder's serviceRef; the later steps test it for
     * null before use.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            // Brings the buttons and time in line with whatever the service is already doing.
            updateNowPlaying(); // make sure player buttons are accurate

            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // restart our update timer
                if (blinker != null)
                    blinker.start();
            }

            // sync up with audio service
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // A service without tracks adopts this playlist; one holding the same list hands
                // its own instance back so both share one object and its updated states.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(playlist2)) {
                    playlist = playlist2;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // list contents are same, but service might have reloaded from disk and have updated states
                    PlaylistAdapter2 listAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.setPlaylist(playlist2);
                }
                // Autoplay deferred from refreshList runs here, once the service exists. An
                // explicit AutoPlayTrack wins over the plain first-track autoplay, and both flags
                // are consumed so the track plays only once. As in refreshList, playback starts
                // only when the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canStart)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the service switches to audio_cache.dat and then merges and deletes
     * Radio83220_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83220_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache listener is dropped along with the connection.
            playlistLoader = null;
        }
    };

    // toggles the current time view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binding and receiver registration happen here and are undone in onStop, so each guard, such
     * as a null receiver or false bound flag, keeps the pairs matched across repeated start and
     * stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while playTrack's bind or an earlier one is still
        // connecting.
        if (!serviceBound && !bindPending) {
            // Bind to AudioService
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null,
                    this, AudioService.class);
            // The same player type 3 that the other play paths write to audioService.playerType.
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // it back to null.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Updates the UI if the service is already bound; otherwise onServiceConnected does it.
        updateNowPlaying();
    }

    /**
     * Acts only when this playlist is the service's. A position of -1 shows "0:00"; while playing,
     * progressUpdater is scheduled 1000 ms later to keep the time moving.
     */
    private void updateNowPlaying() {
        if (audioService != null && isCurrentPlaylistActive()) {

            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {

                // show the now playing text if the title view isn't set up yet
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // if playing or paused, we will have a position
                int pos = audioService.getPosition();
                String posString = (pos != -1)
                        ? TimeFormatter.format(pos)
                        : "0:00";
                setCurrentTimeText(posString);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Refreshes seek bar and time once, then reschedules itself every 1000 ms while the service is
     * playing; it stops by simply not posting again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // The seek bar is only looked up in the Stopped case of the state receiver and is
                // cleared in onStop, so the branch without it updates just the time text.
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio83220_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancels the cache sync so it does not run against services about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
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

        // View references are dropped so the next start looks them up again and updateNowPlaying
        // rewrites the title.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh action; a later expansion in progress is picked up again in
        // onCreate.
        stopRefreshAnimation();
    }

    /**
     * Title with details, e.g. album A, artist B and year Y give "Title (A, B, Y)"; only B and Y
     * give "Title (B, Y)"; only Y gives "Title (Y)". Remote items append the uri; without a title
     * the uri alone is used. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasYear)
                        nowPlaying += ", " + year;
                }
                else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasYear)
                        nowPlaying += ", " + year;
                }
                else
                    nowPlaying += year;
                nowPlaying += ")";
            }

            if (item.isRemote()) {
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";
                nowPlaying += item.uri;
            }
        }
        else {
            String pathFile = (item != null && item.uri != null && item.uri.length() > 0)
                ? item.uri
                : "";
            if (pathFile.length() > 0)
                nowPlaying = pathFile;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Background pass that brings cache metadata in line with files on disk and with the service's
     * playback state; the Boolean result says whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio83220 radio;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            // Needs both a playlist and a bound cache service; the radio field must point at the
            // activity before execute.
            if (radio.playlist != null && radio.audioCacheService != null) {

                boolean isWifi = NetworkState.isAvailable();
                boolean isConnected = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean currentPlaylistIsActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When this playlist is not active, an empty item stands in for the current
                    // one so no row counts as current.
                    final AudioItem currentItem = (currentPlaylistIsActive)
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked each iteration so cancellation from onStop ends the loop early.
                        if (isCancelled())
                            break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (radio.audioCacheService.isInCache(key)) {
                            final CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                            // A complete entry whose file no longer exists is marked incomplete.
                            if (cacheItem.complete) {
                                // A pinned item whose file is missing is marked incomplete.
                                boolean isCachedOnDisk = radio.isCachedOnDisk(cacheItem.fileName);
                                if (!isCachedOnDisk) {
                                    // file is marked as cached in metadata, but not available
                                    radio.audioCacheService.setComplete(key, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item becomes complete if its file exists.
                                // Otherwise it is reset to NONE.
                                boolean isCachedOnDisk = radio.isCachedOnDisk(cacheItem.fileName);
                                if (isCachedOnDisk)
                                    radio.audioCacheService.setComplete(key, true);
                                else
                                    radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                playlistChanged = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // A queued entry starts downloading only when connected, and only for
                            // downloadable, non-live items.
                            if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    // start the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    radio.audioCacheService.requestDownload(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any item that is not the
                                // service's current one is turned into STOPPED.
                                if (!currentPlaylistIsActive || !isCurrentItem) {
                                    radio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (currentPlaylistIsActive && isCurrentItem) {
                            // update playing/paused status of now playing item
                            if (radio.audioService.isPlaying()) {
                                CacheItem.CacheState state = (radio.audioService.isStreaming())
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                radio.audioCacheService.setStatus(key, state);
                                playlistChanged = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the disk checks run; playback states are
                    // left as they are.
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        if (radio.audioCacheService.isInCache(key)) {
                            final CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                            if (cacheItem.complete) {
                                boolean isCachedOnDisk = radio.isCachedOnDisk(cacheItem.fileName);
                                if (!isCachedOnDisk) {
                                    // file is marked as cached in metadata, but not available
                                    radio.audioCacheService.setComplete(key, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachedOnDisk = radio.isCachedOnDisk(cacheItem.fileName);
                                if (isCachedOnDisk)
                                    radio.audioCacheService.setComplete(key, true);
                                else
                                    radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                final AudioCacheService service = radio.audioCacheService;
            }
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean playlistChanged = (Boolean)result;
            // Nothing is redrawn when the task was cancelled, nothing changed, or the list is
            // gone.
            if (isCancelled() || !playlistChanged || radio.recyclerView == null)
                return;
            // notify of changes to or indicators on current selected item
            final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private CacheListener playlistLoader;

    /**
     * These fields are read by onPrepareDialog each time the info dialog shows and are written by
     * showTrackInfo and restored state; pendingTrackItem and trackInfoTask describe a lookup in
     * progress.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;

    private CacheSyncTask cacheSyncTask;

    /**
     * The group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the list position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                    itemPosition,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony; notification and alarm entries need only
            // their flag.
            if (canSetRingtone && hasTelephony())
                menu.add(1,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                menu.add(2,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            if (canShare) {
                menu.add(4,
                    itemPosition,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id into an action and the item id into a playlist position; a position of
     * -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            // Track Info
            case 6:
                // Storing the item and showing the progress dialog starts the lookup in
                // onPrepareDialog.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(TRACK_ITEM_DIALOG_ID);
                    }
                }
                break;

            // Set Ringtone
            case 1:
                // Without write-settings access the user is asked first, and onActivityResult
                // resumes the request; otherwise permission handling starts at once.
                if (canSetRingtone) {
                    boolean result = canWriteSettings();
                    if (result)
                        requestSetSound(RINGTONE_REQUEST, index);
                    else
                        requestWriteSettings(RINGTONE_REQUEST, index);
                }
                break;

            // Set Notification Sound
            case 2:
                if (canSetNotification) {
                    boolean result = canWriteSettings();
                    if (result)
                        requestSetSound(NOTIFICATION_REQUEST, index);
                    else
                        requestWriteSettings(NOTIFICATION_REQUEST, index);
                }
                break;

            // Set Alarm Sound
            case 3:
                if (canSetAlarm) {
                    boolean result = canWriteSettings();
                    if (result)
                        requestSetSound(ALARM_REQUEST, index);
                    else
                        requestWriteSettings(ALARM_REQUEST, index);
                }
                break;

            // Share
            case 4:

                if (canShare) {
                    android.content.Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Uses the same text builder as the toolbar share, falling back to the
                            // app name.
                            String shareText = buildNowPlayingText(track);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppLabels.getAppName(this, appNameId));
                            sharingIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sharingIntent != null)
                        startActivity(sharingIntent);
                }
                break;

            // Cache and play
            case 11:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be cached and played.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // Both PendingIntents get their own request code from RequestCodes.next().
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as the same one, so a shared code would reuse an earlier track's play
                        // intent.
                        int uniqueId = RequestCodes.next();
                        final Playlist playlistRef = playlist;

                        // build play intent
                        String titleText = trackItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and title so the service can rebuild the playlist if the app is
                        // not running.
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                        // add metadata to enable us to reload app if it isn't running when the
                        // broadcast is received
                        if (playlistRef != null)
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlistRef.id);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio83220_PlaylistManager.getActionPrefix());
                        if (titleText != null && !titleText.isEmpty())
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", titleText);

                        // attach the playlist load PendingIntent to the play intent
                        Intent loadIntent = Radio83220_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME_PREFIX + ".json");
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, uniqueId, playIntent,
                            0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets a direct call; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the play PendingIntent to the
                            // service.
                            if (audioCacheService != null)
                                audioCacheService.download(trackItem.uri,
                                    false,
                                    true,
                                    playPendingIntent);
                            else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83220");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

            // Add to cache
            case 12:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Same conditions as cache-and-play, but the download is only queued, with
                        // AUTOPLAY false on the intent path.
                        if (audioCacheService != null)
                            audioCacheService.requestDownload(trackItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                break;

            // Play Item
            case 14:
            // Both groups play the item at the given position.
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83220");
                break;

            // Pause
            case 16:
                if (audioService != null && playlist != null) {

                    // current playlist active?
                    boolean currentPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());

                    // active playlist can play this item?
                    if (currentPlaylistIsActive && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null) {

                    // current playlist active?
                    boolean currentPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());

                    // active playlist can play this item?
                    if (currentPlaylistIsActive && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Reset position
            case 18:
                if (audioService != null && playlist != null) {

                    boolean updateList = false;

                    // current playlist active and can play this item?
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition(); // set position to beginning

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getUri(index), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getUri(index), 0);
                        updateList = true;
                    }

                    // Rows show progress, so the list is redrawn after a reset.
                    if (updateList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete cached file
            case 19:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the uri.
                        if (audioCacheService != null)
                            audioCacheService.deleteDownload(trackItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
                            startService(intent);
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
     * Ids of the two managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_ITEM_DIALOG_ID = 3; // acquire track metadata

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Control-bar clicks: play sends the playlist's current index, or 0 without a playlist;
     * previous and next go to the service only when this playlist is active, otherwise they move
     * the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // start the player
                if (audioService != null) {
                    // The service is given this playlist before the play intent so the index
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83220");
                }
            } else if (viewId == R.id.pause) {
                // pause the player
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // stop the player
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a null mode
                // or missing playlist counted as OFF.
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                            .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                            .repeating_all_songs));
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
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private int toolbarColor;

    /**
     * The three set-sound codes also serve as permission request codes; 50 identifies the
     * write-settings screen in onActivityResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * With ".json" appended this names the playlist file for load, save and expand requests.
     */
    private static final String PLAYLIST_FILENAME_PREFIX = "Radio83220_playlist";

    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private static boolean sEnabled = true;

    /**
     * The second argument is the playlist position. Without storage permission, a rationale dialog
     * or direct request runs and the method returns, leaving the pending fields for
     * onRequestPermissionsResult; with permission the sound is set and the fields cleared.
     */
    private void requestSetSound(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int result = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request reuses pendingRequestCode so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // asked for.
                                    ActivityCompat.requestPermissions(Radio83220.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else
            {
                // the request code is passed back to the permission callback
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            return;
        }

        // The request code selects the RingtoneManager type passed on to setSound together with
        // the position.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                setSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST:
                setSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST:
                setSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Permission results arrive here with the set-sound request code; the position comes from
     * pendingRingtoneType. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again, and if
     * access is now granted the stored request continues through requestSetSound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                boolean result = canWriteSettings();
                if (result) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        requestSetSound(pendingRequestCode, pendingRingtoneType);
                }
                else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a play event.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0)
            return;

        // play the item at the specified index
        playTrack(itemPosition);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83220");
    }

    /**
     * Created with the activity, so it posts to the thread that built it; lookup callbacks use it
     * to change dialogs.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set while a configuration-change instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
}
