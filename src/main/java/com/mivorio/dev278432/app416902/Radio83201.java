/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls and a per-track
 * context menu. Playback runs in AudioService and downloads in AudioCacheService; both are bound
 * in onStart and unbound in onStop, and the same calls register and unregister three local
 * broadcast receivers. The playlist is either built directly from resource arrays in onCreate or
 * loaded and expanded by the Radio83201_PlaylistManager service, whose replies arrive as
 * PLAYLIST_* broadcasts. Those replies, the service connection and setupList all move the playlist
 * into the service and refresh the list. AudioServiceReceiver then keeps the title, time, buttons
 * and blinking in step with the service state, but only while the service holds this activity's
 * playlist.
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
 * The activity handles clicks on the control buttons itself and also serves as item click and
 * context menu listener for PlaylistAdapter2. setupList passes this activity for all three adapter
 * callback roles.
 */
public class Radio83201 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter2.ItemClickListener,
		PlaylistAdapter2.ContextMenuListener {
	// Constants
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * The CONTEXT_MENU_ values are used as menu group ids, and each item's id carries the list
	 * position. onContextItemSelected switches on the group and reads the position back from
	 * getItemId.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_AFTER_OFFLINE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_OFFLINE_FILE = 19;
	private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
	private static final String ANALYTICS_ACTIVITY_TITLE = "Radio83201";
	/**
	 * The first three codes serve twice: as ActivityCompat permission request codes, and as the
	 * selector that applyAudioType and onRequestPermissionsResult map to a RingtoneManager type.
	 * The value 50 is only the startActivityForResult code for the system write settings screen.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog that starts the metadata lookup;
	 * DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is still inside int range, so the int
	 * product is exact before it is widened to long. The value is passed as the maximum file age
	 * to loadPlaylistFile.
	 */
	private static final long PLAYLIST_REFRESH_THRESHOLD = 24 * 60 * 60 * 1000;

	// Static data
	private static String getAnalyticsEvent() {
		// Lowercases the analytics type to build the event name, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts, so storage that is mounted read-only, or absent, makes
		// setItemAs refuse with a toast.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	private static boolean isFirstLaunch = true;

	// UI fields and helper methods
	int appLabelId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * Both start as a fixed ARGB default. applyThemeColor overwrites them with the toolbar theme
	 * colour or the swatch control colour.
	 */
	private int accentColor = 0xdfffffff;
	private int accentColorAlt = 0xdfffffff;
	private int swatchColor;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * startProgressWhenReady records that a refresh began before the menu existed, so the refresh
	 * action view can be expanded once the item is created. Both flags survive recreation through
	 * the saved instance state.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. startRefreshing and stopRefreshing
	 * test it before touching the action view.
	 */
	private MenuItem refreshItem;

	// State
	private int lastRotation = -1;
	/**
	 * One-shot auto-play requests taken from the launching intent in onCreate. Whichever of
	 * setupList and onServiceConnected first has both a playlist and a bound service consumes
	 * them. A track index of -1 means no specific track was asked for.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	/**
	 * Read from PodcastPreferences on each onStart. The requests sent to the service always carry
	 * the value 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Set to true when a non-configuration instance is being retained, and reset on every onPause.
	 */
	private boolean retaining;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides between
	 * loading through the manager and building inline in onCreate, and whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string, so a stopped player only blanks a real title.
	 */
	private String statusText;

	// Service declarations
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheListener cacheListener;
	/**
	 * Obtained first in onCreate, because onStart registers all three receivers on it and onStop
	 * unregisters them there.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * bindPending stops onStart from issuing a second bindService while one is still outstanding.
	 * onStop clears it together with serviceBound, so the next start binds again.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindPending = false;
	/**
	 * Cancelled and dropped in onStop, so a running pass does not outlive the bound services it
	 * reads.
	 */
	private Radio83201.CacheSyncTask cacheSyncTask;

	// Permission stuff
	private int pendingRequestCode = -1;
	/**
	 * Both remember which sound type and which list position are waiting for a permission or
	 * settings answer. Each outcome (grant, denial, cancel or completion) resets them to -1,
	 * meaning nothing is pending.
	 */
	private int pendingItemIndex = -1;
	private boolean canWriteSettings() {
		boolean result = true;
		// The runtime WRITE_SETTINGS check exists only from API 23 (M) on, so older devices are
		// treated as always allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	private void requestWriteSettings(int requestCode, int index) {
		// The pending values are stored before the dialog is shown, because the answer arrives
		// later in onActivityResult under code 50. That is where the stored type and index are
		// read back.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The negative button shares this listener, so the default branch handles
					// Cancel; a back press reaches the OnCancelListener instead. Both paths drop
					// the pending request.
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);  //Opening setting page
							// The settings screen is opened for this app's own package, and its
							// return is checked by re-reading canWriteSettings rather than the
							// result code.
							intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
							startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}
	private void applyAudioType(int requestCode, int index) {
		// Prepare to get permission if needed...
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		// Without storage permission the method returns early, and work resumes in
		// onRequestPermissionsResult with the stored index. It shows the rationale dialog first
		// only when the system asks for one; otherwise it requests directly.
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio83201.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}
		// Permission has already been granted...
		// Continue
		switch(requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				setItemAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION:
				setItemAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_SET_ALARM:
				setItemAs(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	private void showPermissionDialog(String rationale,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener and are told apart by the which argument. Dismissing
		// without a button goes to cancelListener, so every path reaches exactly one reset or
		// request.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// More state
	private boolean showRingtoneItem = false;
	/**
	 * With these initial values, the context menu leaves out the ringtone, notification and alarm
	 * entries and adds share beside track info. showShareAction keeps the share action in the
	 * toolbar.
	 */
	private boolean showNotificationItem = false;
	private boolean showAlarmItem = false;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	// Track info
	String trackInfoTitle;
	/**
	 * Filled by fillTrackInfo, read by onPrepareDialog and written to the saved instance state, so
	 * an open info dialog is rebuilt with the same text after recreation. pendingTrackItem is the
	 * item whose lookup is in progress. lastBadHtml is the stream uri whose lookup returned no
	 * metadata.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem pendingTrackItem;
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;

	// Ad support
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	// Adjacent activities in class list:
	@Override
	public String[] getParentClassNamesArray() {
		// The neighbouring activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	// Is this a detail activity?
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	// Is the top-level activity reachable?
	@Override
	protected boolean isParentReachable() {
		// A single static checker is shared by every instance of this activity.
		return parentChecker.isReachable(this, "material");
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
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83201_activity_title);
	}

	// Handler support
	private final Handler handler = new Handler();
	// BlinkTimer
	private boolean blinkOn = false;
	/**
	 * Each tick applies the current flag and then flips it. blinkOn starts false, so the first
	 * tick hides the time, the second shows it, and so on, as long as pauseBlinker keeps the timer
	 * running.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run () {
			if(timeView != null) {
				timeView.setVisibility(
					blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	// Stops blinking and leaves the time visible
	private void restartBlinker() {
		// Forcing VISIBLE after stopping matters because the timer may stop just after a tick that
		// hid the time.
		if(blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}
	// Blinks the time while paused
	private void pauseBlinker() {
		if(blinker != null) {
			blinker.start();
		}
	}
	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run () {
			final AudioService audioServiceFinal = audioService;
			if(audioServiceFinal == null) {
				return;
			}
			if(seekBar != null) {
				final int position = audioServiceFinal.getPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					// Here the progress is -1, which ProgressBar clamps to its minimum, so the bar
					// shows empty.
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioServiceFinal.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			} else {
				final int position = audioServiceFinal.getPosition();
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioServiceFinal.isPlaying()) {
					timeView.postDelayed(this, 1000);
				}
			}
		}
	};

	// Service coordination
	private boolean isPlayingPlaylist() {
		// Most of the UI handlers gate on this test. It is false until the service is bound, and
		// false while the service holds a playlist that Playlist.isSameAs does not match to this
		// one.
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Hands playlistCurrent to the service without losing its place. If the service holds another
	 * instance of the same list, the service's own index is kept when it still points at the
	 * service's current item. Otherwise the item is searched for, first with indexOf and then by
	 * uri. Example: the service index is 4 but its current item now sits at 2 in the new list, so
	 * index 2 is set. An invalid result such as -1 leaves the index unchanged.
	 */
	private void syncPlaylist(Playlist playlistCurrent) {
		if(audioService != null && playlistCurrent != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds this very instance, the index is left as it is.
				if(servicePlaylist != playlistCurrent) {
					// Playlists with different sources are not synced
					if(!servicePlaylist.isSameAs(playlistCurrent)) {
						// A service playing an unrelated playlist keeps its own playlist and
						// state, and nothing is handed over.
						return;
					}
					// Find the service's current track in the new playlist
					int position = servicePlaylist.getCurrentIndex();
					if(position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							position = playlistCurrent.indexOf(item);
							if(position == -1) {
								position = playlistCurrent.indexOfUri(item.uri);
							}
						} else {
							position = -1;
						}
					}
					if(playlistCurrent.isValidIndex(position)) {
						playlistCurrent.setCurrentIndex(position);
					}
				}
				// Either way, use the service's playback state in the new playlist
				playlistCurrent.playbackState = audioService.getState();
			}
			// Use the adjusted playlist in the service
			audioService.setPlaylist(playlistCurrent);
			// The value 3 is the same one this class puts in every PLAYER_TYPE extra it sends.
			audioService.playerType = 3;
		}
	}
	// The connection to the playback service.
	private ServiceConnection playbackConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			// The UI is updated before the playlist reconciliation below, so the buttons reflect
			// whatever the service already holds.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Update the UI to reflect the service state.
			updatePlaybackUi();
			if(audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				pauseBlinker();
			}
			// If the service already holds a non-empty copy of this playlist, the activity and the
			// adapter adopt the service's instance, so both share one current index. A service
			// with an empty or missing playlist is given ours instead. A service holding a
			// different non-empty playlist is left alone.
			if(playlist != null && audioService != null) {
				final Playlist playlistCurrent = audioService.getPlaylist();
				if(playlistCurrent != null && playlistCurrent.size() != 0) {
					if(playlist.isSameAs(playlistCurrent)) {
						playlist = playlistCurrent;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(playlistCurrent);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A specific track from the launching intent takes precedence over playing the
				// first track. Both requests are cleared, so a later reconnect does not repeat
				// them. As in setupList, playback starts only when the service is stopped, or
				// paused on a different playlist.
				final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: if the service is playing anything, or is paused on this same playlist,
				// nothing auto-plays. If it is stopped, or paused on another playlist, the
				// requested track starts.
				final boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
				if(autoPlayTrack >= 0) {
					if(mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if(autoPlayFirst) {
					if(mayPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected (ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			// Each connection points the cache service at audio_cache.dat and then calls
			// mergeAndDelete with this activity's own cache file name, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio83201_cache.dat");
		}
		@Override
		public void onServiceDisconnected (ComponentName name) {
			// The cache listener is dropped together with the bound flag.
			cacheBound = false;
			cacheListener = null;
		}
	};

	// List handling
	final class CacheSyncTask extends AsyncTask {
		Radio83201 radio;
		@Override
		protected final Object doInBackground(Object[] argv) {
			final Playlist playlistCurrent = radio.playlist;
			boolean isChanged = false;
			if(playlistCurrent != null && radio.cacheService != null) {
				// The network check is taken once per pass, so every queued item in one run sees
				// the same answer.
				final boolean isWifiAvailable = NetworkState.isAvailable();
				if(radio.audioService != null) {
					final boolean isPlayingThis = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// comparison target for each row.
					final AudioItem itemCurrent = isPlayingThis ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final int count = radio.playlist.size();
					for(int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem item = radio.playlist.getItem(index);
						if(item == null) {
							continue;
						}
						final String id = item.uri;
						final boolean isCurrent = item.isSameAs(itemCurrent);
						// If the item is in the cache, make sure the cache info is up to date
						if(radio.cacheService.isInCache(id)) {
							final CacheItem cinfo = radio.cacheService.getCacheItem(id);
							// The rules for an entry: complete but with its file missing becomes
							// incomplete. DOWNLOADED but not complete becomes complete if the file
							// exists, and NONE otherwise.
							if(cinfo.complete) {
								// A complete entry stays complete only while the cached file still
								// exists. Otherwise the flag is cleared.
								if(!radio.fileExists(cinfo.fileName)) {
									radio.cacheService.setComplete(id, false);
									isChanged = true;
								}
							} else if(cinfo.state == CacheItem.CacheState.DOWNLOADED) {
								if(radio.fileExists(cinfo.fileName)) {
									radio.cacheService.setComplete(id, true);
								} else {
									radio.cacheService.setStatus(id, CacheItem.CacheState.NONE);
								}
								isChanged = true;
							}
							final CacheItem.CacheState state = cinfo.state;
							// The state is read after the corrections above. Queued items start
							// downloading only with network available, and only when they are
							// downloadable and not live streams.
							if(isWifiAvailable && state == CacheItem.CacheState.QUEUED) {
								// Start downloading the queued track
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									radio.cacheService.requestDownload(item.uri);
								}
							} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isPlayingThis || !isCurrent)) {
								radio.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
								isChanged = true;
							}
						}
						// Reflect the service state on the current track
						if(isPlayingThis && isCurrent) {
							final CacheItem.CacheState state;
							if(radio.audioService.isPlaying()) {
								if(radio.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if(!radio.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							radio.cacheService.setStatus(id, state);
							isChanged = true;
						}
					}
				} else {
					// Without a playback service only the file-existence rules run, and no
					// playback states are changed.
					final int count = radio.playlist.size();
					for(int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem item = radio.playlist.getItem(index);
						if(item == null) {
							continue;
						}
						final String id = item.uri;
						if(radio.cacheService.isInCache(id)) {
							final CacheItem cinfo = radio.cacheService.getCacheItem(id);
							if(cinfo.complete) {
								if(radio.fileExists(cinfo.fileName)) {
									continue;
								}
								radio.cacheService.setComplete(id, false);
							} else {
								if(cinfo.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if(radio.fileExists(cinfo.fileName)) {
									radio.cacheService.setComplete(id, true);
								} else {
									radio.cacheService.setStatus(id, CacheItem.CacheState.NONE);
								}
							}
							isChanged = true;
						}
					}
				}
			} else if(radio.playlist != null) {
				final AudioCacheService svc = radio.cacheService;
			}
			return isChanged;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// The list is refreshed only for a pass that was not cancelled and that changed an
			// entry, and only while the list view exists.
			final Boolean isChanged = (Boolean) result;
			if(!isCancelled() && isChanged && radio.recyclerView != null) {
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private void resetPlayback() {
		// The seek bar is looked up lazily, because the inflated controls layout may lack it. That
		// is why every use checks for null.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	private void setTrackTitle(String title) {
		// statusText is recorded even when no title view exists, so onSaveInstanceState still has
		// the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void updatePlaybackUi() {
		if(audioService != null) {
			if(isPlayingPlaylist()) {
				// Nothing happens unless the service holds this playlist. The title is refreshed
				// only when the cached view reference is null, which playTrack and onStop force on
				// purpose.
				if (audioService.hasTrack()) {	// If there is an active player
					// Update the track title
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set the progress
					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					// Start the progress updater runnable
					if(audioService.isPlaying() && timeView != null) {
						// The first progress update is delayed 1000 ms, and progressUpdater keeps
						// itself going afterwards while playback lasts.
						timeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}
	private void playTrack(int position) {
		// Tell the playlist which track to play
		if(playlist != null) {
			// The playlist index moves even when the service is not bound. In that case no play
			// request is sent, and only the highlighted current row changes.
			playlist.setCurrentIndex(position);
		}
		// Tell the service
		final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null) {
			// Set the playlist in the service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play action carries the index in TRACK_INDEX. If the activity is not yet bound,
			// it binds with the same intent and the connection callback refreshes the UI;
			// otherwise the UI is refreshed right away.
			Intent intent = new Intent(audioService.getPlayAction(),
				null, Radio83201.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
			// Start the service
			startService(intent);
			trackTitleView = null;	// Force an update
			if(!serviceBound) {
				bindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	private void expandPlaylist() {
		// Registers a fresh expander-built playlist as the manager's current playlist, then asks
		// the manager to expand it from the four track resource arrays and to save the result to
		// the JSON file. The receiver takes PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
		// as the end of the refresh started here.
		Intent intent = new Intent(
			"com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio83201_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio83201/radio_playlist_21";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio83201_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83201_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83201_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83201_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83201_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83201_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}
	private void updatePlayButtons(boolean hideStart) {
		// Pause is shown only when playback is requested and the service holds this playlist;
		// otherwise play is shown. Example: when the service plays another list, this screen still
		// offers play. The two buttons are never visible together.
		boolean showPause = hideStart && isPlayingPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private boolean fileExists(String cachePath) {
		// False for a null or empty name and when the cache service is unbound. Otherwise the name
		// is resolved through cacheService.getCachedPath before the File check.
		return cacheService != null && cachePath != null && cachePath.length() > 0
			&& new File(cacheService.getCachedPath(cachePath)).exists();
	}
	private boolean isNewUri(String uri) {
		// Only one failed stream uri is remembered. A stream whose lookup once returned no
		// metadata is not queried again until another stream fails.
		return uri != null && !uri.equals(lastBadHtml);
	}
	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.action.SAVE",
			null, this, Radio83201_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83201_playlist.json");
		// The playlist is published to the manager before the SAVE request starts, because the
		// request itself carries only the file name.
		Radio83201_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private SharedPreferences getPlayerPrefs() {
		// Shuffle and repeat choices live in this separate named preferences file. The list
		// position uses the activity-private getPreferences file instead.
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
	}
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private void saveListPosition() {
		if(layoutManager != null) {
			// NO_POSITION, which occurs when no row is fully visible or the list is empty, is
			// stored as 0. commit writes synchronously before onPause returns.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(PREFS_LIST_INDEX, index);
					if(playlist != null) {
						editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// With nothing saved the list scrolls to the top, index 0.
			final int index = prefs.getInt(PREFS_LIST_INDEX, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	private void setupList() {
		if(recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap in the current playlist.
		if(recyclerView.getAdapter() == null) {
			final int itemLayoutResId = R.layout.audio_list_row_radio83201;
			PlaylistAdapter2 adapter = new PlaylistAdapter2(
				this, this, this, playlist, itemLayoutResId);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto-play runs here only when the service is already connected; otherwise
		// onServiceConnected handles it. A specific track takes precedence over the first track.
		// Both requests are cleared after either branch, even when the player was busy and nothing
		// started.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The && binds tighter than ||, so this reads the same as the parenthesised test
				// below: stopped, or paused on a different playlist.
				if(audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayFirst) {
				final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPlayerPrefs();
		// A stored mode wins. Without one the mode falls back to the playlist's mode, then the
		// service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
		// matches no constant.
		final String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			} else if(audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	private boolean hasTelephony() {
		boolean result;
		final TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
		// manager counts as having telephony.
		result = null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}
	private String getTypeLabel(int type) {
		int id;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by setItemAs and applyAudioType are
				// accepted.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}
	private void setItemAs(int index, int type) {
		// The checks run in a fixed order: storage mounted, playlist present, valid index, not a
		// live stream, and telephony when the type is a ringtone. Each failure shows its own
		// toast. Only a track that passes them all is sent to SetRingtoneService along with the
		// playlist folder and the type.
		if(isStorageMounted()) {
			final Playlist playlistCurrent = playlist;
			if(playlistCurrent != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
							Toast.LENGTH_LONG)
							.show();
						return;
					}
					if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG)
				.show();
		}
	}
	private String buildTrackLabel(AudioItem item) {
		// Builds the share text. Example: a title "Song" whose artist is "A", album empty and year
		// "1999" gives "Song (A, 1999)". A remote item then has a space and its uri appended. An
		// item without a title uses its uri alone, and the result is wrapped in the listening_to
		// string.
		String result = "";
		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				result = item.title;
				final String composer = item.artist;
				final String artist = item.album;
				final String group = item.year;
				final boolean useComposer = composer != null && composer.length() > 0;
				final boolean useArtist = artist != null && artist.length() > 0;
				final boolean useGroup = group != null && group.length() > 0;
				boolean useName = useComposer || useArtist || useGroup;
				if(useName) {
					// Append the names in parentheses after the title
					String s = result + " (";
					if(useComposer) {
						s += composer;
						if(useArtist) {
							s += ", " + artist;
						}
						if(useGroup) {
							s += ", " + group;
						}
					} else if(useArtist) {
						s += artist;
						if(useGroup) {
							s += ", " + group;
						}
					} else {
						s += group;
					}
					result = s + ")";
				}
				if(item.isRemote()) {
					if(result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				final String name = item.uri;
				if(name != null && name.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}
	private void setTimeText(String text) {
		// The time view is looked up on first use and after onStop, which leaves it cached across
		// later calls.
		if(timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	private void setShuffleMode(Playlist.ShuffleMode value, String s) {
		// The same mode is written to both the activity's playlist and the service's, which may be
		// one object. It is persisted under PLAYLIST_MODE, which getShuffleMode reads first. A
		// null or empty message skips the toast.
		if(playlist != null) {
			playlist.shuffleMode = value;
		}
		final Playlist playlistService = null != audioService ? audioService.getPlaylist() : null;
		if(playlistService != null) {
			playlistService.shuffleMode = value;
		}
		// save to shared preferences
		final SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}
		if(s != null && s.length() > 0) {
			showToast(s);
		}
	}
	private void setRepeatMode(Playlist.RepeatMode value, String s) {
		// The service gets the mode through its setter and the playlist through its field. Loaded
		// and expanded playlists are reset to OFF by PlaylistManagerReceiver whatever is stored
		// under REPEAT_MODE.
		if(audioService != null) {
			audioService.setRepeatMode(value);
		}
		if(playlist != null) {
			playlist.repeatMode = value;
		}
		// save to shared preferences
		final SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if(s != null && s.length() > 0) {
			showToast(s);
		}
	}
	private Toast toast = null;
	/**
	 * One Toast is reused, so repeated shuffle or repeat toggles replace the shown text instead of
	 * queueing new toasts.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	@Override
	protected void onToolbarSwatchReady(int bgColor, int controlColor) {
		// A background colour of -1 leaves the controls bar as it is. The control colour is passed
		// on, and there -1 means derive the colour from the theme.
		if(bgColor != -1) {
			swatchColor = bgColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(controlColor);
	}
	private void applyThemeColor(int color) {
		// With -1 the primary colour of the toolbar theme is used when that theme resolves.
		// Otherwise accentColor keeps its previous value, and that value is applied below to the
		// play, pause and stop icons and the title and time text.
		if(color == -1) {
			final int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(id != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		accentColorAlt = accentColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(id != 0) {
			accentColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), accentColor);
		}
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if(trackTitleText != null) {
			trackTitleText.setTextColor(accentColor);
		}
		final TextView timeText = (TextView) findViewById(R.id.time_current);
		if(timeText != null) {
			timeText.setTextColor(accentColor);
		}
		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if(stopButton != null) {
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// This marks the beginning of the Radio83201-specific code
	private void loadPlaylistFile(long maxAge) {
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist. maxAge is passed through unchanged: one day normally, and 0 from
		// onCreate while a track info dialog is shown or pending.
		Intent intent = new Intent(
			"com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.action.LOAD",
			null, this, Radio83201_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83201_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The test is a reference comparison with what StreamMetadata.empty() returns. Real
		// metadata adds the song title after a blank line and builds the station block: online or
		// offline from status != 0, then listeners, peak, maximum and bitrate, one per line.
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections.
		if(metadata != null && metadata != StreamMetadata.empty()) {
			final String NL = System.getProperty("line.separator");
			String s = metadata.getSongTitle().length() > 0 ?
				item.title + NL + NL + metadata.getSongTitle() :
				item.title;
			trackInfoTitle = s;
			int id = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			s = getString(id) + NL;
			s += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ NL;
			s += getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ NL;
			s += getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ NL;
			s += getString(R.string.metadata_bitrate, metadata.bitrate);
			trackInfoShoutcast = s;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * The lookup is over, as at the start of showTrackInfo.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
	 */
	void refreshTrackInfo() {
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The task and pending item are cleared at once on the calling thread. The dialog work is
		// posted so it runs on the handler's thread. showingTrackInfo is set before showDialog,
		// because onPrepareDialog fills the views only when it is true.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUri(item.uri);
				}
			});
		}
	}
	@Override
	public final void onItemClick(int position) {
		// Default action - play the item
		if(position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_TITLE);
	}

	private void startRefreshing() {
		// When the menu item does not exist yet, as during onCreate, the request is remembered and
		// onCreateOptionsMenu expands the refresh action later.
		boolean needListener = true;
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needListener = false;
		}
		startProgressWhenReady = needListener;
	}
	private void stopRefreshing() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If we're not playing the playlist, we don't care about broadcasts
			if(!isPlayingPlaylist()) {
				return;
			}
			if("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				// Preparing and Playing show pause and stop the blinking. Stopped resets the time
				// and clears a real title. Paused shows play and blinks the time.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch(state) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						restartBlinker();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetPlayback();
						updatePlayButtons(false);
						restartBlinker();
						// The title is blanked only when it is not already the no_track text, so
						// that placeholder stays on screen.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						restartBlinker();
						break;
					case Paused:
						updatePlayButtons(false);
						pauseBlinker();
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, a real incoming
				// text is blanked unless the current status is already no_track.
				if(s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							s = "";
						}
					}
				}
				setTrackTitle(s);
			} else if("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
				// nop - non-responsive to multiple tracks
			} else if("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				// A null error message leaves the title as it is.
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nop
			} else if("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
				// nop
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver handles five manager replies: LOADED and EXPANDED install the manager's
			// playlist, NOT_LOADED falls back to expansion, ERROR may end a refresh, and SAVED
			// needs nothing.
			final String action = intent.getAction();
			final boolean playlistLoaded =
				"com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if(playlistLoaded) {
				boolean shouldRefreshServicePlaylist = true;
				// Computed against the old playlist before it is replaced. Example: with the
				// service bound and holding no playlist, or a matching one, the result is true;
				// with the service unbound, or holding an unrelated list, it is false.
				if(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					shouldRefreshServicePlaylist = false;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio83201_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					// The incoming playlist always gets repeat OFF and the stored shuffle mode. It
					// is then synced to the service, bound to the list and saved.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Update service with the new playlist
					syncPlaylist(playlist);
					// Update the view
					setupList();
					savePlaylistState();
					if(shouldRefreshServicePlaylist) {
						// audioService cannot be null here, because shouldRefreshServicePlaylist
						// is true only when the service was bound.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if(audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						pauseBlinker();
					}
				}
				return;
			}
			final boolean playlistNotLoaded =
				"com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
			if(playlistNotLoaded) {
				// A missing or too old file falls back to a full expansion, which also starts the
				// refresh progress.
				expandPlaylist();
				return;
			}
			final boolean playlistExpanded =
				"com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			if(playlistExpanded) {
				boolean shouldRefreshServicePlaylist = true;
				if(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					shouldRefreshServicePlaylist = false;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio83201_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					// Unlike LOADED, this path does not save, because expandPlaylist already asked
					// the manager to save after expanding. The refresh progress stops even when no
					// playlist arrived.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Update service with the new playlist
					syncPlaylist(playlist);
					// Update the view
					setupList();
					if(shouldRefreshServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshing();
				return;
			}
			final boolean playlistSaved =
				"com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
			if(!playlistSaved
				&& "com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING ends the refresh; other statuses are ignored. valueOf
				// throws if the STATUS extra names no PlaylistStatus.
				final String statusMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if(statusMessage != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(statusMessage);
					switch(state) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	@Override
	public void onPause () {
		super.onPause();
		// The scroll position is stored on every pause, so any later onCreate or refresh can
		// restore it.
		saveListPosition();
		retaining = false;
	}
	@Override
	public void onStop () {
		super.onStop ();
		// Save an expandable list unless the playlist manager is busy with it
		if(playlistExpandable && !Radio83201_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding, unregistering and clearing the fields together lets the next onStart bind and
		// register afresh. bindPending is reset here because a new bind is needed after onStop.
		if(serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if(cacheBound) {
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
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title and seek bar references are dropped, so they are looked up again later,
		// and a null title view makes updatePlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}
	@Override
	public void onDestroy() {
		// A running metadata lookup is cancelled so it does not report to a destroyed activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	// Permission callout
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty result array counts as a denial. The pending state is cleared after every
		// result, including codes passed on to the superclass.
		switch(requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		switch(requestCode) {
			case PERMISSIONS_REQUEST_WRITE_SETTINGS:
				// resultCode is not consulted; the permission is read again instead. On success
				// the flow continues through applyAudioType, which may still have to ask for
				// storage permission.
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingItemIndex != -1) {
						applyAudioType(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on restart. An EXPANDED status triggers a new
		// expansion, and SAVED reloads the file with a one-day age limit. Any other status does
		// nothing.
		if(playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio83201_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylistFile(PLAYLIST_REFRESH_THRESHOLD);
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The in-progress item is stored as a Parcelable, so onCreate can treat the lookup as
		// pending. The scroll offset is read from the live dialog only while it is showing. The
		// key names are read back unchanged in onCreate.
		if(pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before each display of a managed dialog. For the info dialog every section has a
		// heading, line and text; they are shown with the text when it is non-empty and hidden as
		// a group otherwise.
		switch(id) {
			case DIALOG_TRACK_INFO:
				if(showingTrackInfo && trackInfoView != null) {
					final TextView titleText =
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						final String s = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);
						titleText.setText(s);
					}
					final View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					final View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
					final View albumLine =
						trackInfoView.findViewById(R.id.album_line);
					final TextView albumText =
						(TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					final View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
					final View yearLine =
						trackInfoView.findViewById(R.id.year_line);
					final TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText =
						(TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so that it runs after layout. It is
								// restored only when a description is present, since that is the
								// only branch that scrolls.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				// Picks the lookup for the pending item. Live streams use StreamInfoTask unless
				// their uri last returned nothing, and a null answer records that uri. Assets use
				// AssetInfoTask, and everything else uses RemoteInfoTask. Each path ends in
				// showTrackInfo, which removes this progress dialog.
				final AudioItem item = pendingTrackItem;
				if(item != null) {
					if(item.type.isLiveStream()) {
						// Query the stream unless it failed before
						if(isNewUri(item.uri)) {
							pendingTrackItem = item;
							final StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
								@Override
								public void onMetadata(StreamMetadata metadata) {
									if(metadata == null) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, metadata);
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
							break;
						}
						showTrackInfo(item, StreamMetadata.empty());
						break;
					}
					pendingTrackItem = item;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onMetadata(StreamMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					if(item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							final String uri = item.uri;
							final String assetPath = playlist != null ? playlist.folder : null;
							// Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3". A null
							// or empty folder opens "a.mp3".
							final String path = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch(IOException ioe) {
							// When the asset cannot be opened, the info dialog is still shown with
							// empty metadata, posted through the handler.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
						break;
					}
					final RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				} else if(handler != null) {
					// With no pending item, as can happen after recreation, the progress dialog is
					// removed without any lookup.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;
		switch(id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset. OK and cancel both clear
				// showingTrackInfo.
				trackInfoView =
					factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder;
				builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				result = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog =  new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup and removes the
						// dialog, so the next request builds a new one. With no task running, the
						// cancel changes nothing.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent carries PLAYER_TYPE 3. The cache service is bound whenever it is not
		// yet bound, and the three receivers are registered only when their fields are null, which
		// onStop guarantees.
		if(!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver( );
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if(playlistReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Ensure that UI reflects state of the service.
		updatePlaybackUi();
	}
	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		final int id = v.getId();
		switch(id) {
			case R.id.play:
				if(audioService != null) {
					// Set the playlist in the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, Radio83201.this, audioService.getClass());
					// Set the start index
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// Set the player type
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					// Start the service
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_TITLE);
				}
				break;
			case R.id.pause:
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
						null, Radio83201.this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, Radio83201.this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service is not playing this playlist, prev and next only move the
				// playlist's index and redraw the list, without starting playback.
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
						null, Radio83201.this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
						null, Radio83201.this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// A null repeat mode counts as OFF. The cycle runs OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager is set first, because onStart registers receivers on it and always
		// runs after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio83201_activity_title);
		// Get UI control references
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if(inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The audio_main layout must contain the recycler view, because it is used here without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the label id as not yet looked up.
		if(appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}
		boolean trackInfoPending = false;
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// Intent requests apply only on a fresh start. A recreated activity neither replays
			// AutoPlayTrack nor auto-plays the first track, and a launch from the notification
			// never auto-plays the first track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		// While the manager is loading or expanding, no new request is made, and the replies to
		// the running one fill the list. A fixed list is built here at once from the resource
		// arrays.
		if(!Radio83201_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio83201_track_types, R.array.Radio83201_track_files);
			if(playlistExpandable) {
				// Fill using previously-cached items, or schedule loading
				needRefreshAction = true;
				// Example: with a track info dialog shown or pending, the age is 0; otherwise it
				// is PLAYLIST_REFRESH_THRESHOLD.
				final long age = !showingTrackInfo && !trackInfoPending ? PLAYLIST_REFRESH_THRESHOLD : 0;
				loadPlaylistFile(age);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio83201/radio_playlist_21";
				final Playlist.PlaylistExpander filled = expander.addTracks(
					this,
					R.array.Radio83201_track_files,
					R.array.Radio83201_track_titles,
					R.array.Radio83201_track_descriptions,
					R.array.Radio83201_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				this.playlist = filled.build();
				setupList();
			}
		} else {
			if(savedInstanceState == null) {
				// Flags restored from a saved state are kept. Only a fresh create works them out
				// from the resources.
				needRefreshAction = Playlist.isExpandable(
					this, R.array.Radio83201_track_types, R.array.Radio83201_track_files);
				playlistExpandable = needRefreshAction;
			}
			if(Radio83201_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id. Track info is offered only when the row
		// has an item, and the ringtone entry also requires telephony.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(showRingtoneItem && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(showNotificationItem) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmItem) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(showShareItem) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 marks a menu item that is not one of these row entries, so it goes to
		// the superclass.
		final int position = item.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(item);
		}
		final int group = item.getGroupId();
		switch(group) {
			case CONTEXT_MENU_TRACK_INFO:
				if(playlist != null) {
					AudioItem item7 = playlist.getItem(position);
					if(item7 != null) {
						pendingTrackItem = item7;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				// Each sound type first makes sure settings can be written, then goes through
				// applyAudioType, which handles the storage permission.
				if(showRingtoneItem) {
					if(canWriteSettings()) {
						applyAudioType(PERMISSIONS_REQUEST_SET_RINGTONE, position);
						break;
					}
					requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, position);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if(showNotificationItem) {
					if(canWriteSettings()) {
						applyAudioType(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
						break;
					}
					requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
				}
				break;
			case CONTEXT_MENU_ALARM:
				if(showAlarmItem) {
					if(canWriteSettings()) {
						applyAudioType(PERMISSIONS_REQUEST_SET_ALARM, position);
						break;
					}
					requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, position);
				}
				break;
			case CONTEXT_MENU_SHARE: {
				if(!showShareItem) {
					break;
				}
				Intent shareIntent = null;
				if(playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						final String label = buildTrackLabel(item2);
						// An empty label falls back to a listening_to message that names the app.
						final String message = label.length() == 0 ?
							getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : label;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if(playlist != null) {
					final AudioItem item3 = playlist.getItem(position);
					if(item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
						// The play intent carries the track index, playlist id, manager action
						// prefix, optional title and a PendingIntent that reloads the playlist
						// JSON, and it is handed to the cache download as its autoplay request.
						// Two calls to RequestCodes.next() keep the two PendingIntents separate.
						// Live streams and items that cannot be downloaded are skipped.
						final int requestCode = RequestCodes.next();
						final Playlist playlistCurrent = playlist;
						final String title = item3.title;
						// Intent that plays the track once it has been downloaded
						final Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
						if(playlistCurrent != null) {
							playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlistCurrent.id);
						}
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
							Radio83201_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
						}
						final Intent loadIntent = Radio83201_PlaylistManager.createLoadIntent(this,
							"Radio83201_playlist.json");
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingIntent != null) {
							if(cacheService != null) {
								// With the cache service bound, the download is requested
								// directly; otherwise a DOWNLOAD intent carrying the same autoplay
								// PendingIntent starts the service.
								cacheService.download(item3.uri, false, true, pendingIntent);
							} else {
								final Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item3.uri);
								downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_TITLE);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD:
				if(playlist != null) {
					final AudioItem item4 = playlist.getItem(position);
					if(item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
						if(cacheService == null) {
							final Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item4.uri);
							downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.requestDownload(item4.uri);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if(playlist != null && cacheService != null) {
					final AudioItem item5 = playlist.getItem(position);
					if(item5 != null) {
						cacheService.cancelDownload(item5.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_AFTER_OFFLINE:
			case CONTEXT_MENU_PLAY:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_TITLE);
				break;
			case CONTEXT_MENU_PAUSE:
				// Only when the item is the current track of the playing playlist
				if(audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
						null, Radio83201.this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_STOP:
				// Only when the item is the current track of the playing playlist
				if(audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
						null, Radio83201.this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_RESTART: {
				boolean needUpdateList = false;
				if(audioService != null && playlist != null) {
					// The current row of the playing playlist is rewound in the service and its
					// cached progress is zeroed. Any other row only has its cached progress
					// zeroed, which needs a bound cache service.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Restart the current item
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						needUpdateList = true;
					} else if(cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						needUpdateList = true;
					}
					if(needUpdateList) {
						final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if(listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_DELETE_OFFLINE_FILE:
				if(playlist != null) {
					final AudioItem item6 = playlist.getItem(position);
					if(item6 != null) {
						if(cacheService == null) {
							final Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item6.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteDownload(item6.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its checks let nothing happen.
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(!showShareAction) {
			menu.removeItem(R.id.share);
		} else {
			final MenuItem share = menu.findItem(R.id.share);
			if(share != null) {
				// Share always appears as a toolbar action with its own icon.
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		// The refresh item is kept only when needRefreshAction is set. A refresh that started
		// before the menu existed is shown now.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Add the system menu options
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch(item.getItemId()) {
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", ANALYTICS_ACTIVITY_TITLE);
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, Radio83201.this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share: {
				String trackTitle = "";
				// The share text prefers the service's now-playing text, with a remote item's uri
				// appended. Without a track it uses the label of the playlist's current item, and
				// failing both it names the app.
				if(audioService != null && audioService.hasTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.isRemote()) {
						if(trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += item2.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					trackTitle = buildTrackLabel(playlist.getCurrentItem());
				}
				final String message = trackTitle.length() == 0 ?
					getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : trackTitle;
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so the superclass also sees them. The
				// repeat entries count as handled only when a playlist exists.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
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
		}
	    return handled || super.onOptionsItemSelected(item);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Supplies audio_main as the layout, which must hold the views that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
