package com.mivorio.dev278432.app416902;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio83207 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter2.ItemClickListener,
    PlaylistAdapter2.ContextMenuListener
{
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key renamed on one side only
     * silently loses that value across recreation. SAVED_STATE_TRACK_INFO_TASK holds the parceled
     * trackInfoItem, not the task itself, because an AsyncTask cannot be parceled.
     */
    private static final String SAVED_STATE_TRACK_INFO_TASK = "GettingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_ID_GETTING_TRACK_INFO is what starts a metadata lookup; DIALOG_ID_TRACK_INFO only
     * displays the trackInfo fields once the lookup has finished.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Used both as runtime-permission request codes and as pendingRequestCode values;
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm, and
     * passes any other code to the superclass.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Value of AudioService.getPosition when no track is loaded; progressRunnable and
     * refreshPlaybackUi show "0:00" for it instead of formatting it.
     */
    private static final int PLAYING_NO_TRACK = -1;

    private static boolean initialized = true;

    /**
     * Text shown by the track-info dialog. showTrackInfo fills these on the main thread,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so an open dialog is
     * refilled after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a lookup runs; both showTrackInfo overloads and the progress dialog's
     * cancel listener reset them, and trackInfoItem is parceled so the lookup target survives
     * recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose metadata came back null or empty; isNotLastBad returns
     * false for it, so the next info request skips the network. It is written from the
     * StreamInfoTask listener.
     */
    volatile String lastBadHtml;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound turns true in onServiceConnected; bindPending is set before bindService so a
     * repeated onStart does not bind a second time while the connection is still pending. onStop
     * clears both only after an actual unbind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    private PlaylistCacheTask cacheTask;
    private PlaylistAdapter2 playlistAdapter;

    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once and the share paths
     * pass it to AppLabels.getLabel.
     */
    int appLabelKey = -1;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Gates for context-menu entries. Nothing in this class changes them, so as written only the
     * track-info and share entries are added.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * playlistExpandable selects where the list comes from: true means the playlist manager
     * service loads, expands and saves it; false means onCreate builds it from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from the notification; the first place that sees both
     * a playlist and a bound service tries playTrack(0) and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private int toolbarColor;
    private int tintColor = -536870913;
    private int accentColor = -536870913;

    private String statusText;

    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu carries it out. needRefresh decides whether that refresh item stays in
     * the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    private MenuItem refreshItem;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Request kind (1 to 3) and playlist row waiting on a permission prompt or the settings
     * screen; -1 in both means nothing is pending, and each path that ends a request resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached views. onStop nulls trackTitleView and seekBar so they are looked up again, and
     * refreshPlaybackUi rewrites the title only while trackTitleView is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, consumed by
     * updatePlaylistView or onServiceConnected; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView()
    {
	setContentView(com.mivorio.dev278432.app416902.R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * First step of setting a sound when the app may not write system settings. The request is
     * parked in the pending fields, and a positive answer opens the system write-settings screen;
     * onActivityResult picks the request up again when the user returns.
     */
    private void requestWriteSettings(int requestType, int positionIndex)
    {
	this.pendingRequestCode = requestType;
	this.pendingTrackIndex = positionIndex;
	DialogInterface.OnClickListener confirmAction = new DialogInterface.OnClickListener()
	{
	    @Override
	    public void onClick(DialogInterface dialog, int button)
	    {
		switch (button)
		{
		    case DialogInterface.BUTTON_POSITIVE:
			Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			// The package URI must be this app's, or the settings screen would open for a
			// different application.
			Uri uri = Uri.parse("package:com.mivorio.dev278432.app416902");
			permissionIntent.setData(uri);
			// Must equal SETTINGS_PERMISSION_REQUEST_CODE in onActivityResult, which is how the
			// return from the settings screen is recognised.
			int REQUEST_ID = 50;

			startActivityForResult(permissionIntent, REQUEST_ID);
			break;

		    // showConfirmDialog passes this one listener to both buttons, so the button code
		    // decides; Cancel drops the parked request.
		    case DialogInterface.BUTTON_NEGATIVE:
		    default:
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			break;
		}
	    }
	};

	// Dismissing with Back or a touch outside fires onCancel rather than onClick, so the parked
	// request must be dropped here too.
	DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener()
	{
	    @Override
	    public void onCancel(DialogInterface dialogInterface)
	    {
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	    }
	};

	int messageId = com.mivorio.dev278432.app416902.R.string.write_settings_permission_request;
	showConfirmDialog(getString(messageId), confirmAction, cancelAction);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
	// Before API 23 there is no runtime write-settings grant, so the check passes unconditionally
	// there.
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
	// without a phone radio, returns false, which setAsSound and the context menu use to block
	// ringtones.
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileAvailable(String path)
    {
	// False when the cache service is unbound or the path is null or empty; otherwise the path is
	// mapped through the cache service and checked on disk.
	return this.cacheService != null && path != null && path.length() > 0
	    && new File(this.cacheService.getCachedPath(path)).exists();
    }

    private static boolean isStorageMounted()
    {
	String s = Environment.getExternalStorageState();
	// Only MEDIA_MOUNTED passes; storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY and is
	// rejected.
	return Environment.MEDIA_MOUNTED.equals(s);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
	// The activity's list and the service's list may be different objects, so both are updated
	// before the choice is persisted.
	if (this.playlist != null) {
	    this.playlist.shuffleMode = shuffleMode;
	}

	Playlist audioServicePlaylist = null;
	if (this.audioService != null) {
	    audioServicePlaylist = this.audioService.getPlaylist();
	}
	if (audioServicePlaylist != null) {
	    audioServicePlaylist.shuffleMode = shuffleMode;
	}

	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		// Must match the key getShuffleMode reads back; the stored value is the enum name, for
		// example "SHUFFLE".
		final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
		editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
		editor.commit();
	    }
	}

	// The options-menu path passes null, so only the shuffle and repeat indicator buttons produce
	// a toast.
	if (toastMessage != null && toastMessage.length() > 0) {
	    showToast(toastMessage);
	}
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
	// The service is told through setRepeatMode rather than by writing its playlist field; then
	// the local playlist is updated and the mode name persisted under REPEAT_MODE.
	if (this.audioService != null) {
	    this.audioService.setRepeatMode(repeatMode);
	}
	if (this.playlist != null) {
	    this.playlist.repeatMode = repeatMode;
	}

	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		final String REPEAT_MODE_KEY = "REPEAT_MODE";
		editor.putString(REPEAT_MODE_KEY, repeatMode.name());
		editor.commit();
	    }
	}

	if (toastMessage != null && toastMessage.length() > 0) {
	    showToast(toastMessage);
	}
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener)
    {
	// Both buttons share one listener, so callers must switch on the button code they receive.
	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	builder.setMessage(message)
	    .setPositiveButton(android.R.string.ok, action)
	    .setNegativeButton(android.R.string.cancel, action)
	    .setOnCancelListener(cancelListener);
	android.support.v7.app.AlertDialog dialog = builder.create();
	dialog.show();
    }

    private void requestSetAsSound(int requestType, int positionIndex)
    {
	// Parked first, because the asynchronous paths below (rationale dialog, permission prompt)
	// read the request back later.
	this.pendingRequestCode = requestType;
	this.pendingTrackIndex = positionIndex;

	// With storage permission already granted the sound is set at once and the parked request is
	// cleared before returning; a requestType outside 1 to 3 matches no case and only clears it.
	int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	if (permissionResult == PackageManager.PERMISSION_GRANTED) {
	    switch (requestType) {
		case REQUEST_SET_RINGTONE:
		    setAsSound(positionIndex, RingtoneManager.TYPE_RINGTONE);
		    break;

		case REQUEST_SET_NOTIFICATION_SOUND:
		    setAsSound(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
		    break;

		case REQUEST_SET_ALARM_SOUND:
		    setAsSound(positionIndex, RingtoneManager.TYPE_ALARM);
		    break;
	    }

	    this.pendingRequestCode = -1;
	    this.pendingTrackIndex = -1;
	    return;
	}

	// True after the user has denied once; an explanation is shown first and OK re-requests using
	// the parked code.
	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

	    DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener()
	    {
		@Override
		public void onClick(DialogInterface dialog, int button)
		{
		    switch (button)
		    {
			case DialogInterface.BUTTON_POSITIVE:
			    ActivityCompat.requestPermissions(Radio83207.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio83207.this.pendingRequestCode);
			    break;

			case DialogInterface.BUTTON_NEGATIVE:
			default:
			    pendingRequestCode = -1;
			    pendingTrackIndex = -1;
			    break;
		    }
		}
	    };

	    DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener()
	    {
		@Override
		public void onCancel(DialogInterface dialogInterface)
		{
		    pendingRequestCode = -1;
		    pendingTrackIndex = -1;
		}
	    };

	    int messageId = com.mivorio.dev278432.app416902.R.string.file_save_permission_request;
	    showConfirmDialog(getString(messageId), okAction, cancelAction);
	} else {
	    // The request code is the request type itself, so onRequestPermissionsResult knows which
	    // sound kind was asked for.
	    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
	}
    }

    @Override
    protected boolean isToolbarEnabled()
    {
	return true;
    }

    /**
     * @return If a custom status/nav bar color should be respected or not.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
	return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
	return getResources().getStringArray(com.mivorio.dev278432.app416902.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
	return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
	return false;
    }

    private static String getEventName()
    {
	// Yields "radio_event".
	return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
	return getString(com.mivorio.dev278432.app416902.R.string.Radio83207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
	return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// Must be set before onStart, which registers the three receivers with it.
	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(com.mivorio.dev278432.app416902.R.string.Radio83207_activity_title);
	// Swaps the stub's layout for radio_controls; NO_ID keeps the id declared by the inflated
	// layout's root instead of overriding it. If inflation returns null the stub area is hidden.
	ViewStub playControlsStub = (ViewStub) findViewById(com.mivorio.dev278432.app416902.R.id.music_controls);
	if (playControlsStub != null) {
	    playControlsStub.setLayoutResource(com.mivorio.dev278432.app416902.R.layout.radio_controls);
	    playControlsStub.setInflatedId(View.NO_ID);
	    View inflatedControls = playControlsStub.inflate();
	    if (inflatedControls == null) {
		playControlsStub.setVisibility(View.GONE);
	    }
	}

	// This activity is the listener for every transport button; onClick routes by view id.
	if (this.playButton == null) {
	    this.playButton = (ImageButton) findViewById(com.mivorio.dev278432.app416902.R.id.play);
	}
	if (this.playButton != null) {
	    this.playButton.setOnClickListener(this);
	}

	if (this.pauseButton == null) {
	    this.pauseButton = (ImageButton) findViewById(com.mivorio.dev278432.app416902.R.id.pause);
	}
	if (this.pauseButton != null) {
	    this.pauseButton.setOnClickListener(this);
	}

	if (this.stopButton == null) {
	    this.stopButton = (ImageButton) findViewById(com.mivorio.dev278432.app416902.R.id.stop);
	}
	if (this.stopButton != null) {
	    this.stopButton.setOnClickListener(this);
	}

	this.recyclerView = (RecyclerView) findViewById(com.mivorio.dev278432.app416902.R.id.recycler);
	this.recyclerView.setHasFixedSize(true);
	this.layoutManager = new LinearLayoutManager(this);
	this.recyclerView.setLayoutManager(this.layoutManager);

	// Looked up once; the -1 test keeps a value already set.
	if (appLabelKey == -1) {
	    appLabelKey = AppLabels.getLabelId(this);
	}

	boolean keepTrackInfo = false;
	// Track-info state is restored first; keepTrackInfo ends true when the info dialog was open or
	// a lookup was in flight, which changes the playlist load age further down.
	if (savedInstanceState != null) {
	    this.showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
	    keepTrackInfo = this.showingTrackInfo;
	    this.lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
	    this.trackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_TRACK_INFO_TASK);
	    if (this.trackInfoItem != null) {
		keepTrackInfo = true;
	    }
	    this.trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
	    this.trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
	    this.trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
	    this.trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
	    this.trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
	    this.trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
	    this.trackInfoScrollY = savedInstanceState.getInt(Radio83207.SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

	    // Puts back the text the title line showed before recreation.
	    this.statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
	    if (statusText != null) {
		setTrackTitle(statusText);
	    }

	    this.startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
	    this.needRefresh = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH);
	    this.playlistExpandable = savedInstanceState.getBoolean(Radio83207.SAVED_STATE_PLAYLIST_EXPANDABLE);
	}

	boolean fromNotification = false;
	Intent intent = getIntent();
	if (intent != null) {
	    // Read only on a fresh start, so rotating does not replay the track named by the launching
	    // intent.
	    this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
	    fromNotification = intent.getBooleanExtra("fromNotification", false);
	}
	// A notification launch returns to whatever is already playing, so no auto-play is queued
	// then.
	this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

	// A load or expansion begun by an earlier instance is still running; no new one is started and
	// its broadcast will deliver the list. Only an expansion shows the spinner.
	if (Radio83207_PlaylistManager.isLoadingOrExpanding(this)) {
	    if (savedInstanceState == null) {
		// Chained assignment: on a fresh start both flags take the expandable result.
		this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev278432.app416902.R.array.Radio83207_track_types, com.mivorio.dev278432.app416902.R.array.Radio83207_track_files);
	    }
	    if (Radio83207_PlaylistManager.isExpanding(this)) {
		startRefreshSpinner();
	    }
	} else {
	    this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev278432.app416902.R.array.Radio83207_track_types, com.mivorio.dev278432.app416902.R.array.Radio83207_track_files);
	    if (this.playlistExpandable) {
		// The saved copy may be up to one day old, 86400000 ms = 24 × 60 × 60 × 1000; while track
		// info is being kept the age passed is 0 instead.
		long maxAgeMillis = !this.showingTrackInfo && !keepTrackInfo ? 86400000L : 0L;
		this.needRefresh = true;
		startPlaylistLoad(maxAgeMillis);
	    } else {
		// Fixed list: built directly from the four parallel resource arrays, with shuffle from
		// preferences and repeat off. updatePlaylistView runs now, but auto-play waits for
		// onServiceConnected if the service is not bound yet.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83207/radio_playlist_31";
		expander = expander.addTracks(this,
		    com.mivorio.dev278432.app416902.R.array.Radio83207_track_files,
		    com.mivorio.dev278432.app416902.R.array.Radio83207_track_titles,
		    com.mivorio.dev278432.app416902.R.array.Radio83207_track_descriptions,
		    com.mivorio.dev278432.app416902.R.array.Radio83207_track_types);

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		this.playlist = expander.build();
		updatePlaylistView();
	    }
	}

	// Hardware volume keys adjust the music stream while this activity is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev278432.app416902.R.id.contentAdLayout));

	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	Display display = windowManager.getDefaultDisplay();
	if (display != null) {
	    rotation = display.getRotation();
	}

	// -1 makes applyToolbarColor take the tint from the toolbar theme.
	applyToolbarColor(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
	// requestCode is the sound kind passed to requestPermissions; only the first grant result is
	// checked because a single permission is requested. The parked request is cleared afterwards
	// on every path, granted or not.
	switch (requestCode) {
	    case REQUEST_SET_RINGTONE:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;

	    case REQUEST_SET_NOTIFICATION_SOUND:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;

	    case REQUEST_SET_ALARM_SOUND:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		}
		break;

	    default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
	super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

	// Returning from the write-settings screen: if the grant was given and a request is parked, go
	// on to the storage-permission step; otherwise drop it. Example: ringtone on row 4 parks (1,
	// 4), the user grants, and requestSetAsSound(1, 4) runs.
	if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
	    if (canWriteSettings()) {
		if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
		    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
		}
	    } else {
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	    }
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the seek bar and clock once a second. It reposts itself only while the service
     * reports playing, so the loop ends by itself on pause or stop, and refreshPlaybackUi restarts
     * it.
     */
    private Runnable progressRunnable = new Runnable()
    {
	@Override
	public void run()
	{
	    if (audioService != null) {
		if (seekBar != null) {
		    int currentPosition = audioService.getPosition();
		    if (currentPosition != PLAYING_NO_TRACK) {
			seekBar.setProgress(currentPosition);
			setCurrentTimeText(TimeFormatter.format(currentPosition));
		    } else {
			// ProgressBar clamps progress into its range, so the -1 value shows as an empty bar.
			seekBar.setProgress(currentPosition);
			setCurrentTimeText("0:00");
		    }
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(progressRunnable, 1000L);
		    }
		} else {
		    // Without a seek bar the clock view carries the repost.
		    int currentPosition = audioService.getPosition();
		    if (currentPosition != PLAYING_NO_TRACK) {
			setCurrentTimeText(TimeFormatter.format(currentPosition));
		    } else {
			setCurrentTimeText("0:00");
		    }
		    if (audioService.isPlaying()) {
			currentTimeView.postDelayed(progressRunnable, 1000L);
		    }
		}
	    }
	}
    };

    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    /**
     * Each tick applies blinkOn to the clock and then flips it, so successive ticks alternate
     * visible and invisible; BlinkTimer decides the interval.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
	@Override
	public void run()
	{
	    if (currentTimeView != null) {
		currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
		blinkOn = !blinkOn;
	    }
	}
    });

    private void startBlinking()
    {
	// Forces the clock visible at the start so the first tick begins from a known state.
	if (blinker != null && currentTimeView != null) {
	    blinker.start();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }

    private void stopBlinking()
    {
	if (blinker != null) {
	    blinker.stop();
	}
    }

    private void resetProgress()
    {
	// Looks the seek bar up again if onStop cleared it; when the layout has none, only the clock
	// is reset.
	if (seekBar == null) {
	    seekBar = (SeekBar) findViewById(com.mivorio.dev278432.app416902.R.id.seekbar);
	}
	if (seekBar != null) {
	    seekBar.setProgress(0);
	}
	setCurrentTimeText("0:00");
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
	Playlist.ShuffleMode shuffleMode = null;
	SharedPreferences prefs = getPrefs();
	// A stored name wins; valueOf throws IllegalArgumentException if the stored text is not an
	// enum name. With nothing stored the fallback order is the local list, the service, then
	// SEQUENTIAL.
	String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
	if (savedMode != null) {
	    shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
	}
	if (shuffleMode == null) {
	    if (this.playlist != null) {
		shuffleMode = this.playlist.shuffleMode;
	    } else if (this.audioService != null) {
		shuffleMode = this.audioService.getShuffleMode();
	    } else {
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}
	return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
	// Named preferences file holding shuffle and repeat modes, separate from the per-activity file
	// used for the scroll position.
	return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    private void restoreScrollPosition()
    {
	// getPreferences is private to this activity; row 0 is used when nothing was saved.
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
	    int listIndex = prefs.getInt("listIndex", 0);
	    if (this.layoutManager != null) {
		this.layoutManager.scrollToPosition(listIndex);
	    }
	}
    }

    private void saveScrollPosition()
    {
	if (this.layoutManager != null) {
	    // Stores the first fully visible row. NO_POSITION occurs when no row is completely on
	    // screen, for example with an empty list.
	    int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (currentIndex == RecyclerView.NO_POSITION) {
		// Can't tell yet, set to the item that's at the
		// top of the list.
		currentIndex = 0;
	    }

	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
		SharedPreferences.Editor ed = prefs.edit();
		if (ed != null) {
		    ed.putInt("listIndex", currentIndex);
		    // Playback state and current index are written alongside the scroll row when a
		    // playlist exists.
		    if (this.playlist != null) {
			ed.putString("playerState", this.playlist.playbackState.name());
			ed.putInt("currentTrack", this.playlist.getCurrentIndex());
		    }
		    ed.commit();
		}
	    }
	}
    }

    private boolean isPlayingThisPlaylist()
    {
	// False while unbound or before a playlist exists; the service receiver and refreshPlaybackUi
	// are gated on this.
	return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean showProgress)
    {
	// When both buttons exist, exactly one is visible: pause only when showProgress is true and
	// the service holds this playlist.
	boolean playingThisPlaylist = showProgress && isPlayingThisPlaylist();
	if (this.playButton == null) {
	    this.playButton = (ImageButton) findViewById(com.mivorio.dev278432.app416902.R.id.play);
	}
	if (this.playButton != null) {
	    if (playingThisPlaylist) {
		this.playButton.setVisibility(View.GONE);
	    } else {
		this.playButton.setVisibility(View.VISIBLE);
	    }
	}

	if (this.pauseButton == null) {
	    this.pauseButton = (ImageButton) findViewById(com.mivorio.dev278432.app416902.R.id.pause);
	}
	if (this.pauseButton != null) {
	    if (playingThisPlaylist) {
		this.pauseButton.setVisibility(View.VISIBLE);
	    } else {
		this.pauseButton.setVisibility(View.GONE);
	    }
	}
    }

    private void startPlaylistLoad(long maxAgeMillis)
    {
	// Asks the playlist manager to load the saved JSON file, with the age limit as an extra; the
	// outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	Intent playlistLoadIntent = new Intent("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.action.LOAD",
	    null,
	    this,
	    com.mivorio.dev278432.app416902.Radio83207_PlaylistManager.class);
	playlistLoadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83207_playlist.json");
	playlistLoadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(playlistLoadIntent);
    }

    @Override
    public void onResume()
    {
	super.onResume();
    }

    @Override
    public void onStart()
    {
	super.onStart();

	// Read on each start, since the preference may have changed while the activity was stopped.
	this.playerType = PodcastPreferences.getPlayerType(this);

	// START action with player type 3, the same type every other path here assigns to the service.
	if (!this.serviceBound && !this.bindPending) {
	    this.bindPending = true;
	    Intent startAudioIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
	    startAudioIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
	    bindService(startAudioIntent, this.serviceConnection, BIND_AUTO_CREATE);
	}

	if (!this.cacheBound) {
	    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
	}

	// Each receiver is registered only when its field is null, and onStop unregisters and nulls
	// it, so one start/stop cycle registers each exactly once.
	if (this.audioReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
	    filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
	    filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
	    filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    this.audioReceiver = new AudioServiceReceiver();
	    if (this.audioReceiver != null) {
		this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
	    }
	}

	if (this.ringtoneReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    this.ringtoneReceiver = new SetRingtoneReceiver();
	    if (this.ringtoneReceiver != null) {
		this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
	    }
	}

	if (this.playlistReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    this.playlistReceiver = new PlaylistManagerReceiver();
	    if (this.playlistReceiver != null) {
		this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
	    }
	}

	// Before onServiceConnected this does nothing; the connection callback calls it again.
	refreshPlaybackUi();
    }

    private void refreshPlaybackUi()
    {
	// Only touches the controls when the bound service is playing this very playlist.
	if (this.audioService != null && isPlayingThisPlaylist()) {
	    if (this.audioService.hasTrack()) {
		// The title is rewritten only when the view reference was dropped by onStop or playTrack;
		// otherwise the text set by broadcasts stays.
		if (this.trackTitleView == null) {
		    setTrackTitle(this.audioService.getNowPlayingText());
		}

		int currentPosition = this.audioService.getPosition();
		String currentTimeText = (currentPosition != PLAYING_NO_TRACK) ? TimeFormatter.format(currentPosition) : "0:00";
		setCurrentTimeText(currentTimeText);

		// Restarts progressRunnable, which stopped reposting while the activity was away or
		// playback was paused.
		if (this.audioService.isPlaying() && currentTimeView != null) {
		    currentTimeView.postDelayed(progressRunnable, 1000L);
		}
	    } else {
		setCurrentTimeText("0:00");
	    }

	    boolean isPlaying = this.audioService.isPlaying();
	    updatePlayButtons(isPlaying);
	}
    }

    @Override
    public void onPause()
    {
	super.onPause();
	// Lets restoreScrollPosition return to the same row once the list is rebuilt.
	saveScrollPosition();
	this.retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
	this.retainingConfig = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
	super.onStop();

	// Writes the current list back unless the manager is already saving or expanding, so a second
	// write is not queued while one is in progress.
	if (this.playlistExpandable && !Radio83207_PlaylistManager.isSavingOrExpanding(this)) {
	    savePlaylistToFile();
	}

	// Cancels a running cache reconciliation, whose result would refer to this stopped instance's
	// views.
	if (this.cacheTask != null) {
	    this.cacheTask.cancel(true);
	    this.cacheTask = null;
	}

	// Unbind from the service
	if (this.serviceBound) {
	    unbindService(this.serviceConnection);
	    this.serviceBound = false;
	    this.bindPending = false;
	}

	if (this.cacheBound) {
	    unbindService(this.cacheConnection);
	    this.cacheBound = false;
	}

	if (this.audioReceiver != null) {
	    this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
	    this.audioReceiver = null;
	}

	if (this.ringtoneReceiver != null) {
	    this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
	    this.ringtoneReceiver = null;
	}

	if (this.playlistReceiver != null) {
	    this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
	    this.playlistReceiver = null;
	}

	// Views and spinner are reset so the next start looks them up and redraws them.
	this.trackTitleView = null;
	this.seekBar = null;
	stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
	// Cancels a metadata lookup so its callback does not post a dialog after the activity is gone.
	if (this.trackInfoTask != null) {
	    this.trackInfoTask.cancel(true);
	    this.trackInfoTask = null;
	}
	this.trackInfoItem = null;
	this.audioService = null;
	super.onDestroy();
    }

    // Called when an app theme has been selected
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionBarTextColor)
    {

	// -1 means no toolbar color was supplied, so the controls panel keeps its background;
	// actionBarTextColor then tints the controls, with -1 again meaning the theme's primary color.
	if (toolbarColor != -1) {
	    // Got the toolbar color
	    this.toolbarColor = toolbarColor;

	    // Set the new color in the play controls panel
	    LinearLayout controlsLayout = (LinearLayout) findViewById(com.mivorio.dev278432.app416902.R.id.music_controls);
	    if (controlsLayout != null) {
		controlsLayout.setBackgroundColor(this.toolbarColor);
	    }
	}

	applyToolbarColor(actionBarTextColor);
    }

    private void applyToolbarColor(int toolbarColor)
    {
	// Tint comes from the argument or, for -1, from the toolbar theme's primary color when that
	// theme attribute resolves (id != 0); otherwise the previous tint stays.
	if (toolbarColor == -1) {
	    int id = ThemeUtils.getThemeResId(this, com.mivorio.dev278432.app416902.R.attr.toolbar_theme);
	    if (id != 0) {
		this.tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
	    }
	} else {
	    this.tintColor = toolbarColor;
	}
	this.accentColor = this.tintColor;

	// Accent is the theme's secondary color with the tint as fallback, and stays equal to the tint
	// when no theme resolves.
	int id = ThemeUtils.getThemeResId(this, com.mivorio.dev278432.app416902.R.attr.toolbar_theme);
	if (id != 0) {
	    this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), this.tintColor);
	}

	// Play, pause and stop icons get the tint through SRC_IN, which keeps each icon's alpha and
	// replaces its color; title and clock text use the same tint.
	ImageView playButton = (ImageView) findViewById(com.mivorio.dev278432.app416902.R.id.play);
	if( playButton != null) {
	    playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView pauseButton = (ImageView) findViewById(com.mivorio.dev278432.app416902.R.id.pause);
	if (pauseButton != null) {
	    pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
	}

	TextView tv;
	tv = (TextView) findViewById(com.mivorio.dev278432.app416902.R.id.track_title);
	if (tv != null) {
	    tv.setTextColor(this.tintColor);
	}

	tv = (TextView) findViewById(com.mivorio.dev278432.app416902.R.id.time_current);
	if (tv != null) {
	    tv.setTextColor(this.tintColor);
	}

	ImageView stopButton = (ImageView) findViewById(com.mivorio.dev278432.app416902.R.id.stop);
	if (stopButton != null) {
	    stopButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
	}
    }

    private boolean isNotLastBad(String html)
    {
	// False for null or for the URI that last produced empty metadata; a stream whose previous
	// lookup failed therefore shows the dialog at once with empty metadata instead of retrying.
	if (html == null) {
	    return false;
	}
	if (html.equals(this.lastBadHtml)) {
	    return false;
	}
	return true;
    }

    private void showToast(String message)
    {
	// One Toast is reused with only its text replaced, so rapid taps on the indicators update a
	// single message instead of queueing several.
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

    private void setCurrentTimeText(String timeText)
    {
	// Resolved lazily and cached; does nothing when the layout has no clock view.
	if (currentTimeView == null) {
	    currentTimeView = (TextView) findViewById(com.mivorio.dev278432.app416902.R.id.time_current);
	}
	if (currentTimeView != null) {
	    currentTimeView.setText(timeText);
	}
    }

    private void setTrackTitle(String titleText)
    {
	// statusText is stored even when the view is missing; it goes into the bundle and is compared
	// against the no_track string by the receiver.
	this.statusText = titleText;
	if (trackTitleView == null) {
	    trackTitleView = (TextView) findViewById(com.mivorio.dev278432.app416902.R.id.track_title);
	}
	if (trackTitleView != null) {
	    trackTitleView.setText(titleText);
	}
    }

    private String getSoundTypeName(int ringtoneType)
    {
	int ringtoneName = com.mivorio.dev278432.app416902.R.string.ringtone;
	// Only the three RingtoneManager types are accepted; anything else throws, so callers must
	// pass one of them.
	switch (ringtoneType)
	{
	    case RingtoneManager.TYPE_RINGTONE:
		ringtoneName = com.mivorio.dev278432.app416902.R.string.ringtone;
		break;

	    case RingtoneManager.TYPE_NOTIFICATION:
		ringtoneName = com.mivorio.dev278432.app416902.R.string.notification_sound;
		break;

	    case RingtoneManager.TYPE_ALARM:
		ringtoneName = com.mivorio.dev278432.app416902.R.string.alarm_sound;
		break;

	    default:
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}
	return getString(ringtoneName);
    }

    private String getNowPlayingText(AudioItem item)
    {
	// Builds "title (artist, album, year)" with absent parts skipped. Example: title "Song",
	// artist "A", no album, year "1999" gives "Song (A, 1999)". Remote items append a space and
	// the URI. A null item yields an empty string before formatting.
	String nowPlaying = "";
	if (item != null) {
	    String title = item.title;
	    if (title != null && title.length() > 0) {
		String artist = item.artist;
		String album = item.album;
		String year = item.year;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasYear = year != null && year.length() > 0;

		if (hasArtist || hasAlbum || hasYear) {
		    nowPlaying = title;
		    nowPlaying += " (";
		    if (hasArtist) {
			nowPlaying += artist;
			if (hasAlbum) {
			    nowPlaying += ", ";
			    nowPlaying += album;
			}
			if (hasYear) {
			    nowPlaying += ", ";
			    nowPlaying += year;
			}
		    } else if (hasAlbum) {
			nowPlaying += album;
			if (hasYear) {
			    nowPlaying += ", ";
			    nowPlaying += year;
			}
		    } else if (hasYear) {
			nowPlaying += year;
		    }
		    nowPlaying += ")";
		} else {
		    nowPlaying = title;
		}

		if (item.isRemote()) {
		    if (nowPlaying.length() > 0) {
			nowPlaying += " ";
		    }
		    nowPlaying += item.uri;
		}
	    } else {
		// Without a title the URI alone is used, or nothing when it is empty too.
		String appLabel = "";
		if (item.uri != null && item.uri.length() > 0) {
		    appLabel = item.uri;
		}
		nowPlaying = appLabel;
	    }
	}
	// Every path ends wrapped in the listening_to format.
	return getString(com.mivorio.dev278432.app416902.R.string.listening_to, nowPlaying);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(com.mivorio.dev278432.app416902.R.menu.radio_list_options_menu, menu);

	// The share item is forced onto the toolbar with its icon; otherwise it is removed from the
	// menu.
	if (this.showShareAction) {
	    MenuItem item = menu.findItem(com.mivorio.dev278432.app416902.R.id.share);
	    if (item != null) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
	    if (item != null) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(com.mivorio.dev278432.app416902.R.drawable.ic_share_black_24dp);
	    }
	} else {
	    menu.removeItem(com.mivorio.dev278432.app416902.R.id.share);
	}

	// The refresh item exists only when needRefresh is set; its reference is kept for the spinner,
	// and a spinner requested before the menu existed starts now. Otherwise the reference is
	// cleared so the spinner methods do nothing.
	if (this.needRefresh) {
	    this.refreshItem = menu.findItem(com.mivorio.dev278432.app416902.R.id.refresh);
	    if (this.startProgressWhenReady) {
		startRefreshSpinner();
	    }
	} else {
	    this.refreshItem = null;
	    menu.removeItem(com.mivorio.dev278432.app416902.R.id.refresh);
	}

	return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	boolean handled = false;

	switch (item.getItemId()) {
	    case com.mivorio.dev278432.app416902.R.id.refresh:
		// Saves the scroll row before the list is replaced by the expansion result.
		saveScrollPosition();
		expandPlaylist();
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Refresh", "Radio83207");
		handled = true;
		break;

	    case com.mivorio.dev278432.app416902.R.id.goto_current_track:
		Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
		break;

	    case com.mivorio.dev278432.app416902.R.id.share:
		// Share text priority: the service's now-playing text (unless it is the no_track
		// placeholder) plus the URI of a remote item, then the playlist's current item, then the
		// app label. Example: no track in the service and current index -1 gives listening_to with
		// the app label.
		String share = "";
		if (this.audioService != null && this.audioService.hasTrack()) {
		    String currentTrack = this.audioService.getNowPlayingText();
		    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(com.mivorio.dev278432.app416902.R.string.no_track))) {
			share = getString(com.mivorio.dev278432.app416902.R.string.listening_to, currentTrack);
		    }
		    AudioItem item2 = this.audioService.getCurrentItem();
		    if (item2 != null && item2.isRemote()) {
			if (share.length() > 0) {
			    share += " ";
			}
			share += item2.uri;
		    }
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
		    share = getNowPlayingText(this.playlist.getCurrentItem());
		}

		if (share.length() == 0) {
		    String appLabel = AppLabels.getLabel(this, appLabelKey);
		    share = getString(com.mivorio.dev278432.app416902.R.string.listening_to, appLabel);
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, share);
		startActivity(sendIntent);
		handled = true;
		break;

	    // Shuffle items leave handled false, so the superclass also sees the selection after the
	    // mode changes.
	    case com.mivorio.dev278432.app416902.R.id.shuffle_mode_on:
		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		break;

	    case com.mivorio.dev278432.app416902.R.id.shuffle_mode_off:
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		break;

	    // Repeat items apply only once a playlist exists; otherwise they fall to the superclass.
	    case com.mivorio.dev278432.app416902.R.id.repeat_mode_off:
		if (this.playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.OFF, null);
		    handled = true;
		}
		break;

	    case com.mivorio.dev278432.app416902.R.id.repeat_mode_single:
		if (this.playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    handled = true;
		}
		break;

	    case com.mivorio.dev278432.app416902.R.id.repeat_mode_all:
		if (this.playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    handled = true;
		}
		break;

	    // Stopping goes through the service's own stop action intent, not a direct call.
	    case com.mivorio.dev278432.app416902.R.id.stop:
		if (this.audioService != null) {
		    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		    startService(stopIntent);
		}
		handled = true;
		break;
	}

	if (!handled) {
	    return super.onOptionsItemSelected(item);
	}
	return true;
    }

    private void expandPlaylist()
    {
	// Passes the expansion inputs as resource ids plus a skeleton playlist, with no tracks added
	// here, stored through the manager's static setter. The manager saves after expanding because
	// SAVE_AFTER_EXPANDING is true, and PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING,
	// stops the spinner.
	Intent expandIntent = new Intent("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.mivorio.dev278432.app416902.Radio83207_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.path = "Radio83207/radio_playlist_31";
	expander.source = Playlist.PlaylistSource.AUTOMATIC;
	expander.shuffleMode = getShuffleMode();
	expander.repeatMode = Playlist.RepeatMode.OFF;
	expander.ownerClassName = this.getClass().getName();
	Playlist expansionPlaylist = expander.build();
	Radio83207_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
	expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev278432.app416902.R.array.Radio83207_track_files);
	expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev278432.app416902.R.array.Radio83207_track_titles);
	expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev278432.app416902.R.array.Radio83207_track_descriptions);
	expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev278432.app416902.R.array.Radio83207_track_types);
	expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83207_playlist.json");
	expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(expandIntent);
	startRefreshSpinner();
    }

    private void startRefreshSpinner()
    {
	boolean stillPending;

	// Without a menu item yet, the request is recorded in startProgressWhenReady, which is also
	// saved in the bundle, and onCreateOptionsMenu carries it out.
	if (this.refreshItem != null) {
	    android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
	    // Progress spinner is now showing
	    stillPending = false;
	} else {
	    stillPending = true;
	}
	this.startProgressWhenReady = stillPending;
    }

    private void stopRefreshSpinner()
    {
	// Collapsing also drops any spinner request still pending.
	if (this.refreshItem != null) {
	    android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
	}
	this.startProgressWhenReady = false;
    }

    private void savePlaylistToFile()
    {
	// The intent carries only the file name; the list itself travels through setCurrentPlaylist,
	// so that call must come before startService.
	Intent savePlaylistIntent = new Intent(
	    "com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.action.SAVE",
	    null,
	    this,
	    com.mivorio.dev278432.app416902.Radio83207_PlaylistManager.class);
	savePlaylistIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83207_playlist.json");
	Radio83207_PlaylistManager.setCurrentPlaylist(this.playlist);
	startService(savePlaylistIntent);
    }

    // Hands the new playlist to the audio service, keeping its current track position
    private void syncServicePlaylist(Playlist newPlaylist)
    {
	// Needs a bound service and a non-null list. Both callers set this.playlist to newPlaylist
	// first, so the isEqualTo test compares the service's list with the new one; when they differ
	// and are not the same playlist, the service keeps its own list untouched.
	if (this.audioService != null && newPlaylist != null) {
	    Playlist servicePlaylist = this.audioService.getPlaylist();
	    if (servicePlaylist != null) {
		Playlist.ensureInitialized();
		if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
		    if (!servicePlaylist.isSameAs(newPlaylist)) {
			return;
		    }
		    // The service list's index is trusted while it still points at the playing item;
		    // otherwise the playing item is searched in the new list by item, then by URI.
		    // Example: index -1 and the playing URI at row 2 of the new list give
		    // setCurrentIndex(2). An invalid result leaves the new list's index as it was.
		    int newTrackIndex = servicePlaylist.getCurrentIndex();
		    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
			AudioItem currentTrack = this.audioService.getCurrentItem();
			if (currentTrack != null) {
			    newTrackIndex = newPlaylist.indexOf(currentTrack);
			    if (newTrackIndex == -1) {
				newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
			    }
			} else {
			    newTrackIndex = -1;
			}
		    }
		    if (newPlaylist.isValidIndex(newTrackIndex)) {
			newPlaylist.setCurrentIndex(newTrackIndex);
		    }
		}
		// The new list takes over the service's playback state before being handed over.
		newPlaylist.playbackState = this.audioService.getState();
	    }
	    // With no service playlist at all, the new list is handed over without any index or state
	    // copied.
	    this.audioService.setPlaylist(newPlaylist);
	    this.audioService.playerType = 3;
	}
    }

    @Override
    protected void onRestart()
    {
	super.onRestart();
	// Only expandable lists are refreshed on return; the manager's last status picks a fresh
	// expansion (EXPANDED) or a reload of the saved file within one day (SAVED), and any other
	// status does nothing.
	if (this.playlistExpandable) {
	    AdManager.refresh();
	    PlaylistStatus status = Radio83207_PlaylistManager.getStatus(this);
	    if (status == PlaylistStatus.EXPANDED) {
		expandPlaylist();
	    } else if (status == PlaylistStatus.SAVED) {
		startPlaylistLoad(86400000L);
	    }
	}
    }

    @Override
    public void onDelayedAdLoad()
    {
	super.onDelayedAdLoad();
	AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev278432.app416902.R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);

	// Present only while a lookup runs, so onCreate can restore the lookup target.
	if (this.trackInfoItem != null) {
	    outState.putParcelable(SAVED_STATE_TRACK_INFO_TASK, this.trackInfoItem);
	}

	outState.putString(SAVED_STATE_LAST_BAD_HTML, this.lastBadHtml);

	outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
	// The scroll offset is read from the live dialog only while it is showing; otherwise no value
	// is stored and onCreate reads 0.
	if (this.showingTrackInfo && this.trackInfoView != null) {
	    View scrollView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.scrollview);
	    if (scrollView != null) {
		this.trackInfoScrollY = scrollView.getScrollY();
		outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
	    }
	}
	outState.putString(SAVED_STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
	outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
	outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
	outState.putString(SAVED_STATE_TRACK_INFO_YEAR, this.trackInfoYear);
	outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
	outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

	// Spinner request, refresh visibility and list source are restored in onCreate, so the menu
	// and load path match after rotation.
	outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
	outState.putBoolean(SAVED_STATE_NEED_REFRESH, this.needRefresh);
	outState.putBoolean(Radio83207.SAVED_STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
	outState.putString(SAVED_STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
	Dialog dialog;
	switch (id) {
	    case DIALOG_ID_GETTING_TRACK_INFO:
		// Indeterminate progress dialog; cancelling it abandons the lookup and removes the dialog
		// so it is not restored with the activity.
		ProgressDialog gettingDialog = new ProgressDialog(this);
		int message = com.mivorio.dev278432.app416902.R.string.getting_track_info;
		gettingDialog.setMessage(getString(message));
		gettingDialog.setIndeterminate(true);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
		    @Override
		    public void onCancel(DialogInterface dialog)
		    {
			if (Radio83207.this.trackInfoTask != null) {
			    Radio83207.this.trackInfoTask.cancel(true);
			    Radio83207.this.trackInfoTask = null;
			    Radio83207.this.trackInfoItem = null;
			    // removeDialog drops the managed instance instead of only hiding it.
			    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
			}
		    }
		};
		gettingDialog.setOnCancelListener(cancelListener);
		dialog = gettingDialog;
		break;

	    case DIALOG_ID_TRACK_INFO:
		LayoutInflater inflater = LayoutInflater.from(this);
		// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll offset.
		View trackInfoView = inflater.inflate(com.mivorio.dev278432.app416902.R.layout.audio_track_info, null);
		this.trackInfoView = trackInfoView;

		android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		int trackInfoTitleId = com.mivorio.dev278432.app416902.R.string.track_info_dialog_title;
		trackInfoBuilder.setTitle(trackInfoTitleId).setView(trackInfoView);

		// OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving the
		// scroll offset and onCreate no longer treats the dialog as open.
		DialogInterface.OnClickListener trackInfoDoneListener = new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
			Radio83207.this.showingTrackInfo = false;
		    }
		};
		trackInfoBuilder.setPositiveButton(android.R.string.ok, trackInfoDoneListener);

		DialogInterface.OnCancelListener cancelTrackInfoListener = new DialogInterface.OnCancelListener()
		{
		    @Override
		    public void onCancel(DialogInterface dialog)
		    {
			Radio83207.this.showingTrackInfo = false;
		    }
		};
		trackInfoBuilder.setOnCancelListener(cancelTrackInfoListener);

		dialog = trackInfoBuilder.create();
		break;

	    default:
		dialog = null;
		break;
	}
	// Ids not handled here go to the superclass.
	if (dialog == null) {
	    // Must be an Android standard dialog
	    dialog = super.onCreateDialog(id);
	}
	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
	super.onPrepareDialog(id, dialog);
	switch (id) {
	    // Preparing the progress dialog starts the lookup for trackInfoItem: live streams use
	    // StreamInfoTask, assets use AssetInfoTask on a file descriptor, and everything else uses
	    // RemoteInfoTask on the URI; each result reaches a showTrackInfo overload.
	    case DIALOG_ID_GETTING_TRACK_INFO:
		final AudioItem audioItem = this.trackInfoItem;
		if (audioItem != null) {
		    if (audioItem.type.isLiveStream()) {
			// A stream whose last lookup failed skips the network and shows empty metadata
			// immediately.
			if (isNotLastBad(audioItem.uri)) {
			    this.trackInfoItem = audioItem;
			    StreamInfoTask.DownloadListener2 streamInfoHandler = new StreamInfoTask.DownloadListener2()
			    {
				@Override
				public void onMetadata(StreamMetadata metadata)
				{
				    // Both null and the shared empty instance, compared by reference, mark the URI
				    // as bad before the dialog is shown.
				    if (metadata == null || metadata == StreamMetadata.empty()) {
					lastBadHtml = audioItem.uri;
				    }
				    showTrackInfo(audioItem, metadata);
				}
			    };
			    StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
			    this.trackInfoTask = streamInfoTask;
			    streamInfoTask.execute(audioItem.uri);
			    return;
			}
			showTrackInfo(audioItem, StreamMetadata.empty());
			return;
		    }

		    this.trackInfoItem = audioItem;
		    TrackInfoListener mediaInfoHandler = new TrackInfoListener()
		    {
			@Override
			public void onTrackInfo(final TrackInfo trackInfo)
			{
			    showTrackInfo(audioItem, trackInfo);
			}
		    };

		    if (audioItem.isAsset()) {
			AssetInfoTask assetInfoTask = new AssetInfoTask(mediaInfoHandler);
			this.trackInfoTask = assetInfoTask;
			try {
			    String item = audioItem.uri;
			    // When a playlist is loaded, a non-empty folder is prefixed, so "a.mp3" in
			    // folder "music" opens the asset "music/a.mp3".
			    String dir = this.playlist != null ? this.playlist.folder : null;
			    if (dir == null || "".equals(dir)) {
				// No folder prepended to the URI
			    } else {
				item = dir + "/" + item;
			    }
			    AssetFileDescriptor assetFD = getAssets().openFd(item);
			    assetInfoTask.execute(assetFD);
			} catch (IOException e) {
			    e.printStackTrace();
			    this.trackInfoTask = null;
			    this.trackInfoItem = null;
			    if (handler != null) {
				handler.post(new Runnable()
				{
				    @Override
				    public void run()
				    {
					showTrackInfo(audioItem, (TrackInfo) null);
				    }
				});
			    }
			}
		    } else {
			RemoteInfoTask remoteInfoTask = new RemoteInfoTask(mediaInfoHandler);
			this.trackInfoTask = remoteInfoTask;
			remoteInfoTask.execute(audioItem.uri);
		    }
		} else {
		    // No item to look up: removal is posted because showDialog shows the dialog right
		    // after onPrepareDialog returns, so removing it directly would be undone by that show.
		    if (handler != null) {
			handler.post(new Runnable()
			{
			    @Override
			    public void run()
			    {
				removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
			    }
			});
		    }
		}
		break;

	    case DIALOG_ID_TRACK_INFO:
		// Each optional section (artist, album, year, stream details, description) shows its
		// heading, divider and text only for non-empty text and otherwise hides all three with
		// GONE, so no empty headings remain. The title falls back to track_has_no_title.
		if (this.showingTrackInfo && this.trackInfoView != null) {
		    TextView titleText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.title_text);
		    if (titleText != null) {
			String title = getString(com.mivorio.dev278432.app416902.R.string.track_has_no_title);
			if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
			    title = this.trackInfoTitle;
			}
			titleText.setText(title);
		    }

		    View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.artist_heading);
		    View artistLine = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.artist_line);
		    TextView artistText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.artist_text);
		    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
			    artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
			    artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
			    artistText.setText(this.trackInfoArtist);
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

		    View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_heading);
		    View albumLine = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_line);
		    TextView albumText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_text);
		    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
			if (albumHeading != null) {
			    albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
			    albumLine.setVisibility(View.VISIBLE);
			}
			if (albumText != null) {
			    albumText.setText(this.trackInfoAlbum);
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

		    View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_heading);
		    View yearLine = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_line);
		    TextView yearText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_text);
		    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
			if (yearHeading != null) {
			    yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
			    yearLine.setVisibility(View.VISIBLE);
			}
			if (yearText != null) {
			    yearText.setText(this.trackInfoYear);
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

		    View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_heading);
		    View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_line);
		    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_text);
		    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) {
			    shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
			    shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (shoutcastText != null) {
			    shoutcastText.setText(this.trackInfoShoutcast);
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

		    View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_heading);
		    View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_line);
		    TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_text);
		    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) {
			    descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
			    descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
			    descriptionText.setText(this.trackInfoDescription);
			    descriptionText.setVisibility(View.VISIBLE);

			    // Scrolling is posted so it runs after the new text is laid out; it restores the
			    // saved offset, which is 0 for a freshly opened dialog.
			    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.scrollview);
			    if (scrollView != null) {
				scrollView.post(new Runnable()
				{
				    @Override
				    public void run()
				    {
					scrollView.scrollTo(0, Radio83207.this.trackInfoScrollY);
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
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        trackInfoItem = null;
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

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
	// Clears the running lookup at once, even when called from the task's callback; all view work
	// is posted to the handler created with this activity.
	this.trackInfoTask = null;
	this.trackInfoItem = null;
	if (handler != null) {
	    handler.post(new Runnable()
	    {
		@Override
		public void run()
		{
		    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
		    if (metadata != null && metadata != StreamMetadata.empty()) {
			final String newLine = System.getProperty("line.separator");
			StringBuilder sb = new StringBuilder();

			// lengthWithoutTitle is 0 because the builder is empty, so a non-empty song title is
			// appended after two line separators. Example: item title "Station" and song "Blue"
			// gives "Station", two separators, then "Blue".
			int lengthWithoutTitle = sb.length();
			String title = audioItem.title;
			if (metadata.getSongTitle().length() > 0) {
			    sb.append(newLine);
			    sb.append(newLine);
			    sb.append(metadata.getSongTitle());
			}
			if (sb.length() > lengthWithoutTitle) {
			    trackInfoTitle = title + sb.substring(lengthWithoutTitle);
			} else {
			    trackInfoTitle = title;
			}

			sb = new StringBuilder();

			// A zero status shows the offline text; listener counts and bitrate follow, one per
			// line, in the stream-details section.
			int onlineStringId = metadata.status != 0 ? com.mivorio.dev278432.app416902.R.string.metadata_status_online : com.mivorio.dev278432.app416902.R.string.metadata_status_offline;
			sb.append(getString(onlineStringId));
			sb.append(newLine);
			sb.append(getString(com.mivorio.dev278432.app416902.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			sb.append(newLine);
			sb.append(getString(com.mivorio.dev278432.app416902.R.string.metadata_peak_listeners, metadata.peakListeners));
			sb.append(newLine);
			sb.append(getString(com.mivorio.dev278432.app416902.R.string.metadata_max_listeners, metadata.maxListeners));
			sb.append(newLine);
			sb.append(getString(com.mivorio.dev278432.app416902.R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = sb.toString();
		    } else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		    }

		    // Streams carry no artist, album or year here, so those sections are hidden; the
		    // description comes from the playlist item.
		    trackInfoArtist = "";
		    trackInfoAlbum = "";
		    trackInfoYear = "";
		    trackInfoDescription = audioItem.description;
		    // Starts the new dialog at the top.
		    trackInfoScrollY = 0;

		    showingTrackInfo = true;
		    showDialog(DIALOG_ID_TRACK_INFO);
		    isNotLastBad(audioItem.uri);
		}
	    });
	}
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
	this.trackInfoTask = null;
	this.trackInfoItem = null;
	if (handler != null) {
	    handler.post(new Runnable()
	    {
		@Override
		public void run()
		{
		    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
		    trackInfoTitle = audioItem.title;
		    // A null TrackInfo, as after a failed asset open, leaves the three tag sections empty
		    // and hidden; the stream-details section is hidden for files.
		    if (trackInfo != null) {
			trackInfoAlbum = trackInfo.album;
			trackInfoArtist = trackInfo.artist;
			trackInfoYear = trackInfo.year;
		    } else {
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
		    }
		    trackInfoShoutcast = "";
		    trackInfoDescription = audioItem.description;
		    trackInfoScrollY = 0;

		    showingTrackInfo = true;
		    showDialog(DIALOG_ID_TRACK_INFO);
		}
	    });
	}
    }

    private void updatePlaylistView()
    {
	// No list view yet, so there is nothing to update.
	if (this.recyclerView == null) {
	    return;
	}

	int latoutId = com.mivorio.dev278432.app416902.R.layout.audio_list_row_radio83207;
	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	// The adapter is created once with this activity as click and context-menu listener; later
	// calls only swap its playlist.
	if (adapter == null) {
	    // Create the adapter
	    adapter = new PlaylistAdapter2(this, this, this, this.playlist, latoutId);
	    this.recyclerView.setAdapter(adapter);
	} else {
	    PlaylistAdapter2 aa = (PlaylistAdapter2) adapter;
	    if (aa != null) {
		aa.setPlaylist(this.playlist);
	    }
	}
	restoreScrollPosition();

	// Auto-play needs both a playlist and a bound service; if the service is missing nothing is
	// cleared, and onServiceConnected makes the same attempt.
	if (this.playlist != null) {
	    if (this.audioService != null) {
		// A track from the launching intent takes priority over plain auto-play.
		if (this.autoPlayTrack >= 0) {
		    // Play track from notification

		    // Avoid starting the service if not needed
		    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
		    // Starts only when the service is stopped, or paused on some other playlist; a paused
		    // track of this playlist is left for the user to resume.
		    if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylist)) {
			playTrack(this.autoPlayTrack);
		    }
		    this.autoPlayTrack = -1;
		} else {
		    if (!this.autoPlayPending) {
			return;
		    }
		    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
		    if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylist)) {
			// Avoid starting the service if not needed
			playTrack(0);
		    }
		}
		this.autoPlayPending = false;
	    }
	}
    }

    @Override
    public void onItemClick(int toTrackIndex)
    {
	// Negative positions such as NO_POSITION are ignored.
	if (toTrackIndex < 0) {
	    return;
	}
	playTrack(toTrackIndex);

	getEventName();
	getActivityTitleForAnalytics();
	Analytics.logEvent("Radio", "Play", "Radio83207");
    }

    private void playTrack(int toTrackIndex)
    {
	// The local index moves first, even when the adapter then yields no item and the method
	// returns.
	if (this.playlist != null) {
	    this.playlist.setCurrentIndex(toTrackIndex);
	}

	PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
	AudioItem toItem = null;
	if (adapter != null) {
	    toItem = adapter.getItem(toTrackIndex);
	}
	if (toItem == null) {
	    return;
	}

	// The service gets this playlist, player type 3 and auto-play off before the PLAY intent
	// carrying the index is started.
	if (this.audioService != null) {
	    this.audioService.setPlaylist(this.playlist);
	    this.audioService.playerType = 3;
	    this.audioService.setAutoPlay(false);
	    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", toTrackIndex);
	    startService(playIntent);
	    // Dropping the title view makes refreshPlaybackUi re-read the now-playing text.
	    this.trackTitleView = null;

	    // Wire up the gui
	    if (!this.serviceBound) {
		this.bindPending = true;
		bindService(playIntent, this.serviceConnection, BIND_AUTO_CREATE);
	    } else {
		refreshPlaybackUi();
	    }
	}
    }

    @Override
    public void onClick(View view)
    {
	if (view == null) {
	    return;
	}
	int id = view.getId();
	if (id == com.mivorio.dev278432.app416902.R.id.play) {
	    // Plays the playlist's current index, or row 0 without a playlist; while the service is
	    // unbound the tap does nothing.
	    if (this.audioService != null) {
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerType = 3;
		Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		int trackIndex = 0;
		if (this.playlist != null) {
		    trackIndex = this.playlist.getCurrentIndex();
		}
		playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
		startService(playIntent);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83207");
		return;
	    }
	} else if (id == com.mivorio.dev278432.app416902.R.id.pause) {
	    if (this.audioService != null) {
		Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		startService(pauseIntent);
	    }
	    return;
	} else if (id == com.mivorio.dev278432.app416902.R.id.stop) {
	    if (this.audioService != null) {
		Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		startService(stopIntent);
	    }
	    return;
	} else if (id == com.mivorio.dev278432.app416902.R.id.prev) {
	    // When the service plays this list the service steps tracks; otherwise only the local
	    // index moves and the rows are redrawn, without starting playback.
	    if (isPlayingThisPlaylist()) {
		Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
		startService(prevIntent);
	    } else {
		if (this.playlist != null) {
		    this.playlist.previous();

		    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    }
	} else if (id == com.mivorio.dev278432.app416902.R.id.next) {
	    if (isPlayingThisPlaylist()) {
		Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
		startService(nextIntent);
	    } else {
		if (this.playlist != null) {
		    this.playlist.next(Playlist.AdvanceReason.MANUAL);

		    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    }
	} else if (id == com.mivorio.dev278432.app416902.R.id.indicator_shuffle) {
	    // The indicator toggles between the two shuffle modes and shows a toast each time.
	    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev278432.app416902.R.string.audio_shuffle_is_on));
	    } else {
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev278432.app416902.R.string.audio_shuffle_is_off));
	    }
	} else if (id == com.mivorio.dev278432.app416902.R.id.indicator_repeat) {
	    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
	    // counts as OFF.
	    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	    switch (repeatMode) {
		case OFF:
		    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev278432.app416902.R.string.repeating_current_song));
		    break;
		case ONE_TRACK:
		    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev278432.app416902.R.string.repeating_all_songs));
		    break;
		case ALL_TRACKS:
		    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev278432.app416902.R.string.repeat_is_off));
		    break;
		default:
		    break;
	    }
	}
    }

    private void setAsSound(int itemIndex, int what)
    {
	// Checks run in order: storage mounted, playlist present, row valid, not a live stream, and
	// for ringtones a phone radio; each failure shows a toast and stops.
	if (!isStorageMounted()) {
	    Toast.makeText(this,
		getString(com.mivorio.dev278432.app416902.R.string.unable_to_set_no_external_storage, getSoundTypeName(what)),
		Toast.LENGTH_LONG).show();
	    return;
	}

	if (this.playlist == null) {
	    Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    return;
	}

	AudioItem item = null;
	if (this.playlist.isValidIndex(itemIndex)) {
	    item = this.playlist.getItem(itemIndex);
	}

	if (item == null) {
	    Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    return;
	}

	if (item.type.isLiveStream()) {
	    Toast.makeText(this,
		getString(com.mivorio.dev278432.app416902.R.string.unable_to_set_live_stream, getSoundTypeName(what)),
		Toast.LENGTH_LONG).show();
	    return;
	}

	if (!hasTelephony() && what == RingtoneManager.TYPE_RINGTONE) {
	    Toast.makeText(this,
		com.mivorio.dev278432.app416902.R.string.unable_to_set_ringtone_on_wifi,
		Toast.LENGTH_LONG).show();
	    return;
	}

	// SetRingtoneService receives the item, the playlist folder and the type; its outcome is
	// broadcast to SetRingtoneReceiver.
	Intent ringIntent = new Intent(this, SetRingtoneService.class);
	ringIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
	ringIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
	ringIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", what);
	startService(ringIntent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
	// The row position is stored as each entry's item id and the action as its group id, so
	// onContextItemSelected recovers both.
	if (this.playlist == null) {
	    return;
	}
	if (!this.playlist.isValidIndex(position)) {
	    return;
	}
	AudioItem item = this.playlist.getItem(position);
	// A null item gets a generic header and no track-info entry.
	if (item == null) {
	    menu.setHeaderTitle(com.mivorio.dev278432.app416902.R.string.audio_context_menu_title);
	} else {
	    menu.setHeaderTitle(item.title);
	    menu.add(ContextMenuId.TRACK_INFO, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_track_info);
	}

	if (this.allowRingtone && hasTelephony()) {
	    menu.add(ContextMenuId.SET_AS_RINGTONE, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_ringtone);
	}

	if (this.allowNotification) {
	    menu.add(ContextMenuId.SET_AS_NOTIFICATION, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_notification_sound);
	}

	if (this.allowAlarm) {
	    menu.add(ContextMenuId.SET_AS_ALARM, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_alarm_sound);
	}

	if (this.allowShare) {
	    menu.add(ContextMenuId.SHARE, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_share);
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	int id = item.getItemId();
	// An item id of NO_POSITION carries no row and goes to the superclass.
	if (id == RecyclerView.NO_POSITION) {
	    return super.onContextItemSelected(item);
	}
	switch (item.getGroupId()) {
	    case ContextMenuId.TRACK_INFO:
		if (this.playlist == null) {
		    break;
		}
		// Stores the item and shows the progress dialog; preparing that dialog starts the lookup.
		AudioItem trackItem = this.playlist.getItem(id);
		if (trackItem != null) {
		    this.trackInfoItem = trackItem;
		    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
		}
		break;

	    case ContextMenuId.SET_AS_RINGTONE:
		// Write-settings is checked first and requestSetAsSound then handles the storage
		// permission. Example: on API 23 or later without the grant, requestWriteSettings(1, row)
		// parks the request until onActivityResult.
		if (this.allowRingtone) {
		    boolean canRingtone = canWriteSettings();
		    if (canRingtone) {
			requestSetAsSound(REQUEST_SET_RINGTONE, id);
		    } else {
			requestWriteSettings(REQUEST_SET_RINGTONE, id);
		    }
		}
		break;

	    case ContextMenuId.SET_AS_NOTIFICATION:
		if (this.allowNotification) {
		    boolean canNotification = canWriteSettings();
		    if (canNotification) {
			requestSetAsSound(REQUEST_SET_NOTIFICATION_SOUND, id);
		    } else {
			requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, id);
		    }
		}
		break;

	    case ContextMenuId.SET_AS_ALARM:
		if (this.allowAlarm) {
		    boolean canAlarm = canWriteSettings();
		    if (canAlarm) {
			requestSetAsSound(REQUEST_SET_ALARM_SOUND, id);
		    } else {
			requestWriteSettings(REQUEST_SET_ALARM_SOUND, id);
		    }
		}
		break;

	    case ContextMenuId.SHARE:
		if (this.allowShare) {
		    // Share text comes from getNowPlayingText for this row, falling back to the app label;
		    // a missing playlist or item only shows a toast.
		    Intent sendIntent = null;
		    if (this.playlist != null) {
			AudioItem trackItem2 = this.playlist.getItem(id);
			if (trackItem2 != null) {
			    String share = getNowPlayingText(trackItem2);
			    if (share.length() == 0) {
				String appLabel = AppLabels.getLabel(this, appLabelKey);
				share = getString(com.mivorio.dev278432.app416902.R.string.listening_to, appLabel);
			    }
			    sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    sendIntent.putExtra(Intent.EXTRA_TEXT, share);
			} else {
			    Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		    } else {
			Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }

		    if (sendIntent != null) {
			startActivity(sendIntent);
		    }
		}
		break;

	    case ContextMenuId.PREPARE_FILE_AND_PLAY:
		if (this.playlist == null) {
		    break;
		}
		AudioItem playItem = this.playlist.getItem(id);
		if (playItem == null) {
		    break;
		}
		// Only if cacheable
		if (!playItem.isDownloadable()) {
		    break;
		}
		// Only if not streaming
		if (playItem.type.isLiveStream()) {
		    break;
		}
		// Each PendingIntent gets a fresh request code from RequestCodes.next, because
		// PendingIntents with equal intents and the same code are treated as one and would reuse
		// the first one's extras.
		int requestCode = RequestCodes.next();
		String trackTitle = playItem.title;
		// The play intent names the row, player type 3, the playlist id and the manager prefix,
		// and also carries a second PendingIntent that reloads the saved playlist file.
		Intent playCompleteIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
		playCompleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", id);
		playCompleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
		if (this.playlist != null) {
		    playCompleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", this.playlist.id);
		}
		playCompleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83207_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
		    playCompleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
		}

		Intent loadPlaylistIntent = Radio83207_PlaylistManager.createLoadIntent(this, "Radio83207_playlist.json");
		playCompleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

		PendingIntent notificationIntent = PendingIntent.getService(this, requestCode, playCompleteIntent, 0);
		if (notificationIntent == null) {
		    Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    break;
		}

		// A bound cache service downloads directly and is given the play intent; otherwise the
		// request goes out as a DOWNLOAD intent with the same autoplay intent.
		if (this.cacheService != null) {
		    this.cacheService.download(playItem.uri, false, true, notificationIntent);
		} else {
		    Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", playItem.uri);
		    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
		    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", notificationIntent);
		    startService(downloadIntent);
		}
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83207");
		break;

	    case ContextMenuId.PREPARE_FILE_FOR_PLAYING:
		if (this.playlist != null) {
		    AudioItem trackItem2 = this.playlist.getItem(id);
		    // Download only, without auto-play; live streams and non-downloadable items are
		    // skipped.
		    if (trackItem2 != null && trackItem2.isDownloadable() && !trackItem2.type.isLiveStream()) {
			if (this.cacheService == null) {
			    Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem2.uri);
			    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
			    startService(downloadIntent);
			} else {
			    this.cacheService.requestDownload(trackItem2.uri);
			}
		    }
		}
		break;

	    case ContextMenuId.CANCEL_DOWNLOAD:
		// Needs the bound cache service; there is no intent fallback for cancelling.
		if (this.playlist != null && this.cacheService != null) {
		    AudioItem trackItem2 = this.playlist.getItem(id);
		    if (trackItem2 != null) {
			this.cacheService.cancelDownload(trackItem2.uri);
		    }
		}
		break;

	    case ContextMenuId.PLAY:
	    case ContextMenuId.RESUME_PLAY:
		playTrack(id);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83207");
		break;

	    case ContextMenuId.PAUSE:
		// Pause and stop act only when the row is the current item of the playlist the service is
		// playing; other rows do nothing.
		if (this.audioService != null && this.playlist != null) {
		    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
		    if (currentPlaylist && this.playlist.isCurrentIndex(id)) {
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			startService(pauseIntent);
		    }
		}
		break;

	    case ContextMenuId.STOP:
		if (this.audioService != null && this.playlist != null) {
		    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
		    if (currentPlaylist && this.playlist.isCurrentIndex(id)) {
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			startService(stopIntent);
		    }
		}
		break;

	    case ContextMenuId.RESUME_PLAYBACK_HERE:
		if (this.audioService != null && this.playlist != null) {
		    // Resets the stored progress for the row to offset 0; for the row the service is
		    // currently on, the service position is reset too. Rows are redrawn when anything
		    // changed.
		    int offset = 0;
		    boolean progressWasSet = false;
		    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
		    if (currentPlaylist && this.playlist.isCurrentIndex(id)) {
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			this.audioService.resetPosition();
			if (this.cacheService != null) {
			    this.cacheService.setProgress(this.playlist.getUri(id), offset);
			}
			progressWasSet = true;
		    } else if (this.cacheService != null) {
			this.cacheService.setProgress(this.playlist.getUri(id), offset);
			progressWasSet = true;
		    }
		    if (progressWasSet) {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			}
		    }
		}
		break;

	    case ContextMenuId.DELETE_AUDIO_FILE:
		if (this.playlist != null) {
		    AudioItem trackItem2 = this.playlist.getItem(id);
		    if (trackItem2 != null) {
			// Without a bound cache service the delete goes out as a DELETE intent.
			if (this.cacheService == null) {
			    Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem2.uri);
			    startService(deleteIntent);
			} else {
			    this.cacheService.deleteDownload(trackItem2.uri);
			}
		    }
		}
		break;

	    default:
		return super.onContextItemSelected(item);
	}
	return true;
    }

    // Updates the gui as a result of playlist changes
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
	/**
	 * Activity whose playlist, services and list this task reads; it is dereferenced on every run,
	 * so it must be set before execute.
	 */
	Radio83207 radio;

	@Override
	protected Boolean doInBackground(Void... voids)
	{
	    Boolean hasChanges = false;
	    // Needs both a playlist and a bound cache service; otherwise it reports no changes.
	    if (this.radio.playlist != null && this.radio.cacheService != null) {
		boolean isWifi = NetworkState.isAvailable();
		boolean isOnline = NetworkState.isConnected();
		if (this.radio.audioService != null) {
		    boolean currentPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
		    // Only when the service plays this list is currentItem taken from the service;
		    // otherwise it stays AudioItem.empty().
		    AudioItem currentItem = AudioItem.empty();
		    if (currentPlaylist) {
			currentItem = this.radio.audioService.getCurrentItem();
		    }

		    int count = this.radio.playlist.size();
		    // Stops early once cancelled; onStop cancels the task.
		    for (int i = 0; i < count && !isCancelled(); i++) {
			AudioItem item = this.radio.playlist.getItem(i);
			if (item == null) {
			    continue;
			}
			String uri = item.uri;
			boolean thisItem = item.isSameAs(currentItem);
			if (this.radio.cacheService.isInCache(uri)) {
			    CacheItem cacheItem = this.radio.cacheService.getCacheItem(uri);
			    // A complete entry stays complete only when the network is available and its file
			    // exists, otherwise it is marked incomplete; a DOWNLOADED entry with its file
			    // present becomes complete, else it returns to NONE.
			    if (cacheItem.complete) {
				boolean keepPersistentFile = isWifi && this.radio.isCachedFileAvailable(cacheItem.fileName);
				if (!keepPersistentFile) {
				    this.radio.cacheService.setComplete(uri, false);
				    hasChanges = true;
				}
			    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				boolean keepPlayOnWifi = isWifi && this.radio.isCachedFileAvailable(cacheItem.fileName);
				if (keepPlayOnWifi) {
				    // Keep
				    this.radio.cacheService.setComplete(uri, true);
				} else {
				    this.radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
				}
				hasChanges = true;
			    }

			    CacheItem.CacheState state = cacheItem.state;
			    // Queued downloads are requested again when online, except live streams and
			    // non-downloadable items; rows still marked PLAYING or STREAMING that are not the
			    // service's current item become STOPPED.
			    if (isOnline && state == CacheItem.CacheState.QUEUED) {
				if (item.isDownloadable() && !item.type.isLiveStream()) {
				    this.radio.cacheService.requestDownload(item.uri);
				}
			    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !thisItem)) {
				this.radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
				hasChanges = true;
			    }
			}
			// The service's current row then takes STREAMING, PLAYING or PAUSED from the service
			// state, overriding any status set above.
			if (currentPlaylist && thisItem) {
			    if (this.radio.audioService.isPlaying()) {
				if (this.radio.audioService.isStreaming()) {
				    this.radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
				    hasChanges = true;
				} else {
				    this.radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
				    hasChanges = true;
				}
			    } else if (this.radio.audioService.isPaused()) {
				this.radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
				hasChanges = true;
			    }
			}
		    }
		} else {
		    // No service yet, finish delete
		    // and avoid re-download
		    int count = this.radio.playlist.size();
		    // Without the audio service only the completeness checks run; play states are left
		    // alone.
		    for (int i = 0; i < count && !isCancelled(); i++) {
			AudioItem item = this.radio.playlist.getItem(i);
			if (item == null) {
			    continue;
			}
			String uri = item.uri;
			if (this.radio.cacheService.isInCache(uri)) {
			    CacheItem cacheItem = this.radio.cacheService.getCacheItem(uri);
			    if (cacheItem.complete) {
				boolean keepPersistentFile = isWifi && this.radio.isCachedFileAvailable(cacheItem.fileName);
				if (!keepPersistentFile) {
				    this.radio.cacheService.setComplete(uri, false);
				    hasChanges = true;
				}
			    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				boolean keepPlayOnWifi = isWifi && this.radio.isCachedFileAvailable(cacheItem.fileName);
				if (keepPlayOnWifi) {
				    // Keep
				    this.radio.cacheService.setComplete(uri, true);
				    hasChanges = true;
				} else {
				    this.radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
				    hasChanges = true;
				}
			    }
			}
		    }
		}
	    } else if (this.radio.playlist != null) {
		AudioCacheService service = this.radio.cacheService;
	    }
	    return hasChanges;
	}

	@Override
	protected void onCancelled()
	{
	}

	@Override
	protected void onPostExecute(Boolean hasChanges)
	{
	    // Redraws only when something changed and the task was not cancelled.
	    if (!isCancelled() && hasChanges && this.radio.recyclerView != null) {
		RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String action = intent.getAction();
	    // Broadcasts are ignored unless the service plays this playlist, so playback of another
	    // list leaves these controls alone.
	    if (!isPlayingThisPlaylist()) {
		return;
	    }

	    if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
		String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
		intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
		// valueOf throws if the state extra is missing or not a PlaybackState name.
		switch (AudioService.PlaybackState.valueOf(state)) {
		    // Preparing shows the pause button, starts the blinking clock and resets progress to
		    // 0:00.
		    case Preparing:
			if (audioService != null) {
			    setTrackTitle(audioService.getNowPlayingText());
			}
			updatePlayButtons(true);
			startBlinking();

			if (seekBar != null) {
			    seekBar.setProgress(0);
			}
			setCurrentTimeText("0:00");
			break;

		    // Stopped resets progress and buttons and clears the title unless it already shows
		    // no_track.
		    case Stopped:
			resetProgress();

			updatePlayButtons(false);
			startBlinking();
			if (statusText != null && !statusText.equals(getString(com.mivorio.dev278432.app416902.R.string.no_track))) {
			    setTrackTitle("");
			}
			break;

		    case Playing:
			refreshPlaybackUi();
			updatePlayButtons(true);
			startBlinking();
			break;

		    // Paused stops the blinking; the clock keeps whatever visibility the last tick left.
		    case Paused:
			updatePlayButtons(false);
			stopBlinking();
			break;

		    default:
			break;
		}

		// Rows are redrawn after every state change so per-row indicators follow the service.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
		// Both branches show the pushed position as time text; only the first also moves the seek
		// bar.
		if (seekBar != null) {
		    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(seekPosition);
		    setCurrentTimeText(TimeFormatter.format(seekPosition));
		} else {
		    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
		    setCurrentTimeText(TimeFormatter.format(seekPosition));
		}
	    } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
		// Empty text shows no_track; while stopped, real text is replaced by an empty title unless
		// no_track is already shown.
		if (nowPlayingText == null || nowPlayingText.length() == 0) {
		    nowPlayingText = getString(com.mivorio.dev278432.app416902.R.string.no_track);
		} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
		    final String NO_TRACK = getString(com.mivorio.dev278432.app416902.R.string.no_track);
		    if (statusText != null && !statusText.equals(NO_TRACK)) {
			nowPlayingText = "";
		    }
		}
		setTrackTitle(nowPlayingText);
	    } else if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)
		&& "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
		// An error message replaces the title; a missing message leaves it unchanged.
		String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
		if (errorMessage != null) {
		    setTrackTitle(errorMessage);
		}
	    }
	}
    }

    private static class ContextMenuId
    {
	/**
	 * Group ids for the track context menu; the item id slot holds the row position instead.
	 */
	public static final int SET_AS_RINGTONE = 1;
	public static final int SET_AS_NOTIFICATION = 2;
	public static final int SET_AS_ALARM = 3;
	public static final int SHARE = 4;
	public static final int TRACK_INFO = 6;
	public static final int PREPARE_FILE_AND_PLAY = 11;
	public static final int PREPARE_FILE_FOR_PLAYING = 12;
	public static final int CANCEL_DOWNLOAD = 13;
	public static final int PLAY = 14;
	public static final int RESUME_PLAY = 15;
	public static final int PAUSE = 16;
	public static final int STOP = 17;
	public static final int RESUME_PLAYBACK_HERE = 18;
	public static final int DELETE_AUDIO_FILE = 19;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String action = intent.getAction();
	    if ("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// True when the service is bound and either holds no playlist or holds this one; an
		// unbound service gives false.
		boolean isPlaying = !(audioService == null
		    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

		Playlist.RepeatMode repeatForNewPlaylist = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleForNewPlaylist = getShuffleMode();

		// The manager's in-memory list becomes this activity's list, with repeat off and the
		// stored shuffle mode; a null list changes nothing.
		Playlist inMemoryPlaylist = Radio83207_PlaylistManager.getCurrentPlaylist();
		if (inMemoryPlaylist != null) {
		    playlist = inMemoryPlaylist;
		    playlist.repeatMode = repeatForNewPlaylist;
		    playlist.shuffleMode = shuffleForNewPlaylist;
		    syncServicePlaylist(playlist);

		    updatePlaylistView();
		    // The freshly loaded list is written back to file right away.
		    savePlaylistToFile();

		    // When the service had no list or this one, it is handed the new list again after the
		    // sync.
		    if (isPlaying) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		    }
		    refreshPlaybackUi();

		    if (audioService != null && isPlayingThisPlaylist()
			&& audioService.getState() == AudioService.PlaybackState.Paused) {
			stopBlinking();
		    }
		}
	    } else if ("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// No saved copy could be used, so the list is built again from the resource arrays.
		expandPlaylist();
	    } else if ("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		// Same handover as after loading, without saving here because the expand request asked the
		// manager to save.
		boolean wasPlaying = !(audioService == null
		    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

		Playlist.RepeatMode repeatForNewPlaylist = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleForNewPlaylist = getShuffleMode();

		Playlist inMemoryPlaylist = Radio83207_PlaylistManager.getCurrentPlaylist();
		if (inMemoryPlaylist != null) {
		    playlist = inMemoryPlaylist;
		    playlist.repeatMode = repeatForNewPlaylist;
		    playlist.shuffleMode = shuffleForNewPlaylist;
		    syncServicePlaylist(playlist);

		    updatePlaylistView();

		    if (wasPlaying) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		    }
		}
		// Ends the refresh spinner even when the manager had no list to hand over.
		stopRefreshSpinner();
	    } else if (!"com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
		&& "com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.broadcast.ERROR".equals(action)) {
		String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
		if (statusString != null) {
		    // Only ERROR_EXPANDING ends the spinner; valueOf throws for a status name it does not
		    // know.
		    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String action = intent.getAction();
	    if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
		"com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
	    }
	}
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder)
	{
	    // The binder carries a reference to the service object, read through get().
	    ServiceBinder b = (ServiceBinder) binder;
	    AudioCacheService cacheService = (AudioCacheService) b.serviceRef.get();
	    Radio83207.this.cacheService = cacheService;
	    Radio83207.this.cacheBound = true;
	    // switchFile runs before mergeAndDelete, and the merge is given this activity's own cache
	    // file name.
	    cacheService.switchFile("audio_cache.dat");
	    cacheService.mergeAndDelete("Radio83207_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
	    // Only the bound flag and adapter field are reset; cacheService keeps its last value.
	    Radio83207.this.cacheBound = false;
	    Radio83207.this.playlistAdapter = null;
	}
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder)
	{
	    ServiceBinder b = (ServiceBinder) binder;
	    // The service reference becomes usable here; the UI is refreshed, and a paused track of
	    // this playlist stops the clock from blinking.
	    audioService = (AudioService) b.serviceRef.get();
	    serviceBound = true;
	    refreshPlaybackUi();
	    if (audioService != null && isPlayingThisPlaylist()) {
		if (audioService.getState() == AudioService.PlaybackState.Paused) {
		    stopBlinking();
		}
	    }

	    if (playlist != null && audioService != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		// An empty or missing service playlist is replaced by ours; if the service already holds
		// the same playlist, its instance is adopted so indexes and state are shared, and the
		// adapter switches to it.
		if (servicePlaylist == null || servicePlaylist.size() == 0) {
		    // Give the service a playlist
		    audioService.setPlaylist(playlist);
		    audioService.playerType = 3;
		    audioService.setAutoPlay(false);
		} else if (playlist.isSameAs(servicePlaylist)) {
		    // Restore the playlist
		    playlist = servicePlaylist;
		    audioService.playerType = 3;
		    audioService.setAutoPlay(false);
		    PlaylistAdapter2 aa = (PlaylistAdapter2) recyclerView.getAdapter();
		    if (aa != null) {
			aa.setPlaylist(servicePlaylist);
		    }
		}

		// Same start rule as updatePlaylistView: stopped, or paused on a different playlist. A
		// track from the launching intent wins over plain auto-play, and either attempt is made
		// only once.
		boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
		if (autoPlayTrack >= 0) {
		    if (canStart) {
			playTrack(autoPlayTrack);
		    }
		    autoPlayTrack = -1;
		    autoPlayPending = false;
		} else if (autoPlayPending) {
		    if (canStart) {
			playTrack(0);
		    }
		    autoPlayPending = false;
		}
	    }
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
	    // Only the flag is reset; audioService keeps its last reference and bindPending is
	    // unchanged.
	    serviceBound = false;
	}
    };
}
