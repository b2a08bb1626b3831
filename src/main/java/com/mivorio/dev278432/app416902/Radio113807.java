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
import android.content.res.Resources;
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
 * Radio player screen.<br>
 * <br>
 * This activity manages the UI for an instance of AudioService.
 */
public class Radio113807 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

	private static boolean firstRun = true;

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached for the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone action that was waiting for that permission.
	 */
	private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * These three values serve both as pendingPermissionType and as the request code passed to
	 * requestPermissions, so onRequestPermissionsResult can switch on the code to know which kind
	 * of sound to set.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;

	// ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * getRingtoneTypeName accepts only these three values and throws IllegalArgumentException for
	 * any other, so a new type must be added there too.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id picks the action in onContextItemSelected, while the item id of every entry
	 * carries the track position in the playlist.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
	private static final int MENU_GROUP_CACHE_QUEUE = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_AUDIO = 14;
	private static final int MENU_GROUP_AUDIO_PLAY = 15;
	private static final int MENU_GROUP_AUDIO_PAUSE = 16;
	private static final int MENU_GROUP_AUDIO_STOP = 17;
	private static final int MENU_GROUP_AUDIO_RESTART = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Extra keys for intents sent to AudioService; the track index is read by the service to pick
	 * the track to play.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev278432.app416902.extra.TRACK_INDEX";

	/**
	 * Set once in onCreate from AppLabels.getLabelId; the share actions use it to get the app
	 * label when there is no track text.
	 */
	int appIconId = -1;

	/**
	 * Together these record which sound type and which track a permission request is for; -1 means
	 * nothing is pending, and every deny, cancel or completion path sets both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType preferredMode = PlayerType.STREAM;

	private Toast toast = null;
	private int toolbarColor;
	private int primaryColor = -536870913;			// use default color
	private int toolbarSwatch = -536870913;			// use default color
	/**
	 * Mirrors the last text given to setTrackTitle, even when the view was missing; it is saved
	 * across recreation and compared to the no_track string when deciding whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds; bindPending stops onStart
	 * from issuing a second bindService while one is already outstanding, and is reset in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate both the context menu entries and their handlers; with the values here only
	 * the share entry (and track info) appears.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;			// the blinking time on the timer is currently visible
	/**
	 * Created on the UI thread, so Runnables posted from the track info callbacks run there and
	 * can safely touch dialogs and fields read by the UI.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index asked for by the launching intent, -1 for none; it is consumed by the first of
	 * updateAdapter or onServiceConnected that has both a playlist and a service, and then set
	 * back to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Taken from the binder in onServiceConnected and only nulled in onDestroy, so it can still be
	 * set after onStop has unbound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * True between the cache service connecting and onStop unbinding it or the service
	 * disconnecting.
	 */
	private boolean cacheServiceBound;

	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO; the trackInfo fields below are the
	 * dialog's contents, filled by the lookup callbacks, pushed into the views by onPrepareDialog
	 * and kept across recreation through the saved instance state.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Saved as a Parcelable, so after recreation onCreate can tell that a lookup was still running
	 * and onPrepareDialog can restart it.
	 */
	AudioItem gettingTrackInfoItem;			// current item for TrackInfoTask
	TrackInfoTask trackInfoTask;
	/**
	 * URI that isNewHtml compares against to skip a second stream lookup; it is carried across
	 * recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * decides between loading through the manager and building locally, and whether onStop saves
	 * and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it asks for track 0 to
	 * start once the playlist and service are both ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item whose action view is expanded as a progress indicator while the playlist is
	 * expanding; null before the menu exists or when refresh was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * replay it; it is also carried across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is shown; onPrepareDialog fills the dialog only when this
	 * is set.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist; the service may hold another object, so playlists are compared with
	 * isSameAs rather than by reference.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheListener pendingPlaylistTask;

	////////////////////////////////////////////////
	//
	// UI controls, etc.
	//
	////////////////////////////////////////////////

	private SeekBar seekBar;

	/**
	 * Both views are looked up lazily by setTrackTitle and setCurrentTimeText; trackTitleView is
	 * set to null on purpose by playTrack and onStop so the next update looks it up again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Looked up in onCreate, where this activity becomes their click listener;
	 * updatePlayPauseButtons looks them up again if still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	//////////////////////////////////////////////////////
	//
	// ServiceConnection and callback for AudioService
	//
	//////////////////////////////////////////////////////
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Pulls the service out of the binder and refreshes the controls, then reconciles
		// playlists: an empty service playlist receives this one, an equal one (isSameAs) replaces
		// ours so both share one object, and a different one is left alone. Last, a pending
		// autoplay runs, but only if the service is free to start it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get the AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// initialize activity to reflect current playback
			isLiveRadio();
			updatePlaybackUi();

			// A service already paused on this playlist shows the blinking timer right away,
			// matching what the Paused broadcast would have done.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Without a playlist yet, reconciliation and autoplay wait for PlaylistManagerReceiver
			// or updateAdapter to do them.
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingSupported());
				}
				else if (playlist.isSameAs(playlist2)) {
					// Adopting the service's object keeps index and state changes made by the
					// service visible here and in the adapter.
					playlist = playlist2;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingSupported());
					isCachingSupported();
					PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist2);
					}
				}
				isCachingSupported();
				// The && binds tighter than ||, so playback may start when the service is stopped,
				// or when it is paused on a different playlist. Example: paused on this same
				// playlist gives false || (true && false) = false, so autoplay will not restart a
				// track the user paused.
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				boolean canStart = audioService.isStopped() || audioService.isPaused() && !isPlaying;
				// A requested track wins over the plain first-track autoplay, and both flags are
				// cleared even when canStart was false, so each runs at most once.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference, and code that checks
		// audioService for null still sees it as set.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	//////////////////////////////////////////////////////////
	//
	// ServiceConnection for AudioCacheService
	//
	//////////////////////////////////////////////////////////
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once connected, the cache service is told to use audio_cache.dat, and to merge and
		// delete the per-screen file Radio113807_cache.dat.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get the service instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// set desired cache filename
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio113807_cache.dat");
			isCachingSupported();
		}

		// pendingPlaylistTask is dropped because it relied on the cache service that has just gone
		// away.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingPlaylistTask = null;
			isCachingSupported();
		}
	};

	/**
	 * Each tick shows or hides the timer, then flips blinkVisible, so the timer alternates between
	 * visible and hidden; startBlinking runs it while paused and stopBlinking leaves the timer
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// runs whenever the blinker decides it's time to toggle the timer
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// toggle visibility for the next time
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing, updating the seek bar when there is one
	 * and the timer text either way. It reschedules itself on whichever view it has, and stops by
	 * not rescheduling once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means none is known; the seek bar then gets -1, which
					// ProgressBar clamps to its lowest value, and the timer shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatPosition(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Rescheduling only while playing ends the loop on pause or stop;
					// updatePlaybackUi starts it again when playback resumes.
					if (audioService.isPlaying()) {
						// the player is still playing, schedule another update
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// With no seek bar the same polling goes on for the timer alone;
					// setCurrentTimeText looks the timer view up first, so the postDelayed below
					// has a view to post on.
					isLiveRadio();
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(formatPosition(position));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// the player is still playing, schedule another update
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item: the title, then the non-empty artist, album and year in
	 * parentheses joined by ", ", then the URI for remote items. An item with no title falls back
	 * to its URI. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
	 * The result is always formatted through R.string.listening_to, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The nested branches add a ", " separator only between fields that are present,
				// so no leading or doubled commas appear.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						}
						else if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// Only items with a title reach this point, so an untitled remote item shows its
				// URI once, from the branch below.
				if (audioItem.isRemote()) {
					// include the url
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			else {
				// Without a title the URI is the only thing left to show; an empty or null URI
				// leaves the text empty.
				String audioFilename = audioItem.uri;
				if (audioFilename != null && audioFilename.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	//////////////////////////////////////////////////////////////////
	//
	// Get current state from service and configure UI accordingly.
	//
	//////////////////////////////////////////////////////////////////
	private void updatePlaybackUi() {
		// When the service is playing some other playlist, this screen leaves its controls as they
		// are rather than showing that playback.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			return;
		}

		// isActive covers both playing and paused; anything else resets the timer to "0:00".
		if (audioService.isActive()) {
			// we're playing or paused
			if (trackTitleView == null) {
				// The title is pulled from the service only when the view reference was cleared
				// (first use, after playTrack or onStop); otherwise NOW_PLAYING_TEXT_CHANGED
				// broadcasts keep it current.
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

			// Starts the once-a-second progress loop only while playing and only when the timer
			// view exists to post on.
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}

		// Runs in both branches, so the buttons follow the service state whether it is active or
		// stopped.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Shared by the progress loop and the position broadcast so both format times the same way.
	 */
	private static String formatPosition(int position) {
		return TimeFormatter.format(position);
	}

	///////////////////////////////////////////////////////////////////////
	//
	// Utility methods related to Permissions in Marshmallow and later
	//
	///////////////////////////////////////////////////////////////////////
	private void requestStoragePermission(int permission, int track) {
		// Records the pending action first, so that the rationale dialog, the permission result or
		// a cancel can complete or clear it. Without the storage permission the request goes
		// through requestPermissions, with a rationale dialog first when Android says one should
		// be shown; with it, the sound is set at once.
		pendingPermissionType = permission;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] which2 = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// The pending type is the request code, which is how
								// onRequestPermissionsResult learns which sound to set.
								ActivityCompat.requestPermissions(Radio113807.this, which2, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}
				,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}
			// No rationale needed: request directly with the type as request code; the pending
			// values stay set until the result arrives.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permission);
		}
		else {
			// A type outside the three cases sets nothing, but the pending values are still
			// cleared below.
			switch (permission) {
			case PERMISSION_SET_RINGTONE:
				setAsRingtone(track, RINGTONE_TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION_SOUND:
				setAsRingtone(track, RINGTONE_TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM_SOUND:
				setAsRingtone(track, RINGTONE_TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Explains why write-settings access is needed and, on OK, opens the system screen for this
	 * package; the answer comes back through onActivityResult, which then moves on to the storage
	 * permission. Cancel, the negative button or dismissing the dialog clears the pending action.
	 */
	private void requestWriteSettingsPermission(int permissionType, int track) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
						startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}
		,
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Lower-cases the literal, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	///////////////////////////////////////////////////////////////////////
	//
	// Playlist persistence
	//
	///////////////////////////////////////////////////////////////////////
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager service to load the saved JSON playlist, passing
		// maxAgeMilliseconds as the age limit; the reply arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.action.LOAD", null, this, Radio113807_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio113807_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live-stream
	 * item and, for ringtones, isTabletDevice, and shows a toast naming the sound type for each
	 * failure. Only when all pass does it start SetRingtoneService with the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtone(int position, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				// check to be sure it's not a streaming track
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!isTabletDevice() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a ringtone type to its display name for the error toasts; the default branch throws, so
	 * callers must pass one of the three RINGTONE_TYPE values.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId = 0;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * The same listener handles both buttons and tells them apart by its which argument; the
	 * cancel listener covers back presses and touches outside, which click neither button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClick)
			.setNegativeButton(android.R.string.cancel, okClick)
			.setOnCancelListener(cancelListener)
			.create()
			.show()
			;
	}

	/**
	 * Applies the mode to both this playlist and the service's (which may be the same object),
	 * then stores it under PLAYLIST_MODE with a synchronous commit. getShuffleMode reads that
	 * stored value ahead of any playlist, so the choice survives the activity. A null or empty
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service through its setter and on this playlist directly, then stores
	 * it under REPEAT_MODE in the same preferences file with a synchronous commit; a null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions of
	 * SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist,
	 * apply the repeat and shuffle modes, sync it with the service and refresh the adapter; LOADED
	 * also saves the playlist and refreshes the playback controls. NOT_LOADED falls back to
	 * expanding from resources, and EXPANDED or ERROR_EXPANDING hide the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// keep track of whether the audio service was playing the playlist we're about to replace
				boolean isPlaying = false;
				// Computed before the playlist field is replaced, since afterwards isSameAs would
				// compare against the new playlist. A service with no playlist counts as playing
				// this one, so it is given the new playlist too.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					isPlaying = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager keeps its result in a static current playlist; a null result leaves
				// this screen's playlist unchanged.
				Playlist loadedPlaylist = Radio113807_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before updateAdapter, so the selected index carried over from the
					// service is already set when the rows are drawn.
					syncWithAudioService(playlist);

					updateAdapter();

					// save the playlist to a more accessible file
					savePlaylist();

					// isPlaying can only be true when audioService was non-null, so the service
					// reference is set here.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isPlaybackRequestedNone();
					isLiveRadio();
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					isCachingSupported();
				}
			}
			else if ("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that could not be loaded, for example one older than the age
				// limit, is rebuilt by expanding the resource arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// keep track of whether the audio service was playing the playlist we're about to replace
				boolean isPlaying = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					isPlaying = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio113807_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithAudioService(playlist);

					updateAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCachingSupported();
				}

				// hide the progress indicator
				hideRefreshAction();
			}
			else if ("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
				// one of its constants; a missing extra skips the switch.
				String sStatus = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingSupported();
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the selected track in sync.
	private void syncWithAudioService(Playlist newPlaylist) {
		// With no service playlist, the new one is simply handed over. When the service's playlist
		// differs from this.playlist (isEqualTo) but is the same as newPlaylist (isSameAs), the
		// selection is carried over before the hand-over. When it matches neither, the method
		// returns and the service keeps its own playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						// The service is busy with an unrelated playlist, so it is not replaced.
						return;
					}
					int selected = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept only while it still points at the item being
					// played; otherwise the playing item is searched for in newPlaylist, first by
					// identity and then by URI, and stays -1 if neither finds it.
					if (selected == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(selected), audioService.getCurrentItem())) {
						// try to find currently playing item
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							selected = newPlaylist.indexOf(currentAudioItem);
							if (selected == -1) {
								selected = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else {
							selected = -1;
						}
					}
					if (newPlaylist.isValidIndex(selected)) {
						newPlaylist.setCurrentIndex(selected);
					}
				}
				// Copies the service's playback state so the adapter can mark rows to match.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * These fixed answers stand for options of this screen: no playback request, live radio,
	 * now-playing text on and caching off.
	 */
	private static boolean isPlaybackRequestedNone() {
		return false;
	}

	private static boolean isLiveRadio() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Always false, so every setAutoPlay call that passes this result turns autoplay off.
	 */
	private static boolean isCachingSupported() {
		return false;
	}

	/**
	 * Loaded and expanded playlists take their repeat mode from here, so they start with OFF
	 * whatever REPEAT_MODE holds.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * True only with the cache service bound, a non-empty name and a file at the service's cached
	 * path; CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	///////////////////////////////////////////////////////////////////////
	//
	// PlaylistAdapter2 callbacks
	//
	///////////////////////////////////////////////////////////////////////

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; a play is logged to Analytics after playTrack.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio113807");
	}

	/**
	 * Marks the track current, hands the playlist to the service and starts its play action with
	 * the index. Nothing plays unless the adapter has an item at the position and the service
	 * reference is set. The title waits for the Preparing broadcast, and the service is bound now
	 * if this screen is not yet bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter rather than the playlist, so a position the adapter
		// cannot supply starts nothing, though the playlist index has already moved.
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Turned off for an explicit play, so this request is the only thing that starts
			// playback.
			audioService.setAutoPlay(false);
			// Uses the service's own play action and class, so the intent reaches the running
			// service through onStartCommand.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);

			// don't update title immediately, but tell AudioService to start preparing the audio
			trackTitleView = null;

			// The intent doubles as the bind intent; onServiceConnected then brings the controls
			// up to date.
			if (!serviceBound) {
				// bind now; the UI is updated once the service is connected
				bindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				// update the UI to reflect any current audio playback that's occurring
				updatePlaybackUi();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Simple helpers
	//
	//////////////////////////////////////////////////////////////////////

	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so it is kept and saved even when the
		// layout has no title view.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install time, so it is
	 * treated as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * True when there is no TelephonyManager or the phone type is anything other than
	 * PHONE_TYPE_NONE; setAsRingtone and the context menu allow ringtones only when this is true.
	 */
	private boolean isTabletDevice() {
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts the BlinkTimer that toggles the timer's visibility; stopBlinking halts it.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The timer is made visible again after stopping, since the blinker may have left it hidden;
	 * with no timer view the blinker is left as it is.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes both bar and timer.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	//////////////////////////////////////////////////////////////////////
	//
	// AudioService broadcasts
	//
	//////////////////////////////////////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this screen's playlist.
		 * STATE_CHANGED updates title, buttons, timer and blinking for each playback state and
		 * redraws the rows. POSITION_CHANGED moves the bar and timer, NOW_PLAYING_TEXT_CHANGED
		 * sets the title, and ERROR shows its message in the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// Enum.valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state) {
				// Preparing shows the pause button and a zeroed timer before any audio plays, so
				// the controls respond as soon as a track is chosen.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The title is cleared when stopped unless it already shows the no_track text, so
				// that message stays visible.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing restarts the progress loop through updatePlaybackUi, then makes sure the
				// pause button shows and the timer stops blinking.
				case Playing:
					isPlaybackRequestedNone();
					isLiveRadio();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and starts blinking the timer; the progress loop
				// ends on its own because the service is no longer playing.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// make sure playlist grays out correct items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0, which shows "0:00".
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(formatPosition(position));
				}
				else {
					isLiveRadio();
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);

					setCurrentTimeText(formatPosition(position));
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String s = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped and the title is not no_track is blanked, so a stopped player shows
				// no stale title.
				if (s != null && s.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						s = "";
					}
				}
				else {
					// show "no track"
					s = getString(R.string.no_track);
				}
				setTrackTitle(s);
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				// intended to indicate an audio playback error, not necessarily a complete failure
				String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it was.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/////////////////////////////////////////////////////
	//
	// Button click handlers
	//
	/////////////////////////////////////////////////////
	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service and starts its current track, or track 0 without
		// a playlist. Pause and stop go straight to the service. Previous and next go through the
		// service only when it is playing this playlist, and otherwise just move the local index.
		// The two indicators toggle shuffle and cycle repeat.
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starting from the playlist's current index resumes where the selection is,
					// rather than at the top.
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio113807");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// isPlayingCurrentPlaylist is true only with a service reference set, so
				// audioService is safe to use in this branch.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					// not playing the current playlist, so move current item manually
					if (playlist != null) {
						// Only the selection moves here; the redraw shows the new current row and
						// nothing starts playing.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					// not playing the current playlist, so move current item manually
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// toggle shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message = null;
				// Anything other than SEQUENTIAL toggles back to SEQUENTIAL, and a toast confirms
				// the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);
			}
			else if (viewId == R.id.indicator_repeat) {
				// toggle repeat mode
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message = null;
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from
				// the playlist's current mode.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				}
				setRepeatMode(repeatMode, message);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	//
	// UI color updates
	//
	//////////////////////////////////////////////////////////////////////

	private void applyThemeColor(int themeColor) {
		// -1 means take the primary colour from the toolbar theme attribute; with no such theme
		// primaryColor keeps its earlier value. The controls are then tinted with primaryColor:
		// play, pause and stop through an SRC_IN colour filter, title and time through their text
		// colour.
		if (themeColor == -1) {
			// use the color from the toolbar theme, if there is one
			int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorTheme));
				primaryColor = themeColor;
			}
		}
		else {
			primaryColor = themeColor;
		}

		// The swatch starts as the primary colour and is replaced by the toolbar theme's secondary
		// colour when a theme exists.
		toolbarSwatch = primaryColor;
		int cooperatingTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (cooperatingTheme != 0) {
			toolbarSwatch = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, cooperatingTheme), primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service is on
	 * this playlist. Example: playing true for another screen's playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// show the pause button only while this playlist is playing
		boolean hidePlay = playing && isPlayingCurrentPlaylist();

		// Each button is looked up again if the field is null, so this works before onCreate has
		// stored them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hidePlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scrolls the list of tracks to the saved position.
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
	 * Saves the current scroll position for the list of tracks, along with the playback state.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// This index is what restoreScrollPosition scrolls back to; RecyclerView returns -1
			// when no row is fully visible, and 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				// no completely visible item found
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// save playback state
					if (playlist != null) {
						// The playback state is saved by enum name next to the current index, in
						// the same activity-private file as the scroll index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A named file, unlike the activity-private getPreferences file that holds the scroll index
	 * and playback state.
	 */
	private SharedPreferences getPrefs() {
		// This file holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The guard used across this screen before it reflects or controls service playback; false
	 * whenever the service or playlist is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stores an empty playlist with this screen's path, source, shuffle mode and owner as the
	 * manager's current playlist, then asks the manager to expand it from the four resource
	 * arrays. The manager is asked to save the result to the JSON file, and the refresh progress
	 * is shown until EXPANDED or an expansion error arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113807_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio113807/radio_playlist_72";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// Stored before the expand request is sent, so the playlist settings are already in place
		// when the request goes out.
		Radio113807_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113807_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113807_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113807_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113807_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio113807_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later just swaps in the current playlist, then restores
	 * the saved scroll position. With both a playlist and a service, a pending autoplay starts
	 * under the same rule as in onServiceConnected: service stopped, or paused on another
	 * playlist.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio113807));
		}
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// if autoplay is requested, start playback now
			if (autoPlayTrack >= 0) {
				// For a requested track only autoPlayTrack is cleared here; autoPlayPending is
				// cleared below in either case.
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Makes this screen's playlist the manager's current one before the SAVE request, so the
	 * manager writes what is shown here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.action.SAVE", null, this, Radio113807_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio113807_playlist.json");
		Radio113807_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A stored PLAYLIST_MODE wins; without one the mode comes from this playlist, else from the
	 * service, else SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException if the stored
	 * name is not a constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Android overrides
	//
	//////////////////////////////////////////////////////////////////////

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113807_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A colour of -1 leaves the controls' background as it was; the swatch goes to
	 * applyThemeColor, where -1 likewise means fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatch) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(swatch);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets up the controls and list, restores track-info and menu state from a saved bundle, reads
	 * autoplay requests from the intent, then gets the playlist: through the manager when it is
	 * expandable, built locally from resource arrays otherwise, or left to a manager job already
	 * running. Last come ads, the display rotation and the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get a LocalBroadcastManager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113807_activity_title);

		ViewStub myViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (myViewStub != null) {
			myViewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID (-1) lets the inflated view keep the id from its own layout; if inflation
			// yields nothing the stub is hidden.
			myViewStub.setInflatedId(-1);
			View inflated = myViewStub.inflate();
			if (inflated == null) {
				myViewStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so adapter changes need no relayout of
		// the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconId == -1) {
			appIconId = AppLabels.getLabelId(this);
		}

		// True when a lookup was in flight at recreation; it forces a playlist load with no age
		// limit below.
		boolean isTrackInfoLoading = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			isTrackInfoLoading = gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown straight away, before any service broadcast arrives.
			if ((statusText = savedInstanceState.getString("StatusText")) != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not start
			// the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Coming from a notification means playback is already set up, so no automatic start is
		// wanted.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already busy, an expandable playlist is loaded from the saved
		// JSON, while a fixed one is built here and shown at once; when it is busy, its broadcast
		// will deliver the playlist.
		if (!Radio113807_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113807_track_types, R.array.Radio113807_track_files);
			if (playlistExpandable) {
				// make sure the Refresh action will be available
				needRefreshAction = true;
				// The age limit is 86400000 ms, i.e. 24 hours, unless the track info dialog was
				// showing or loading, when 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !isTrackInfoLoading ? 86400000L : 0L);
			}
			else {
				// build the playlist here now
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio113807/radio_playlist_72";
				builder = builder.addTracks(this
					, R.array.Radio113807_track_files
					, R.array.Radio113807_track_titles
					, R.array.Radio113807_track_descriptions
					, R.array.Radio113807_track_types
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		}
		else {
			// After recreation the flags came from the bundle; only a fresh start must work them
			// out from the resource arrays.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113807_track_types, R.array.Radio113807_track_files);
			}

			// An expansion in progress shows the refresh progress, deferred until the menu exists
			// if needed.
			if (Radio113807_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Stores the current rotation in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * For an expandable playlist, the ads are refreshed and the manager's last status decides what
	 * to do: after EXPANDED the resources are expanded again, after SAVED the JSON is loaded with
	 * the 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio113807_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds both services and registers the three local receivers, each guarded so a repeat call
	 * does not register twice, then refreshes the controls. onStop undoes each step, so broadcasts
	 * are handled only while the screen is started.
	 */
	@Override
	public void onStart() {
		super.onStart();

		preferredMode = PodcastPreferences.getPlayerType(this);

		// bind to service
		if (!serviceBound && !bindPending) {
			// Set before bindService so a second onStart or playTrack does not bind again while
			// the connection is pending.
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache connection has no pending flag; onStop unbinds it only if it reached
		// onServiceConnected.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver field is nulled in onStop, so the null checks create and register a fresh
		// receiver on every start.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// update action buttons, track title, etc.
		updatePlaybackUi();
	}

	/////////////////////////////////////////////////////////////
	//
	// ContextMenu
	//
	/////////////////////////////////////////////////////////////
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The item id of every entry is the track position and the group picks the action. Track
		// info is offered only when the item exists; ringtone needs both ringtoneEnabled and
		// isTabletDevice, while the others need only their flag.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			if (isTabletDevice()) {
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the track position, and -1 goes to the superclass. Ringtone-type groups
	 * check write-settings access before storage permission; share builds text for the track;
	 * track info opens the progress dialog, whose preparation starts the lookup; the cache groups
	 * download, queue, cancel or delete through the cache service, or through intents when it is
	 * not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNumber = item.getItemId();
		if (trackNumber == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case MENU_GROUP_RINGTONE: {
			if (ringtoneEnabled) {
				// Write-settings access comes first; when it is missing,
				// requestWriteSettingsPermission opens the system screen and onActivityResult
				// continues with the storage step.
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_SET_RINGTONE, trackNumber);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackNumber);
				}
			}
			break;
		}
		case MENU_GROUP_NOTIFICATION: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_SET_NOTIFICATION_SOUND, trackNumber);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, trackNumber);
				}
			}
			break;
		}
		case MENU_GROUP_ALARM: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_SET_ALARM_SOUND, trackNumber);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, trackNumber);
				}
			}
			break;
		}
		case MENU_GROUP_SHARE: {
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNumber);
					if (audioItem != null) {
						String themeText = buildNowPlayingText(audioItem);

						// buildNowPlayingText formats through listening_to, and this fallback to
						// the app label is used if the text is still empty.
						if (themeText.length() == 0) {
							themeText = getString(R.string.listening_to, AppLabels.getLabel(this, appIconId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, themeText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		case MENU_GROUP_TRACK_INFO: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackNumber);
				if (audioItem != null) {
					// The item is stored first because onPrepareDialog for DIALOG_GETTING_INFO
					// reads it to start the lookup.
					gettingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			break;
		}
		case MENU_GROUP_CACHE_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackNumber);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Two request codes from RequestCodes.next keep the play and load
					// PendingIntents from matching each other or earlier ones.
					int requestCode = RequestCodes.next();
					String title = audioItem.title;
					Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
					if (playlist != null) {
						intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlist.id);
					}
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio113807_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
					}
					// The service can reload this playlist from the JSON file through this
					// PendingIntent.
					Intent loadIntent = Radio113807_PlaylistManager.createLoadIntent(this, "Radio113807_playlist.json");
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (autoPlayPendingIntent != null) {
						// A bound cache service takes the play PendingIntent directly; otherwise
						// the same request goes as a DOWNLOAD intent with AUTOPLAY set.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
						}
						else {
							// start service with new Intent
							Intent intent2 = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
							intent2.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
							intent2.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService(intent2);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio113807");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case MENU_GROUP_CACHE_QUEUE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackNumber);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Queuing only records the download, without an autoplay intent; AUTOPLAY
					// false makes that explicit for the unbound path.
					if (audioCacheService == null) {
						// start service with new Intent
						Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						audioCacheService.requestDownload(audioItem.uri);
					}
				}
			}
			break;
		}
		case MENU_GROUP_CACHE_CANCEL: {
			// Cancelling needs the bound service; with none bound nothing is sent.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackNumber);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		case MENU_GROUP_AUDIO:
		case MENU_GROUP_AUDIO_PLAY: {
			playTrack(trackNumber);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio113807");
			break;
		}
		case MENU_GROUP_AUDIO_PAUSE: {
			// Pause is sent only when the chosen row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
				// this track is playing, so pause it now
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case MENU_GROUP_AUDIO_STOP: {
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
				// this track is playing, so stop it now
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case MENU_GROUP_AUDIO_RESTART: {
			if (audioService != null && playlist != null) {
				boolean handled = false;
				// For the current track the service's position is reset as well as the cached
				// progress; for any other track only the cached progress is reset, which needs the
				// cache service. The rows are redrawn only if something was reset.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
					}
					handled = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
					handled = true;
				}

				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case MENU_GROUP_CACHE_DELETE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackNumber);
				if (audioItem != null) {
					if (audioCacheService == null) {
						// start service with new Intent
						Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else {
						audioCacheService.deleteDownload(audioItem.uri);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		// Every group listed above counts as handled, whether or not it took an action.
		return true;
	}

	/**
	 * The lookup is over, as at the start of showTrackInfo.
	 */
	void stopTrackInfoLoading() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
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
	 * Clears the lookup state at once, then posts to the UI thread to swap the progress dialog for
	 * the info dialog. The title gains the stream's current song, artist, album and year are left
	 * blank, and the stream details fill the shoutcast section.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// dismiss "Getting track info" progress dialog
					removeDialog(DIALOG_GETTING_INFO);

					String shoutcastInfo;
					String title = audioItem.title;
					// StreamMetadata.empty() is compared by reference, so only that exact object
					// counts as no metadata.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// Example: title "Station" and song "Tune" give "Station", two line
						// separators, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							title += newLine + newLine + metadata.getSongTitle();
						}

						// A non-zero status reads as online; then follow current and unique
						// listeners, peak, maximum and bitrate, one per line.
						shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
									+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
									+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
									+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
									+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						shoutcastInfo = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Managed dialogs are created once per id and prepared before each show. Closing the info
	 * dialog by OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels a
	 * running lookup and removes the dialog so it is created afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// get the dialog layout
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Clearing the flag keeps onSaveInstanceState and onCreate from bringing the
					// dialog back.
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
		case DIALOG_GETTING_INFO: {
			// show indeterminate progress dialog
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// With no task running the cancel does nothing more, and the dialog is just
					// closed.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						// dismiss
						removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}

	/**
	 * For DIALOG_TRACK_INFO the stored fields fill five sections, hiding each section that is
	 * empty. For DIALOG_GETTING_INFO the lookup starts: streams through StreamInfoTask, assets
	 * through AssetInfoTask and other files through RemoteInfoTask. With no item stored, the
	 * progress dialog is dismissed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Preparation can run when the dialog is restored without fresh data, so the views are
			// filled only while showingTrackInfo is set.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows track_has_no_title instead of a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description follow the same pattern: heading,
				// divider and text are shown together when the text is non-empty and all set GONE
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				}
				else {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				}
				else {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				}
				else {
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				}
				else {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position of the track info
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll runs after layout, when the text has its
							// height; it restores trackInfoScrollY saved in onSaveInstanceState,
							// or the top for a new dialog.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		case DIALOG_GETTING_INFO: {
			// A local copy, because the callbacks below clear gettingTrackInfoItem before they use
			// the item.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Streams ask the stream itself for metadata, unless their URI equals the one in
				// lastBadHtml.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						StreamInfoTask.DownloadListener2 callback = new Radio113807MetadataListener(this, item);

						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;

						task.execute(new String[] { item.uri });
					}
					else {
						// this url failed before, just return empty track info
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					gettingTrackInfoItem = item;
					// Pulls the four fields out, null when info is null, clears the lookup state,
					// and posts the dialog change to the UI thread through the handler.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							final String title = info != null ? info.title : null;
							final String album = info != null ? info.album : null;
							final String artist = info != null ? info.artist : null;
							final String year = info != null ? info.year : null;
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// dismiss progress dialog
										removeDialog(DIALOG_GETTING_INFO);
										// An empty or missing title from the lookup falls back to
										// the playlist item's title.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Assets are read through a file descriptor so the task can parse the audio
					// file directly.
					if (item.isAsset()) {
						// get track info from audio asset
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset name. Example:
							// folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}

							// openFd throws IOException if the asset cannot be opened as a
							// descriptor; the catch below then drops the lookup and dismisses the
							// progress dialog.
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// dismiss progress dialog
										removeDialog(DIALOG_GETTING_INFO);
									}
								});
							}
						}
					}
					else {
						// this is a remote file
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;

						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// No item to look up, for example after recreation without a saved item, so the
				// progress dialog is closed rather than left spinning.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// dismiss progress dialog
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
			}
			break;
		}
		}
	}

	/**
	 * True for any non-null URI other than lastBadHtml; a null URI counts as not new.
	 */
	private boolean isNewHtml(String html) {
		// return true if html is not the one that failed last
		return html != null && !html.equals(lastBadHtml);
	}

	// show a brief toast message, reusing the same toast
	private void showToast(String text) {
		// Null or empty text shows nothing; the toast is created once and its text replaced on
		// each call.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores every value onCreate reads back, under the same keys; the scroll offset is taken from
	 * the live view only while the info dialog is showing, so trackInfoScrollY stays current for
	 * onPrepareDialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Reading the scroll offset here keeps the reader's place in a long description across
		// rotation.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * cache syncing, unbinds both services, unregisters the three receivers, forgets cached views
	 * and hides the refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while a save is in progress, so no second save request overlaps it.
		if (playlistExpandable && !Radio113807_PlaylistManager.isSaving(this)) {
			// save the playlist to a more accessible file
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// bindPending is reset here so the next onStart binds again.
			bindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on next use, and clearing trackTitleView lets
		// updatePlaybackUi refresh the title from the service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels a running lookup and drops the item and service references before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Cache synchronization
	//
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Brings the cache state of the playlist's items in line with the downloaded files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the background thread.
		 */
		Radio113807 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * With a service reference, each item's cache entry is reconciled with the file on disk,
		 * queued items start downloading when downloads are allowed, and stale PLAYING or
		 * STREAMING marks drop to STOPPED. The current item then gets the service's live state.
		 * Without a service only the file reconciliation runs. Returns whether any entry changed.
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			Playlist playlist = activity.playlist;
			boolean madeChanges = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean networkIsActive = NetworkState.isAvailable();
				boolean wifiIsActive = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

						if (activity.audioCacheService.isInCache(url)) {
							CacheItem item = activity.audioCacheService.getCacheItem(url);
							if (item.complete) {
								// A complete entry is unmarked when its cached file is gone.
								if (!activity.isCachedFileAvailable(item.fileName)) {
									// mark row as not downloaded
									activity.audioCacheService.setComplete(url, false);
									madeChanges = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry becomes complete only with the file present.
								// Otherwise it drops back to NONE, and either way the row changed.
								if (activity.isCachedFileAvailable(item.fileName)) {
									// mark row as complete
									activity.audioCacheService.setComplete(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								madeChanges = true;
							}

							CacheItem.CacheState state = item.state;
							// A QUEUED entry starts downloading only when
							// NetworkState.isDownloadAllowed is true, and never for live streams.
							if (wifiIsActive && state == CacheItem.CacheState.QUEUED) {
								// download the item
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentAudioItem)) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								madeChanges = true;
							}
						}

						// The current item gets STREAMING or PLAYING while the service plays, or
						// PAUSED when paused; if it is neither, the continue skips it without a
						// change.
						if (playingThisPlaylist && isCurrentAudioItem) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								}
								else {
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(url, state);
							madeChanges = true;
						}
					}
				}
				else {
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						if (activity.audioCacheService.isInCache(url)) {
							CacheItem item = activity.audioCacheService.getCacheItem(url);
							// Same file reconciliation as above; complete entries whose file
							// exists and entries not DOWNLOADED are skipped by continue, so only
							// real updates set madeChanges.
							if (item.complete) {
								if (activity.isCachedFileAvailable(item.fileName)) {
									continue;
								}
								activity.audioCacheService.setComplete(url, false);
							}
							else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.isCachedFileAvailable(item.fileName)) {
									activity.audioCacheService.setComplete(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							madeChanges = true;
						}
					}
				}
			}
			return madeChanges;
		}

		@Override
		protected void onPostExecute(Boolean madeChanges) {
			// update the list if any rows were changed above
			if (!isCancelled() && madeChanges && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator; before the menu
	 * exists the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else {
			// start once the menu item is available
			progressStartPending = true;
		}
	}

	/**
	 * Clears a remembered request too, so a later menu creation does not show progress that is no
	 * longer wanted.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Share is kept as an always-shown action with an icon or removed; refresh is kept only when
	 * needRefreshAction is set. A progress request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// update the Share item to show as action with icon
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// hide share option
			menu.removeItem(R.id.share);
		}

		// Without the refresh item refreshMenuItem stays null, so showRefreshAction can only
		// defer.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			// hide refresh option
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Share builds text from the service's now-playing text plus a remote item's URI, else from
	 * this playlist's current item, else from the app label. The mode, refresh, stop and
	 * current-track items are handled here, and anything not marked handled goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
		case R.id.share: {
			String shareText = "";
			// An active service (playing or paused) supplies the text even when it is on another
			// playlist.
			if (audioService != null && audioService.isActive()) {
				String currentTitle = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, currentTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// buildNowPlayingText formats through listening_to, and the fallback below runs
				// only if the text is still empty.
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appIconId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		// The repeat items count as handled only with a playlist; otherwise they go to the
		// superclass.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.refresh: {
			// redownload the playlist
			saveScrollPosition();
			refreshPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio113807");
			handled = true;
			break;
		}
		// Counts as handled even with no service, so the superclass never sees this stop item.
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the list scroll and playback state each time the screen leaves the front, and clears
	 * retainingConfig.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingConfig = false;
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
	 * Flags that this instance is being kept across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * After the system write-settings screen, access is checked again: if granted and a full
	 * pending action exists, it moves on to the storage permission step; if refused, the pending
	 * action is dropped. The superclass still sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must be set, since either -1 means the action was already cleared.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the pending permission type; a grant sets that kind of sound for
	 * pendingPermissionTrack, and a refusal does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared for every request code, including ones passed to the superclass, so each result
		// ends any pending action.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
}
