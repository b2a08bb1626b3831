/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it through PlaylistAdapter2
 * in a RecyclerView, and forwards play, pause, stop, skip, shuffle and repeat requests to a bound
 * AudioService. isPlayingThisPlaylist decides whether the service is working on this list. Lists
 * that need expanding are loaded, expanded and saved by Radio240407_PlaylistManager, which hands
 * results back through its static getCurrentPlaylist plus local broadcasts caught by
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers the
 * receivers, and onStop saves, unbinds and unregisters, so the services are bound only between
 * those calls. Context-menu actions set tones through SetRingtoneService after a two-step
 * permission flow, queue or delete downloads, and fetch track metadata for a dialog through
 * background tasks.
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
 * onCreate registers this class as the click listener for the play, pause and stop buttons.
 * updatePlaylistAdapter passes it to the PlaylistAdapter2 as both the item-click and the
 * context-menu listener. The hooks overridden from MivorioActivity supply the layout, analytics
 * titles and toolbar colours.
 */
public class Radio240407 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
	/**
	 * Ids for the managed dialogs. showDialog(DIALOG_LOADING) shows a spinner and, through
	 * onPrepareDialog, starts the metadata lookup that ends in DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING = 3;
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, small enough for an int. It is
	 * passed as the maximum age of the saved playlist file.
	 */
	private static final int MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	private static final String AUDIO_ANALYTICS_EVENT = "Play";
	/**
	 * These three codes serve as the permission request codes. requestRingtonePermission and
	 * onRequestPermissionsResult switch on them as the literals 1, 2 and 3, so they must keep
	 * those values.
	 */
	protected static final int RINGTONE_REQUEST_CODE = 1;
	protected static final int NOTIFICATION_REQUEST_CODE = 2;
	protected static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Must differ from the three codes above; onActivityResult uses it to recognise the return
	 * from the system write-settings screen.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll position
	 * goes to the separate activity-private preferences from getPreferences.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.AudioActivity";
	/**
	 * File name sent to Radio240407_PlaylistManager for loading, saving and expanding, and to
	 * createLoadIntent for play-after-download.
	 */
	private static final String PLAYLIST_FILENAME = "Radio240407_playlist.json";
	
	/**
	 * Context menu group ids. Each entry's item id is the playlist position, so
	 * onContextItemSelected chooses the action by group and recovers the row from the item id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
	private static final int MENU_GROUP_QUEUE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_START = 14;
	private static final int MENU_GROUP_START_2 = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE = 19;
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance; only isParentReachable uses it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is saved with the instance state and re-applied by a
	 * posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text shown in the info dialog. onPrepareDialog hides any section whose string is null or
	 * empty, and showTrackInfo always sets artist, album and year to empty strings.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * -1 means the label id has not been looked up yet. onCreate fills it, and both share paths
	 * use it for their fallback text.
	 */
	int appLabelId = -1;
	
	private int toolbarColor;
	
	/**
	 * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. When it
	 * is null, progressUpdater and the POSITION_CHANGED branch update only the time text.
	 */
	private SeekBar seekBar;
	
	private TextView timeCurrentView;
	
	/**
	 * Cached lazily by setTrackTitle. playTrack and onStop set it to null, and updateNowPlayingUi
	 * writes the service's now-playing text only while it is null, so the title is refreshed once
	 * after each reset.
	 */
	private TextView trackTitleView;
	
	/**
	 * Looked up in onCreate and again lazily in updatePlayPauseButtons, which shows play and pause
	 * one at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * The action and row waiting for a permission answer; -1 means none. Both are set before any
	 * dialog or system screen opens so the answer can resume the action, and every way out of that
	 * flow resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is kept even when the view is missing, so
	 * onSaveInstanceState can save it and onCreate can re-apply it.
	 */
	private String statusText;
	
	/**
	 * Set from the binder in onServiceConnected and dropped in onDestroy. It is null until the
	 * first connection, so every use checks it.
	 */
	private AudioService audioService;
	/**
	 * The activity's copy of the list. onServiceConnected may swap in the service's copy when both
	 * describe the same list, and PlaylistManagerReceiver replaces it with a loaded or expanded
	 * one.
	 */
	private Playlist playlist;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Radio240407.CacheSyncTask cacheTask;
	private CacheListener playlistLoader;
	
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Item whose metadata is being fetched. It is saved as a Parcelable so a lookup in progress
	 * survives recreation. pendingTask is the running fetch, cancelled when the loading dialog is
	 * cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri compared by isNewHtml. When a live stream's uri equals it, onPrepareDialog skips the
	 * network lookup and shows empty metadata. It is saved and restored under the key
	 * LastBad7Html, and it is volatile so a write from another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources say the list must be expanded by Radio240407_PlaylistManager.
	 * It gates the refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * One Toast reused by showToast, so quick shuffle or repeat taps replace the text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	
	private int primaryTextColor = 0xDFFFFFFF;
	private int secondaryTextColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice while
	 * the connection is pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * True only on a fresh launch that was not opened from a notification. It is consumed by
	 * whichever of onServiceConnected and updatePlaylistAdapter runs with both the playlist and
	 * the service available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared in onPause.
	 */
	private boolean wasRetained;
	
	/**
	 * These flags gate both the context menu entries and their handlers. Nothing in this class
	 * reassigns them, so as written only the share entry is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	private boolean showShareAction = true;
	
	/**
	 * showRefreshing can run before the options menu exists; it then sets startProgressWhenReady
	 * so onCreateOptionsMenu expands the refresh action once refreshMenuItem is found.
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up. Its OK button or cancel clears it, it is saved across
	 * recreation, and onPrepareDialog checks it before filling the view.
	 */
	boolean showingTrackInfo;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so posted runnables run
	 * on the UI thread. showTrackInfo and onPrepareDialog use it to reach dialogs from callbacks.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only when there is no saved
	 * state; -1 means none.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connection, syncs playlists with the service and performs any pending autoplay once both
	 * the playlist and the service are available.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the null checks that follow cover the
			// case where get() returns null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			updateNowPlayingUi();
			
			// When the service is paused on this list, the time text starts blinking again so the
			// paused state shows after reconnecting.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
			}
			
			// If the service already holds a non-empty list that isSameAs ours, we adopt its
			// object. If it holds none, it is given ours without autoplay. A different non-empty
			// list is left in place here.
			if (playlist != null && audioService != null) {
				Playlist nowPlaying = audioService.getPlaylist();
				if (nowPlaying != null && nowPlaying.size() != 0) {
					if (playlist.isSameAs(nowPlaying)) {
						// Same list, but might not be identical. Adopt
						// any changes in shuffle-order, etc.
						playlist = nowPlaying;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(nowPlaying);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// An explicit track from the launch intent wins over the default first track. Both
				// flags are cleared so a later reconnect doesn't start playback again. As in
				// updatePlaylistAdapter, playback starts only on a stopped service or one paused on
				// another list.
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				// Example: with the service Paused on another list, playing is false and canPlay
				// is true. If it is Paused on this list, canPlay is false and the user's paused
				// track is not replaced.
				boolean canPlay = audioService.isStopped()
						|| audioService.isPaused() && !playing;
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() { 
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Context menu actions use this reference when it is set. Queue, play-after-download
			// and delete fall back to a started AudioCacheService intent when it is null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			// Selects audio_cache.dat, then passes the older name built from the activity name to
			// mergeAndDelete.
			audioCacheService.switchFile("audio_cache.dat");
			String legacyName = "Radio240407" + "_cache.dat";
			audioCacheService.mergeAndDelete(legacyName);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader is dropped together with the cache service connection.
			playlistLoader = null;
		}
	};
	
	/**
	 * The runnable flips the time text between visible and invisible on each tick. It runs while
	 * paused and is stopped in Preparing, Playing and Stopped, where the view is forced visible so
	 * it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			});
	
	/**
	 * Reads the service position and reposts itself every 1000 ms only while the service is
	 * playing, so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater
			= new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seek = audioService.getPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(seek);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						final long kUpdateIntervalMillis = 1000L;
						seekBar.postDelayed(progressUpdater, kUpdateIntervalMillis);
					}
				} else {
					int seek = audioService.getPosition();
					if (seek != -1) {
						setCurrentTimeText(TimeFormatter.format(seek));
					} else {
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						final long kUpdateIntervalMillis = 1000L;
						timeCurrentView.postDelayed(progressUpdater, kUpdateIntervalMillis);
					}
				}
			}
		}
	};
	
	/**
	 * Example: title "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)".
	 * A remote item then gets a space and its uri appended, and an item with no title falls back
	 * to its uri alone. The result always passes through the listening_to format string, even for
	 * a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				nowPlayingText = title;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlayingText += artist;
							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						} else if (hasYear) {
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}
				
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Runs the tone action for a row once storage write permission is held. With the permission,
	 * it maps the request code to a RingtoneManager type, calls setAsRingtone at once and clears
	 * the pending pair. Without it, the system request uses the same request code, sometimes after
	 * a rationale dialog, so onRequestPermissionsResult can resume the action.
	 */
	private void requestRingtonePermission(int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			int settingType; 
			// The literals 1, 2 and 3 are RINGTONE_REQUEST_CODE, NOTIFICATION_REQUEST_CODE and
			// ALARM_REQUEST_CODE. Any other code sets nothing and just clears the pending pair.
			switch (requestCode) {
			case 1:
				{
					settingType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(trackIndex, settingType);
				}
				break;
				
			case 2:
				{
					settingType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(trackIndex, settingType);
				}
				break;

			case 3:
				{
					settingType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(trackIndex, settingType);
				}
				break;

			default:
				break;
			}
			
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
			
		} else {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*; after the user
				// sees the explanation, try again to request the permission.
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field rather than the parameter; it still holds
							// requestCode unless another request ran in between.
							ActivityCompat.requestPermissions(Radio240407.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
		
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to read the saved JSON file if it is no older than
	 * maxSavedAge. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter makes PlaylistManagerReceiver expand the list from resources.
	 */
	private void loadPlaylistFromFile(long maxSavedAge) {

		Intent intent = new Intent(
				"com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.action.LOAD", 
				null,
				this,
				Radio240407_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); 
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAge);
		startService(intent);
	}
	
	/**
	 * The lookup is over, as at the start of showTrackInfo.
	 */
	void resetCheckedRefreshLive() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
	 */
	void showDeleteInfo() {
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void setFavourite() {
		trackInfoScrollY = 0;
	}

	/**
	 * Can be reached from a metadata task callback, so the dialog work is posted to the handler.
	 * The pending fields are cleared at once, so onSaveInstanceState stops saving the lookup.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public final void run() {
					removeDialog(DIALOG_LOADING);
					
					String shoutcast;
					// With no metadata, only the item title is used and the shoutcast text is
					// empty, so onPrepareDialog hides that section.
					if (info == null || info == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						final String LINE_SEP = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after a blank line,
						// using the platform line separator.
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + LINE_SEP + LINE_SEP + info.getSongTitle() 
								: item.title;					
						
						// A non-zero status reads as online and zero as offline. The listener
						// counts and the bitrate follow, one per line.
						String status = getString(info.status != 0 
								? R.string.metadata_status_online 
										: R.string.metadata_status_offline);
						
						shoutcast = status + LINE_SEP
								+ getString(R.string.metadata_current_listeners, 
										Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + LINE_SEP
										+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + LINE_SEP
										+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + LINE_SEP
										+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					// onPrepareDialog reads the fields set above, so they must all be assigned
					// before this call.
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * One listener serves both buttons and switches on which. The cancel listener covers back
	 * presses and outside touches, so each caller can reset its pending state on every way out.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dialogBuilder = 
				new AlertDialog.Builder(this)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok, onClickListener)
					.setNegativeButton(android.R.string.cancel, onClickListener)
					.setOnCancelListener(onCancelListener);
		
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Below API 23 (M) there is no runtime grant for system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		
		return  hasPermission;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony; only phone type NONE returns false. That
	 * result hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony =
		        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		boolean startLater = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startLater = true;
		}
		
		startProgressWhenReady = startLater;
	}
	
	/**
	 * Also clears startProgressWhenReady so a menu rebuilt later does not restart the spinner.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Does nothing unless the service is on this playlist. It then shows the position, or 0:00
	 * without a track, schedules progressUpdater one second out while playing, and syncs the play
	 * and pause buttons.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seek = audioService.getPosition();
				if (seek != -1) {
					setCurrentTimeText(TimeFormatter.format(seek));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					final long kUpdateIntervalMillis = 1000L;

					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, kUpdateIntervalMillis);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}
	
	/**
	 * The intent carries only the file name. The playlist object is handed over through
	 * setCurrentPlaylist, which must happen before startService; completion comes back as
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.action.SAVE", 
				null,
				this,
				Radio240407_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio240407_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", AUDIO_ANALYTICS_EVENT, "Radio240407");
	}
	
	/**
	 * Each entry gets the row position as its item id, which onContextItemSelected reads back. A
	 * null item still gets the tone and share entries, under a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item =  playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// A ringtone also needs telephony; notification and alarm sounds do not.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio240407_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Uses the shared static checker with the key material.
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
	 * Handles the return from the system write-settings screen. If the grant now holds and an
	 * action is pending, requestRingtonePermission resumes it and handles the storage permission
	 * next; otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:
			{
				boolean hasPermission = canWriteSettings();
				
				if (hasPermission)  {
					// We got the "Modify system settings" Permission
					// Proceed with the action the user was trying to perform
					if (this.permissionRequestCode != -1) {
						if (this.pendingTrackIndex != -1) {
							requestRingtonePermission(this.permissionRequestCode, this.pendingTrackIndex);
						}
					}
				} else {
					this.permissionRequestCode = -1;
					this.pendingTrackIndex = -1;
				}
			}
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int id = v.getId();

		// Hands the list to the service and sends the play action with the list's current index,
		// or 0 when there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", AUDIO_ANALYTICS_EVENT, "Radio240407");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this list, the service moves the track. Otherwise only the
			// local cursor moves, and the list is redrawn to show it.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
			// the two.
			Playlist.ShuffleMode mode = getPlaylistMode();
			
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode counts
			// as OFF, so a tap sets ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
				}
				break;
			case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
				}
				break;
			case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist row. -1 marks an item that did not come from this menu, and
		// it goes to the superclass.
		int position = item.getItemId();
		
		final int kNotSelected = -1;
		if (position == kNotSelected) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		switch (groupId) {
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				// On API 23 and later, the write-settings grant comes first through a system
				// screen; onActivityResult then continues into requestRingtonePermission.
				boolean hasPermission = canWriteSettings();
				
				if (hasPermission)  {
					requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
				} else {
					// Ask for Settings.ACTION_MANAGE_WRITE_SETTINGS permission
					requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
				}
			}
			break;
			
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				boolean hasPermission = canWriteSettings();
				
				if (hasPermission)  {
					requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
				} else {
					//Ask for permission
					requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
				}
			}
			break;
			
		case MENU_GROUP_ALARM_SOUND:
			if (alarmAllowed) {
				boolean hasPermission = canWriteSettings();
				
				if (hasPermission)  {
					requestRingtonePermission(ALARM_REQUEST_CODE, position);
				} else {
					//Ask for permission
					requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
				}
			}
			break;
			

		// Builds plain text for the selected row and offers it through ACTION_SEND. A missing item
		// or playlist shows an error toast instead.
		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						String nowPlayingText = buildNowPlayingText(item1);
						if (nowPlayingText.length() == 0) {
							// Add app name as fallback
							nowPlayingText = getString(R.string.listening_to, 
										AppLabels.getLabel(this, appLabelId));
						}
						
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
			
		// Only records the item and shows the loading dialog; the lookup itself starts in
		// onPrepareDialog for DIALOG_LOADING.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				
				if (item1 != null) {
					pendingItem = item1;
					showDialog(DIALOG_LOADING);
				}
			}
			break;
			
		case MENU_GROUP_START: // FALL THROUGH
		case MENU_GROUP_START_2:
			playTrack(position);
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", AUDIO_ANALYTICS_EVENT, "Radio240407");
			break;
			
		// Pauses only when the service is on this list and the chosen row is its current track;
		// other rows are ignored.
		case MENU_GROUP_PAUSE:
			if (audioService != null) {
				boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				if (playing) {
					if (playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			
		case MENU_GROUP_STOP:
			if (audioService != null) {
				boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				if (playing) {
					if (playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						Intent intent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			
		// Only downloadable items that are not live streams are queued. Without a bound cache
		// service, the request goes out as a started DOWNLOAD intent with autoplay off.
		case MENU_GROUP_QUEUE:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				
				if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.requestDownload(item1.uri);
					}
				}
			}
			break;
			
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem item1 = playlist.getItem(position);
				
				if (item1 != null) {
					audioCacheService.cancelDownload(item1.uri);
				}
			}
			break;
			
		// Queues a download that starts playback when it finishes. The PLAY intent carries the
		// track index, playlist id, manager prefix, title and a PendingIntent that reloads the
		// saved playlist file, and it is itself wrapped in a PendingIntent handed to the cache
		// service.
		case MENU_GROUP_PLAY_AFTER_DOWNLOAD:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				
				if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
					int autoPlayRequestCode = RequestCodes.next();
					Playlist aPlaylist = playlist;
					String title = item1.title;
					
					Intent play = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", 
							null, this, AudioService.class);
					play.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
					play.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					
					if (aPlaylist != null) {
						play.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", aPlaylist.id);
					}
					
					play.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", 
							Radio240407_PlaylistManager.getPrefix());
					
					if (title != null && !title.isEmpty()) {
						play.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title); 
					}

					Intent loadIntent 
							= Radio240407_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					// Both PendingIntents use flags 0, so an existing PendingIntent with the same
					// request code and an equal intent would be reused with its old extras. The
					// codes come from RequestCodes.next().
					PendingIntent playlistLoadIntent 
							= PendingIntent.getService(this, RequestCodes.next(), 
									loadIntent, 0);
					play.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", 
							playlistLoadIntent);
					
					PendingIntent pendingPlay = PendingIntent.getService(
							this, autoPlayRequestCode, play, 
							0);
					if (pendingPlay != null) {
						if (audioCacheService != null) {
							audioCacheService.download(item1.uri, false, 
									true, pendingPlay);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", 
									pendingPlay);
							startService(intent);
						}
						
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", AUDIO_ANALYTICS_EVENT, "Radio240407");
					} else {
						Toast.makeText(this, 
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		// When this row is the service's current track, its position is reset. When the cache
		// service is bound, the entry's stored progress is set to 0. The list is redrawn if either
		// happened.
		case MENU_GROUP_CLEAR_PROGRESS:
			if (audioService != null && playlist != null) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				boolean playingThisTrack = playing && playlist.isCurrentIndex(position);
				
				if (playingThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					audioService.resetPosition();
				}
				
				boolean dirty = playingThisTrack;
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					dirty = true;
				}
				
				if (dirty) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		// Deletes the download through the bound cache service or, without one, through a started
		// DELETE intent.
		case MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				
				if (item1 != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
						startService(intent);
					} else {
						audioCacheService.deleteDownload(item1.uri);
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every handled group returns true; unknown groups have already gone to the superclass.
		return true;
	}
	
	/**
	 * The order here matters. broadcastManager must exist before onStart registers receivers, and
	 * the RecyclerView and layout manager must exist before any playlist reaches
	 * updatePlaylistAdapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio240407_activity_title);

		// Inflates the radio control bar into the stub. setInflatedId(-1), which is View.NO_ID,
		// lets the inflated root keep the id from its own layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
		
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

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		boolean canShowTrackInfo = false;
		
		// Restores dialog and status state. canShowTrackInfo becomes true if the info dialog was
		// showing or a lookup was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			canShowTrackInfo = showingTrackInfo;
			
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				canShowTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The intent's autoplay track is honoured only on a fresh start, so recreation after
			// rotation does not start playback again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a cold launch from the launcher gives true; a launch with
		// fromNotification=true, or any recreation, gives false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		
		// If the manager is idle, an expandable list is loaded from its saved file and a fixed
		// list is built here from the resource arrays. If the manager is busy, no new request is
		// sent and the spinner shows while it expands; the result arrives through
		// PlaylistManagerReceiver.
		if (!Radio240407_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio240407_track_types,
					R.array.Radio240407_track_files);
				
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Example: a fresh start with no dialog gives 86,400,000 ms. Restoring while the
				// info dialog was showing, or while a lookup was in progress, gives 0.
				final long MAX_PLAYLIST_AGE_MILLISECS =
						!showingTrackInfo && !canShowTrackInfo 
						? 
								MILLISECS_PER_DAY : 0;
				loadPlaylistFromFile(MAX_PLAYLIST_AGE_MILLISECS);
			} else {
				final String FILE_PREFIX = "Radio240407/";
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path that refreshPlaylist gives its expander.
				expander.path = FILE_PREFIX + "radio_playlist_35";
				Playlist.PlaylistExpander b = expander.addTracks(this, 
								R.array.Radio240407_track_files,
								R.array.Radio240407_track_titles,
								R.array.Radio240407_track_descriptions,
								R.array.Radio240407_track_types);
				b.source = Playlist.PlaylistSource.AUTOMATIC;
				b.shuffleMode = getPlaylistMode();
				b.repeatMode = Playlist.RepeatMode.OFF;
				b.ownerClassName = getClass().getName();
				playlist = b.build();
				updatePlaylistAdapter();
			}
		} else {
			// While the manager is busy, a fresh start still works out expandability so the
			// refresh action is kept in the menu.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio240407_track_types,
						R.array.Radio240407_track_files);
				needRefreshAction = playlistExpandable;
			}
	
			if (Radio240407_PlaylistManager.isExpanding(this)) {
					showRefreshing();
			}
		}

		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * The framework calls this once per id and keeps the dialog until removeDialog, so
	 * trackInfoView belongs to the cached info dialog. DIALOG_LOADING is removed after each lookup
	 * and so is rebuilt every time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			
			Dialog trackInfoDialog
					= new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// restored after recreation.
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
			
		case DIALOG_LOADING:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancels only when a task is running. pendingItem is cleared with it, so
						// onSaveInstanceState stops recording the lookup.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING);
						}
					}
				});
				
				return progressDialog;
			}
			
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced into the action bar when showShareAction is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata lookup and drops the pending item and the service reference
	 * before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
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
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				{
					Toast.makeText(this, 
							R.string.no_current_track, 
							Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
				
			// Saving the scroll first lets updatePlaylistAdapter scroll back to the same row when
			// the expanded list arrives.
			case R.id.refresh:
				{
					saveScrollPosition();
					refreshPlaylist();
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Refresh", "Radio240407");
				}
				handled = true;
				break;
				
			// Prefers the service's now-playing text unless it is empty or the no_track string,
			// and appends the uri of a remote item. Without a service track, it builds the text
			// from the list's current item. An empty result falls back to the app label.
			case R.id.share:
				{
					String nowPlayingText = "";
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 
								&& !title.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, title);
						}
						
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.isRemote()) {
								if (nowPlayingText.length() > 0) {
									nowPlayingText += " ";
								}
								
								nowPlayingText += currentItem.uri;
							}
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
					
					if (nowPlayingText.length() == 0) {
						// Add app name as fallback
						nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
					}
					
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(intent);
				}
				
				handled = true;
				break;
				
			// handled stays false for the two shuffle items, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); 
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); 
				break;
				
			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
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

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
				
			default:
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saved on every pause so restoreScrollPosition can return to the same row.
		saveScrollPosition();
		
		wasRetained = false;
	}
	
	/**
	 * For DIALOG_TRACK_INFO, fills five sections and shows each heading, line and text only when
	 * its value is non-empty. For DIALOG_LOADING, starts the lookup for pendingItem: a stream info
	 * task for live streams, an asset task for bundled files and a remote task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				// Set title
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				// Set artist
				View artistHeadingTextView = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Set album
				View albumHeadingTextView = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				// Set year
				View yearHeadingTextView = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Set Shoutcast metadata
				View shoutcastHeadingTextView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Set description
				View descriptionHeadingTextView = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
					
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() { 
								@Override
						        public void run() { 
						        	int xpos = 0;
						        	scrollView.scrollTo(xpos, trackInfoScrollY);
						        } 
						    });
						}
					}
				} else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				// Returns here, so the break below is reached only when the dialog has nothing to
				// show.
				return;
			}
			
			break;
		case DIALOG_LOADING:
			// Copied into a final local because the listeners and posted runnables capture it.
			final AudioItem pendingItem0 = pendingItem;
			
			if (pendingItem0 != null) {
				if (pendingItem0.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the network task and shows
					// empty metadata straight away.
					if (isNewHtml(pendingItem0.uri)) {
						pendingItem = pendingItem0;
						StreamInfoTask.DownloadListener2 listener = new Radio240407MetadataListener(this, pendingItem0);
						
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] {pendingItem0.uri});
						return;
					}
					showTrackInfo(pendingItem0, StreamMetadata.empty());
				} else {
					pendingItem = pendingItem0;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						
						@Override
						public final void onMetadata(final StreamMetadata metadata) {
							showTrackInfo(pendingItem0, metadata);
						}
					};
					if (pendingItem0.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						
						try {
							String fileName = pendingItem0.uri;
							String parent = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3" from the
							// assets. A null or empty folder leaves the uri as it is.
							if (parent != null && !"".equals(parent)) {
								fileName = parent + "/" + fileName;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							// Fall back on empty metadata
							e.printStackTrace();
							// On failure the lookup ends, and empty metadata is shown through the
							// handler, whose showTrackInfo also removes the loading dialog.
							pendingTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(
										new Runnable() { 
											@Override
											public final void run() { 
												showTrackInfo(pendingItem0, StreamMetadata.empty());
											} 
									    });
							}
						}
					} else {
						// Try remote
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						
						task.execute(new String[] {pendingItem0.uri});
					}
				}
				
			} else {
				// Ensure dialog is removed on UI thread
				if (handler != null) {
					handler.post(
							new Runnable() { 
								@Override
								public final void run() { 
									removeDialog(DIALOG_LOADING);
								} 
						    });
				}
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
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// The literal cases match the three request codes. An empty grantResults array, which
		// comes back when the request is interrupted, sets nothing, and the pending pair is
		// cleared for every code.
		switch (requestCode) {
		case 3: // Alarm sound  
			{
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int settingType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(pendingTrackIndex, settingType);
				}
			}
			break;

		case 2: // Notification sound  
			{
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int settingType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(pendingTrackIndex, settingType);
				}
			}
			break;

		case 1: // Ringtone  
			{
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int settingType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(pendingTrackIndex, settingType);
				}
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Runs only for expandable lists. If the manager's status reads EXPANDED, the list is
		// expanded again; if SAVED, it is reloaded from the file with a one-day limit; any other
		// status leaves the current list.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Radio240407_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(MILLISECS_PER_DAY);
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		wasRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's live scroll offset is read only while it is showing. Otherwise the key is
		// left out, and onCreate falls back to 0.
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
	 * Binding runs here and unbinding in onStop. The START intent carries the same PLAYER_TYPE
	 * value, 3, that the rest of this class sends.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev278432.app416902.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered on the local broadcast manager only if it is not
		// already registered. onStop unregisters and nulls it, so a start never registers it
		// twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver,
						filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver,
						filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver,
						filter);
			}
		}
		
		// Brings the controls up to date at once if the service is already connected.
		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * sync work, unbinds both services, unregisters the receivers and drops the cached title view
	 * and seek bar, so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio240407_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshing();
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
		// -1 means no toolbar colour was found; text colours are still applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * The central check for whether the service is working on this list. It uses isSameAs rather
	 * than == because, as onServiceConnected shows, the service may hold a different object for
	 * the same list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null 
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Static, so it takes the activity explicitly; CacheSyncTask calls it. It returns true only
	 * with a bound cache service, a non-empty value and an existing file at the path getCachedPath
	 * returns.
	 */
	private static boolean isCachedFile(Radio240407 instance, String uri) {
		return instance.audioCacheService != null 
				&& uri != null && uri.length() > 0
				&& new File(
						instance.audioCacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * Sends an EXPAND request with a template list that has the path, source, modes and owner but
	 * no tracks. The resource array ids tell the manager where the tracks come from, and
	 * SAVE_AFTER_EXPANDING asks it to write the file. The spinner runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.action.EXPAND", 
				null,
				getApplicationContext(), 
				Radio240407_PlaylistManager.class);
		
		final String FILE_PREFIX = "Radio240407/";
		Playlist.PlaylistExpander expander 
				= new Playlist.PlaylistExpander(this);
		expander.path = FILE_PREFIX + "radio_playlist_35";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The template goes through the static setter because the intent carries only ids and
		// names.
		Radio240407_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240407_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240407_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240407_track_descriptions);
		
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240407_track_types);
		
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); 
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshing();
	}
	
	/**
	 * The local cursor moves even with no service. Playback starts only when the adapter has an
	 * item at index and the service is set. The title view is dropped so updateNowPlayingUi shows
	 * the new title, and if the service is not bound yet, the same play intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
				
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			
			if (serviceBound) {
				updateNowPlayingUi();
			} else {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Throws for any type other than the three RingtoneManager constants; every caller here passes
	 * one of them.
	 */
	private String ringtoneTypeName(int type) {
		int nameId = 0;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(nameId);
	}
	
	/**
	 * A null uri counts as not new, so it never starts a stream lookup.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				isNew = true;
			}
		}

		return isNew;
	}
	
	/**
	 * Stores the pending pair, then offers to open the system write-settings screen for this
	 * package. The result comes back to onActivityResult with WRITE_SETTINGS_REQUEST_CODE, and
	 * declining or cancelling clears the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		// Ask user for permission to modify system settings
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Launch system settings activity
					Intent intent = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Writes the mode to the local list and to the service's list, which may be the same object.
	 * It also persists the mode under PLAYLIST_MODE so getPlaylistMode returns it later. A null or
	 * empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Apply the change to the activity's local copy of the playlist object
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		// Apply the change to the service's copy of the playlist object
		Playlist nowPlaying = audioService != null ? audioService.getPlaylist() : null;
		if (nowPlaying != null) {
			nowPlaying.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The service receives the mode through setRepeatMode rather than a field write, and the
	 * choice is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Apply the change to the service's copy of the playlist object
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
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Creates the Toast on first use with empty text; later calls only change its text.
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
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
	/**
	 * Creates the adapter on the first call and swaps the list afterwards, then restores the saved
	 * scroll row. If the service is also available, it applies the same autoplay rule as
	 * onServiceConnected, so whichever of the two runs last starts playback, and only once.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this,
					this, playlist, R.layout.audio_list_row_radio240407));
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
		
		if (playlist == null || audioService == null) {
			// Nothing else to do
			return;
		}

		// Example: autoPlayTrack 2 with a stopped service plays row 2. With the service paused on
		// this list nothing plays, but the request is still cleared.
		if (autoPlayTrack >= 0) {
			boolean playing = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| audioService.isPaused() && !playing) {
				playTrack(autoPlayTrack);
			}
			
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}
			
			boolean playing = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| audioService.isPaused() && !playing) {
				playTrack(0);
			}
		}
		
		autoPlayPending = false;
	}
	
	/**
	 * The stored preference wins. Without one, it uses the local list's mode, then the service's
	 * mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playlistMode = storedMode != null
				? Playlist.ShuffleMode.valueOf(storedMode) : null;
		
		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return playlistMode;
	}
	
	/**
	 * Reads the activity-private preferences and uses row 0 when nothing was saved.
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
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0. The playback state name and the current track are saved with it.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex); 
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
	 * statusText is updated even when the view is missing, so the text still survives recreation.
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
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * With -1, the primary colour comes from the toolbar theme; if that theme is missing, the
	 * previous colour is kept. The secondary colour starts as the primary and is derived from the
	 * theme when one exists. Play, pause and stop are tinted with SRC_IN, and the title and time
	 * text are recoloured.
	 */
	private void applyThemeColors(int primaryTextColor) {
		// -1 means: take the color from the toolbar theme
		if (primaryTextColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				this.primaryTextColor = primaryTextColor; 
			}
		} else {
			this.primaryTextColor = primaryTextColor; 
		}
		this.secondaryTextColor = this.primaryTextColor;
		
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryTextColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeId), this.primaryTextColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.primaryTextColor);
		}
		
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.primaryTextColor);
		}
		
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when the type is ringtone. Each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index)
						? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), 
								Toast.LENGTH_LONG).show();
						return;
					}
					
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra(
								"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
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
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service is on this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Not our cup of tea
				return;
			}
				
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				
				// valueOf throws for a missing or unknown state name. Preparing shows the new
				// title and the pause button and resets the time, Playing resumes progress
				// updates, and Paused starts the blinking. Stopped resets the time and clears the
				// title unless it already reads no_track.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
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
					setCurrentTimeText("0:00");
					break;
					
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;	
					
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					
						break;	
						
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					if (statusText != null 
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				default:
					break;
				}
				
				// Every state change redraws the list so the row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seek = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormatter.format(seek));
				} else {
					final int seek = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seek));
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text is replaced by no_track. While the service is stopped and some other
				// status is already shown, the title is blanked instead.
				String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null 
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}	
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
				
			if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Applies results from Radio240407_PlaylistManager, which passes the list through its static
	 * getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
				
			if ("com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced, so it compares against the old list. It
				// is true when the service has no list or one that isSameAs ours, and the new list
				// is then handed to the service.
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist aPlaylist = Radio240407_PlaylistManager.getCurrentPlaylist();
				
				if (aPlaylist != null) {
					playlist = aPlaylist;
					
					// Repeat always restarts at OFF, while shuffle follows the stored preference.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					adoptPlaylistState(playlist);
					
					updatePlaylistAdapter();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is expanded from resources.
				refreshPlaylist();
			} else if ("com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist aPlaylist = Radio240407_PlaylistManager.getCurrentPlaylist();
				
				if (aPlaylist != null) {
					playlist = aPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					adoptPlaylistState(playlist);
					
					// Unlike the loaded branch, there is no savePlaylist call here; the expand
					// requests sent by refreshPlaylist carry SAVE_AFTER_EXPANDING.
					updatePlaylistAdapter();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshing();
			} else if (!"com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev278432.app416902.Radio240407.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner, and other statuses are
				// ignored. An unknown status name makes valueOf throw.
				String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshing();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Shows pause only when playing is true and the service is on this list; otherwise shows play.
	 * Stop is left alone.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reconciles each row's cache entry with the files on disk and with the service state on a
	 * background thread, returning whether anything changed. onPostExecute then redraws the list
	 * on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
	
		/**
		 * The activity that doInBackground reads. It is dereferenced at once, so it must be set
		 * before execute.
		 */
		Radio240407 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;
			
			Playlist aPlaylist = owner.playlist;
			if (aPlaylist != null && owner.audioCacheService != null) {
				// storageReady comes from NetworkState.isAvailable; when it is false, every
				// complete entry is marked incomplete.
				boolean storageReady = NetworkState.isAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				
				// Sync currently playing item, if any
				if (owner.audioService != null) {
					boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service is on another list, each row is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem nowPlayingItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean thisPlaying = item.isSameAs(nowPlayingItem);
							
							if (owner.audioCacheService.isInCache(url)) {
								CacheItem entry = owner.audioCacheService.getCacheItem(url);
								// Example: an entry marked complete whose file is gone becomes
								// incomplete. An entry in state DOWNLOADED but not complete
								// becomes complete if its file exists, or state NONE if not. Both
								// count as a change.
								if (entry.complete) {
									if (!storageReady 
											|| !isCachedFile(owner, entry.fileName)) {
										// Cached file is missing; mark it as not downloaded
										owner.audioCacheService.setComplete(url, false);
										
										dirty = true;
									}
								} else {
									if (entry.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReady 
												&& isCachedFile(owner, entry.fileName)) {
											owner.audioCacheService.setComplete(url, true);
										} else { 
											owner.audioCacheService.setStatus(url, 
													CacheItem.CacheState.NONE);
										}
										
										dirty = true;
									}
								}
								
								CacheItem.CacheState status = entry.state;
								// A QUEUED entry is requested only when downloads are allowed and
								// the item is downloadable and not live. A PLAYING or STREAMING
								// entry is set to STOPPED unless its row is the service's current
								// track on this list.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											owner.audioCacheService.requestDownload(item.uri);
										}
									}
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									if (!playing || !thisPlaying) {
										owner.audioCacheService.setStatus(url, 
												CacheItem.CacheState.STOPPED);
										
										dirty = true;
									}
								}
							}
							
							// The service's current row gets STREAMING or PLAYING while the
							// service plays and PAUSED while it is paused.
							if (playing && thisPlaying) {
								if (owner.audioService.isPlaying()) {
									owner.audioCacheService.setStatus(url, 
											owner.audioService.isStreaming() 
											? CacheItem.CacheState.STREAMING 
													: CacheItem.CacheState.PLAYING);
									
									dirty = true;
								} else {
									if (owner.audioService.isPaused()) {
										owner.audioCacheService.setStatus(url, 
												CacheItem.CacheState.PAUSED);
										
										dirty = true;
									}
								}
							}
						}
					}
				} else {
					// Without a playback service, only the file checks run.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							
							if (owner.audioCacheService.isInCache(url)) {
								CacheItem entry = owner.audioCacheService.getCacheItem(url);
								if (entry.complete) {
									if (!storageReady
											|| !isCachedFile(owner, entry.fileName)) {
										// Cached file is missing; mark it as not downloaded
										owner.audioCacheService.setComplete(url, false);
										
										dirty = true;
									}
								} else {
									if (entry.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReady
												&& isCachedFile(owner, entry.fileName)) {
											owner.audioCacheService.setComplete(url, true);
										} else { 
											owner.audioCacheService.setStatus(url, 
													CacheItem.CacheState.NONE);
										}
										
										dirty = true;	
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			
			return Boolean.valueOf(dirty);
		}
	
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && dirty && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}	
	}
	
	/**
	 * Keeps a newly loaded list in line with the service before handing it over. If the service's
	 * list is neither equal to the field nor isSameAs the new list, it returns without handing
	 * anything over. When it is the same list but not equal, the service's current track is
	 * selected first. In both handed-over cases the playback state is copied.
	 */
	private void adoptPlaylistState(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist nowPlaying = audioService.getPlaylist();
			if (nowPlaying != null) {
				Playlist.ensureInitialized();
				// Compares against the field this.playlist, not the parameter; the callers here
				// pass the field itself.
				if (!nowPlaying.isEqualTo((Object) this.playlist)) {
					if (!nowPlaying.isSameAs(playlist)) {
						return;
					}
					
					// Keep the current track of the service's list selected
					int index = nowPlaying.getCurrentIndex();
					// Example: the service is on index 4 but the new list has three rows, so 4 is
					// not valid. The current item is then looked up with indexOf and then
					// indexOfUri, and only a valid result is applied.
					if (index == -1 || !playlist.isValidIndex(index)
							|| !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			// Also reached when the service has no list, which then receives this one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}
}
