/*
 * Shows a list of radio stations in a RecyclerView and controls playback through a bound
 * AudioService: commands go out as service intents, and state, position, now-playing text and
 * errors come back as local broadcasts. The list is either built at once from string-array
 * resources or, when those arrays are expandable, requested from the Radio83228_PlaylistManager
 * service, which loads a saved JSON file or expands the arrays and returns the result through its
 * static current-playlist slot plus a broadcast. onStart binds the audio and cache services and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so the service fields
 * and receivers are live only between those two calls. Row context menus route to ringtone setting
 * (behind write-settings and storage permission checks), sharing, cache downloads and a track-info
 * flow that runs an async task behind progress dialog 3 and then shows the result in dialog 2,
 * with the dialog strings kept across recreation.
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
 * Serves as the click listener for the inline play, pause and stop buttons and as both the
 * row-click and row-context-menu listener for PlaylistAdapter2, so every user action on the list
 * ends up in a method of this class.
 */
public class Radio83228 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it through AppLabels.getLabelId; the resolved id supplies
     * the label used as fallback share text when no track text can be built.
     */
    int themeResId = -1;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Receivers stay null outside the onStart..onStop window; onStart registers one only while its
	 * field is null and onStop unregisters it and nulls the field again, so each start registers
	 * each receiver exactly once.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Ringtone request carried across permission dialogs and the system settings screen; -1 means
     * nothing pending. Types 1, 2 and 3 map to ringtone, notification and alarm, and the type is
     * also reused as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Toast statusToast = null;
	private int toolbarColor;
	/**
	 * Fallback tint for the playback controls, replaced in applyToolbarTheme by the toolbar
	 * theme's primary color when that theme resolves.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	private Playlist playlist;
	private CacheListener serviceRequest;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindPending turns true as soon as
	 * bindService is called; onStart checks both so a second start before the connection arrives
	 * does not bind twice. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Last text passed to setTrackTitle, even when no title view exists; saved in the instance
	 * state and compared against the no_track string by the receivers.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Saved across recreation; true when Playlist.isExpandable reports the track arrays need the
	 * manager service, which also turns on the refresh menu action and the save on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu item existed; onCreateOptionsMenu
	 * starts the animation when it is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only on a fresh launch that did not come from the notification; consumed by the first
	 * place that gets both a playlist and a bound service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none; reset to -1 once used so
	 * reconnects do not replay it.
	 */
	private int autoPlayIndex = -1;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Track-info dialog state; all strings are written to the instance state so dialog 2 can be
	 * refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3; non-null on save means the fetch
	 * is restarted when the dialog is restored.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's URI by isNewBadHtml; volatile because it is read from task callbacks
	 * as well as the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Flips on every blinker tick, so the current-time text alternates between visible and
	 * invisible while paused; it starts hidden on the first tick because the view is shown with
	 * the old value and the flag then inverts.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that creates the activity, so posts from task callbacks run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();

    private static boolean firstRun = true;
	/**
	 * Display rotation captured in onCreate, -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Started when playback is paused and stopped on Preparing, Stopped and Playing, where the
	 * time view is also forced visible so a stop never leaves it hidden mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Skips the tick entirely when the time view has not been looked up yet.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83228_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, then restores saved state, decides autoplay from the launch intent, and
     * finally either starts the playlist load or builds the list directly; the order matters
     * because loadPlaylist's maximum age depends on the restored dialog flags.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83228_activity_title);

		// Inflates the radio controls into the stub; with NO_ID as inflated id the inflated root
		// keeps the id from its own layout, and the button lookups below search the inflated
		// views.
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.radio_controls);
			controlsView.setInflatedId(View.NO_ID);
			// When inflation yields no view the stub is hidden so it takes no space.
			View realControlsView = controlsView.inflate();
			if (realControlsView == null)
				controlsView.setVisibility(View.GONE);
		}

		// Each control is looked up only while its field is still null, and a listener is attached
		// only to views that exist, so layouts without a given button are tolerated.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Assumed present in audio_main; the list rows never change the RecyclerView's own size,
		// hence setHasFixedSize.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; an already set id is kept.
		if (themeResId == -1)
			themeResId = AppLabels.getLabelId(this);

        // Set when a track-info fetch was pending at save time; it and showingTrackInfo make
        // loadPlaylist ask for a maximum age of 0 instead of one day.
        boolean restoredInfoDialog = false;

		if (savedInstanceState != null) {
			// Restores every field written by onSaveInstanceState, using the same keys, including
			// the spelling of "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoredInfoDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved title text at once, which also repopulates statusText.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null) {
			// The launch extra is honoured only on a fresh create; after recreation the index is
			// -1 so a rotation does not start the track again.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: launcher start gives true, a start from the notification gives false, and any
		// recreation gives false because savedInstanceState is non-null.
		autoPlayOnStart = savedInstanceState == null && !isFromNotification;

		// When the manager service is not already busy, start fresh work; otherwise wait for its
		// broadcast and keep the restored flags.
		if (!Radio83228_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83228_track_types, R.array.Radio83228_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); the manager service receives it
				// as the maximum age of the saved playlist file.
				loadPlaylist(restoredInfoDialog || showingTrackInfo ? 0L : 86400000L);
			} else {
				// Non-expandable lists are built synchronously from the four track arrays with
				// automatic creation, the stored shuffle mode, repeat off and this class as owner.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio83228/radio_playlist_76";

				playlistBuilder = playlistBuilder.addTracks(
						this,
						R.array.Radio83228_track_files,
						R.array.Radio83228_track_titles,
						R.array.Radio83228_track_descriptions,
						R.array.Radio83228_track_types);

				playlistBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();

				playlist = playlistBuilder.build();
				// audioService is still null during onCreate, so this call only sets up the
				// adapter and scroll position; autoplay happens later in onServiceConnected.
				refreshPlaylistAdapter();
			}
		} else {
			// A restored instance keeps its saved expandable and refresh flags; only a fresh
			// create recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83228_track_types, R.array.Radio83228_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Before the menu exists this only sets startProgressWhenReady, which
			// onCreateOptionsMenu then honours.
			if (Radio83228_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Requests an ad into the content ad layout; onDelayedAdLoad repeats the same call.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarTheme to take colors from the toolbar theme rather than from a given
		// color.
		applyToolbarTheme(-1);
	}

    /**
     * Builds share text from an item's metadata. Example: title "Morning", artist "Band", no
     * album, year "1999", remote → "Morning (Band, 1999) " followed by the URI; with an empty
     * title only the URI is used, and a null item gives an empty inner text. The result is always
     * passed through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Metadata goes in one pair of parentheses, joined by ", " in the fixed order
                // artist, album, year, skipping any that are null or empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended after a single space so the shared text
                // links to the stream.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0)
                    listeningTo = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only when a fetch is pending, so a missing key reads back as null and no fetch
		// restarts.
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while dialog 2 is up; otherwise the last stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

    /**
     * Sets a ringtone once WRITE_EXTERNAL_STORAGE is granted. With the permission the type 1/2/3
     * maps straight to a RingtoneManager type; without it the request is stored and the permission
     * is asked for, using the type as request code so onRequestPermissionsResult can finish the
     * job.
     */
    private void requestAndSetRingtone(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = position;

        if (ContextCompat.checkSelfPermission(Radio83228.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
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
            // Cleared after a direct success; any type outside 1..3 does nothing but still clears
            // the request.
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        } else {
            // When the system says a rationale should be shown, a dialog explains first; only the
            // positive button goes on to the permission request, and the negative button or a
            // cancel drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio83228.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code; it is read from the field
                                // at click time, not from the ringtoneType argument.
                                ActivityCompat.requestPermissions(Radio83228.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio83228.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers distinguish them by the which
     * argument; cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio83228.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending blocks a second bind while the first connection has not arrived yet.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			final Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Service notifications handled by AudioServiceReceiver; all five actions share one
			// receiver and are told apart by action string.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			// Results of SetRingtoneService, sent after setRingtone starts it.
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			// Manager broadcasts; loaded and expanded lists are picked up from
			// Radio83228_PlaylistManager.getCurrentPlaylist in the receiver.
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Called on the main thread once the bind completes. It refreshes the controls, restarts the
	 * blinker for a paused active list, reconciles the activity's list with the service's list,
	 * and then runs the pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder. Any other binder type fails here with
            // ClassCastException.
            audioService = ((ServiceBinder<AudioService>)binder).serviceRef.get();
            serviceBound = true;

			isRadioPlayer();
			updatePlaybackUi();
			// A paused service keeps the time text blinking after reconnection, as the Paused
			// broadcast would.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			// If the service already holds a non-empty list that is the same as ours, the
			// service's instance is adopted so its current index and state win; if the service has
			// no list or an empty one, ours is handed over; a different non-empty list is left in
			// the service.
			if (playlist != null && audioService != null) {
				Playlist sPlaylist = audioService.getPlaylist();
				if (sPlaylist != null && sPlaylist.size() != 0) {
					if (playlist.isSameAs(sPlaylist)) {
						playlist = sPlaylist;
						audioService.playerType = 3;
						// isCacheEnabled returns false here, so service autoplay is always
						// switched off by this call.
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
                        // The adapter must show the adopted instance, or row highlighting would
                        // follow the stale list.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(sPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// An explicit AutoPlayTrack index from the launch intent wins over the
				// fresh-launch autoplay of track 0. Both flags are reset so a later reconnect does
				// not start playback again. As in refreshPlaylistAdapter, autoplay only starts when
				// the service is stopped, or paused on another list.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (autoPlayIndex >= 0) {
					if (mayPlay)
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayOnStart = false;
				} else {
					if (autoPlayOnStart) {
						if (mayPlay)
							playTrack(0);
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Cache service binder handling; on every connect it calls switchFile with the shared
		// cache file name and then mergeAndDelete with this station's cache file name, in that
		// order.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>)binder).serviceRef.get();
            cacheServiceBound = true;

			String oldCacheFilename = "audio_cache.dat";
			cacheService.switchFile(oldCacheFilename);

			String newCacheFilename = "Radio83228_cache.dat";
			cacheService.mergeAndDelete(newCacheFilename);
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// serviceRequest is dropped with the connection.
			serviceRequest = null;
			isCacheEnabled();
		}
	};

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is busy so a running save or expansion is not overlapped by
		// another save.
		if (playlistExpandable && !Radio83228_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding only when bound; bindPending is cleared too so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		// The views are looked up again when next needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83228_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

        saveListPosition();

		// Cleared because a retained-instance request is only relevant to the configuration change
		// that immediately follows it.
		retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1)
					requestAndSetRingtone(pendingRingtoneType, pendingRingtoneIndex);
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Same ad request as onCreate, for ads whose loading was deferred.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean processed = false;
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    // Stops through a service intent built from the bound service's class and stop
                    // action; without a bound service nothing is sent, yet the item still counts
                    // as handled.
                    startService(new Intent(audioService.getStopAction(), null, Radio83228.this, audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items are handled only with a playlist present; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio83228.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // Stores the scroll position first, since expansion replaces the list and
                // refreshPlaylistAdapter restores the stored position afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83228");
                processed = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, and appends the URI for remote items; without a loaded track it
                // uses the list's current item, and failing both it names the app label.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += item1.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            listeningTo = buildListeningText(item1);
                        }
                    }
                }
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, themeResId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                processed = true;
                break;
        }
		if (!processed)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			// Keeping the item lets startRefreshAnimation expand its action view later; a deferred
			// animation request is started here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						final Intent intent = new Intent(audioService.getPlayAction(), null, Radio83228.this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null)
							trackIndex = playlist.getCurrentIndex();
						intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio83228");
					}
					break;
				case R.id.pause:
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(), null, Radio83228.this, audioService.getClass()));
					break;
				case R.id.stop:
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, Radio83228.this, audioService.getClass()));
					break;
				case R.id.prev:
					if (isPlaylistActive()) {
						final Intent intent = new Intent(audioService.getPreviousAction(), null, Radio83228.this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(Radio83228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlaylistActive()) {
						final Intent intent = new Intent(audioService.getNextAction(), null, Radio83228.this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(Radio83228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
					// toast naming the new state.
					if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the list's mode or
					// the default OFF when there is no list or its mode is null.
					Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getDefaultRepeatMode();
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
					break;
			}
		}
	}

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object, and stores the enum name under PLAYLIST_MODE, where getPlaylistShuffleMode reads it
     * back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and the local list and stores its name under REPEAT_MODE; as
     * with shuffle, a null or empty message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shared preferences file used by both mode setters and getPlaylistShuffleMode, separate from
     * the activity's own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone is only set on devices with telephony. Each failure
     * shows its own toast and stops; success hands item, folder and type to SetRingtoneService,
     * whose outcome arrives by broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String errorText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(Radio83228.this, errorText, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    String errorText = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                    Toast.makeText(Radio83228.this, errorText, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are allowed on
                // any device.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio83228.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Radio83228.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                Radio83228.this.startService(intent);
            } else {
                Toast.makeText(Radio83228.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio83228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other value throws
     * IllegalArgumentException, and setRingtone only ever passes the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 1:
				// Each ringtone group runs only when its feature flag is on, and checks the
				// write-settings grant first; without it the user is sent to the system settings
				// screen and onActivityResult resumes the request.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestAndSetRingtone(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestAndSetRingtone(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						requestAndSetRingtone(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    // Builds share text for the tapped row rather than the playing track.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String listeningTo = buildListeningText(selectedItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, themeResId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else
                            Toast.makeText(Radio83228.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(Radio83228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
			case 6:
                // track info
                if (playlist != null) {
                    // showDialog(3) makes onPrepareDialog start the fetch for
                    // pendingTrackInfoItem.
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
				break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Download-then-play applies only to downloadable, non-live items; other rows
                    // are ignored silently.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.
                        // PendingIntents with the same code and an equal intent would otherwise
                        // resolve to one shared instance, and one extra set would overwrite
                        // another.
                        int code = RequestCodes.next();
                        // The play intent names the track index, player type 3, the playlist id,
                        // the manager's action prefix and, when present, the title, so the service
                        // can start this track after the download without the activity.
                        Playlist dlplaylist = playlist;
                        String dlTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (dlplaylist != null)
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", dlplaylist.id);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83228_PlaylistManager.getActionPrefix());
                        if (dlTitle != null && !dlTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", dlTitle);
                        // A second PendingIntent from its own RequestCodes value lets the receiver
                        // reload this station's saved playlist file first.
                        Intent loadIntent = Radio83228_PlaylistManager.createLoadIntent(this, "Radio83228_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly; when it is not bound the
                            // same download is started through an intent carrying the autoplay
                            // PendingIntent.
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83228");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
			case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Queues a download with no autoplay, either through the bound service or
                        // an intent with AUTOPLAY false.
                        if (cacheService != null)
                            cacheService.requestDownload(selectedItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
				break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
			case 14:
			case 15:
                // Groups 14 and 15 both play the row directly.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83228");
				break;
            case 16:
                // Pause and stop act only when the row is the service's current track on the same
                // list, so a tap on any other row leaves playback alone; service autoplay is
                // turned off before the command.
                if (audioService != null) {
                    boolean itemIsActive = false;
                    if (playlist != null) {
                        itemIsActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (itemIsActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean itemIsActive = false;
                    if (playlist != null) {
                        itemIsActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (itemIsActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        // Restarts a row from the beginning: the active track has its service
                        // position reset and its cache progress zeroed; any other row only has
                        // cache progress zeroed, which needs the bound cache service. The list is
                        // redrawn when either happened.
                        boolean itemIsActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean listChanged = false;
                        if (itemIsActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            listChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                listChanged = true;
                            }
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Deletes the cached file through the bound service or, when unbound,
                        // through a DELETE intent to the cache service.
                        if (cacheService != null)
                            cacheService.deleteFile(selectedItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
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
     * Stores the request and, after the user confirms, opens the system write-settings screen for
     * this package with request code 50; declining or cancelling drops the stored request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

	private static String getEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Fixed settings of this player type
	private static boolean isPodcastPlayer() {
		// Each of these returns a constant, so every branch that tests them takes the same path on
		// each call.
		return false;
	}

	private static boolean isRadioPlayer() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isCacheEnabled() {
		// Returning false means every setAutoPlay(isCacheEnabled()) call in this class turns
		// service autoplay off.
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise checks
		// the file at the service's cached path.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
	}

	// Keeps the service's current track when it receives the reloaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sPlaylist = audioService.getPlaylist();
			if (sPlaylist != null) {
				// Called before any Playlist comparison in this method.
				Playlist.ensureInitialized();
				if (!sPlaylist.isEqualTo((Object) playlist)) {
					if (!sPlaylist.isSameAs(newPlaylist))
						return;
					int servicePlaylistIndex = sPlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(sPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem sActiveItem = audioService.getCurrentItem();
						if (sActiveItem != null) {
							servicePlaylistIndex = newPlaylist.indexOf(sActiveItem);
							if (servicePlaylistIndex == -1)
								servicePlaylistIndex = newPlaylist.indexOfUri(sActiveItem.uri);
						} else {
							servicePlaylistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePlaylistIndex))
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
				}
				// The new list inherits the service's playback state so list rows show the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with what the service is playing, off
	 * the main thread, and reports through onPostExecute whether any row changed. The activity
	 * field must be set before execute because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio83228 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isAvailable();
				boolean connected = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is not in the service, rows are compared with an empty item
					// instead of the service's current item.
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each row so cancelling in onStop stops it
					// between rows.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uriString = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isInCache(uriString)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
								if (cacheItem.complete) {
									// A record marked complete whose file no longer exists, or
									// while NetworkState.isAvailable() is false, is marked
									// incomplete.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setComplete(uriString, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setComplete(uriString, true);
									else
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued records are resumed only while connected, and only for
								// downloadable non-live items; rows still marked PLAYING or
								// STREAMING that are not the service's current track are set to
								// STOPPED.
								if (connected && cacheStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.requestDownload(item.uri);
								} else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!playlistActive || !currentTrack)) {
									activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged, skipping the
							// changed flag, when neither.
							if (playlistActive && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
								} else {
									if (!activity.audioService.isPaused())
										continue;
									activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file-versus-record reconciliation
					// runs; playback states are left as they are.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uriString = item.uri;
							if (activity.cacheService.isInCache(uriString)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
								if (cacheItem.complete) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setComplete(uriString, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setComplete(uriString, true);
									else
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean visibleItemsChanged = ((Boolean)result).booleanValue();
			if (!isCancelled() && visibleItemsChanged) {
				if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private boolean isPlaylistActive() {
		// True only when both objects exist and the service holds the same list as this activity;
		// most UI updates and broadcasts are ignored otherwise.
		boolean active = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return active;
	}

	/**
	 * Shows pause instead of play only when playback runs on this activity's list; any other case
	 * shows play. The buttons are looked up lazily like in onCreate.
	 */
	private void updateControlVisibility(boolean playing) {
		boolean useAlternateButton = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (useAlternateButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (useAlternateButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stored name first, then the current list's mode, then the service's mode, then SEQUENTIAL.
	 * valueOf throws IllegalArgumentException for a stored name that matches no ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return shuffleMode;
	}

    /**
     * Publishes the list through the manager's static current-playlist slot and then starts the
     * SAVE action with this station's JSON file name; the slot must be set before the service
     * runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.action.SAVE", null, this, Radio83228_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83228_playlist.json");
        Radio83228_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the list's playback
     * state name and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
                firstVisibleItemPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the list into it, then restores
     * the scroll position and runs any pending autoplay. Example: launched with AutoPlayTrack 5
     * while the service is stopped → playTrack(5), and both autoplay flags are cleared; with a
     * paused service on the same list nothing plays but the flags are still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        int layoutId = R.layout.audio_list_row_radio83228;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, Radio83228.this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Autoplay waits until both the list and the service exist; whichever of this method and
        // onServiceConnected comes second performs it.
        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayIndex >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Returns before clearing anything when no autoplay is pending.
                if (!autoPlayOnStart)
                    return;
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

	private boolean canWriteSettings() {
		// The write-settings grant only exists from API 23; earlier versions treat it as always
		// held.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasTelephony() {
		// Devices reporting PHONE_TYPE_NONE cannot take a ringtone; when no TelephonyManager is
		// returned the device is treated as having telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return true;
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.action.LOAD", null, this, Radio83228_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83228_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	/**
	 * Publishes an empty list carrying this station's path, modes and owner, then asks the manager
	 * to fill it from the four array resources and save it, and starts the refresh animation until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83228_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio83228/radio_playlist_76";
        playlistBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio83228_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83228_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83228_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83228_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83228_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83228_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
	}

    /**
     * Before the menu item exists the request is kept in startProgressWhenReady, which
     * onCreateOptionsMenu consumes.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred request so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

	/**
	 * -1 takes the primary color from the toolbar theme, leaving the current color when that theme
	 * does not resolve; any other value is used directly. onToolbarSwatchReady passes the swatch's
	 * secondary color here, so that color becomes primaryColor. The secondary color is derived
	 * from the result, and play, pause, stop and both texts are tinted with primaryColor.
	 */
	private void applyToolbarTheme(int toolbarCol) {
		if (toolbarCol == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = primary;
			}
		} else
			this.primaryColor = toolbarCol;

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

    /**
     * A swatch primary of -1 leaves the controls background untouched; the theme is re-applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(secondaryColor);
    }

    /**
     * True when the value is non-null and differs from lastBadHtml; null is never new. Example:
     * lastBadHtml null and a URI given → true.
     */
    private boolean isNewBadHtml(String badHtml) {
        if (badHtml != null)
            return !badHtml.equals(lastBadHtml);
        else
            return false;
    }

    // The track-info steps the Radio83228TrackInfoListener and
    // Radio83228ShowInfoRunnable helpers call by name.
    void clearTrackInfoStrings() {
        // Marks that no fetch is pending any more.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void allocateTrackInfoStrings() {
        trackInfoScrollY = 0;
    }

    void setTrackInfoVersesOriginalButton() {
        // The station's own track-info code has no step here.
    }

    /**
     * Called from task callbacks, so the work is posted to the main handler. It closes progress
     * dialog 3, fills the dialog strings and opens dialog 2. Example: item title "Station" and
     * song title "Song" give a title of "Station", two line separators, then "Song"; metadata with
     * no song title keeps just the item title.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description = "";
                    // Empty metadata from StreamMetadata.empty leaves the listener section blank,
                    // which hides it in onPrepareDialog.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status counts as online; the listener counts and bitrate
                        // follow on separate lines with no trailing separator.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are always blanked, so those sections stay hidden for
                    // stream info.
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section is shown with its heading and divider when its string is non-empty
				// and hidden entirely otherwise; a missing title uses the track_has_no_title text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View headingView;
					View lineView;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					// artist
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					// album
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					// year
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					// shoutcast
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					// description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// restore the scroll position once the views are laid out
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3: {
				// Live streams use StreamInfoTask only when isNewBadHtml accepts the URI and
				// otherwise show the dialog with empty metadata at once. Assets use AssetInfoTask,
				// other items RemoteInfoTask; every task reports to showTrackInfo.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							TrackInfoTask.Listener streamInfoCallbacks = new TrackInfoTask.Listener() {
								@Override
								public void onMetadata(StreamMetadata info) {
									Radio83228.this.showTrackInfo(item, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(streamInfoCallbacks);
							trackInfoTask = task;
							String filePathOrUrl = item.uri;
							task.execute(new String[]{filePathOrUrl});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener trackInfoCallbacks = new TrackInfoTask.Listener() {
							@Override
							public void onMetadata(StreamMetadata info) {
								Radio83228.this.showTrackInfo(item, info);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(trackInfoCallbacks);
							trackInfoTask = task;
							try {
								String assetName = item.uri;
								// Asset names are resolved inside the playlist folder when it is
								// non-empty, e.g. folder "radio" and URI "a.mp3" open
								// "radio/a.mp3".
								String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder))
									assetName = playlistFolder + "/" + assetName;
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ioException) {
								ioException.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(trackInfoCallbacks);
							trackInfoTask = task;
							String filePathOrUrl = item.uri;
							task.execute(new String[]{filePathOrUrl});
						}
					}
				} else {
					// Nothing to fetch, so the progress dialog is removed again after preparation
					// finishes.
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
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Clearing the flag stops onPrepareDialog and onSaveInstanceState
								// from treating the dialog as showing.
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
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Only acts while a task exists; after showTrackInfo has cleared the task,
						// a cancel does nothing here.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    // AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing shows the new
                // title and resets the time; Stopped resets time and buttons and blanks the title
                // unless it is already no_track; Playing refreshes the UI; Paused starts the
                // blinker.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);
                switch (audioState) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPodcastPlayer();
                        isRadioPlayer();
                        updatePlaybackUi();
                        updateControlVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControlVisibility(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Redraws all rows after any state change so row icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar the position moves it too; without one only the time text is
                // updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isRadioPlayer();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text arriving while the
                // service is stopped blanks the title, unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

	// PlaylistManagerReceiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service with the
				// old list; a service with no list also counts as active.
				boolean wasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio83228_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (wasActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcastPlayer();
					isRadioPlayer();
					updatePlaybackUi();
					// A paused service resumes blinking, as in onServiceConnected.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same order as the loaded branch: the active check must run before playlist is
				// reassigned.
				boolean wasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio83228_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (wasActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				// Stopped whether or not the manager returned a list.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for an unknown status name; only ERROR_EXPANDING changes the UI,
				// by stopping the refresh animation.
				String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	// AudioCacheServiceReceiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}

	}

	/**
	 * Sets the list's current index first, so the service receives the list already pointing at
	 * the track, then sends PLAY with that index. Nothing is sent when the adapter or service is
	 * missing or the adapter has no item at that index. Nulling trackTitleView makes
	 * updatePlaybackUi write the new title; without a bound service the same intent is used to
	 * bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	/**
	 * Acts only while this list is active in the service: the title is written only when
	 * trackTitleView is null, a position of -1 shows "0:00", and progressUpdater is scheduled one
	 * second out while playing. Button visibility follows the playing state.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				if (currentTime != -1) {
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			updateControlVisibility(playing);
		}
	}

	/**
	 * Refreshes seek bar and time text once per second and reposts itself only while the service
	 * is playing, so the loop ends by itself on pause or stop. It posts on the seek bar when one
	 * is set and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						String timeString = TimeFormatter.format(currentTime);
						setCurrentTimeText(timeString);
					} else {
						// A position of -1 is passed to the seek bar as it is while the text shows
						// "0:00".
						seekBar.setProgress(currentTime);
						String timeString = "0:00";
						setCurrentTimeText(timeString);
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					isRadioPlayer();
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						String timeString = TimeFormatter.format(currentTime);
						setCurrentTimeText(timeString);
					} else {
						String timeString = "0:00";
						setCurrentTimeText(timeString);
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String timeString) {
        // The time view is looked up lazily and cached for the blinker and progressUpdater.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
	}

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83228");
    }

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
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty text shows nothing.
     */
    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state counts; read-only or removed storage makes setRingtone
		// refuse.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
