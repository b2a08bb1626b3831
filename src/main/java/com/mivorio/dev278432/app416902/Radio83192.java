/*
 * Shows a radio playlist screen: it builds or loads a playlist of tracks from resource arrays,
 * lists it in a RecyclerView, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies of tracks. Button taps, row clicks and context-menu
 * choices become service intents. Results come back as local broadcasts, which the inner receivers
 * turn into title, seek-bar, blinking-time and play/pause updates. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the service
 * fields are null until the first connection arrives. Track-info lookups run as async tasks that
 * fill the trackInfo fields read by dialog 2, with dialog 3 as the wait spinner.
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

public class Radio83192
extends
MivorioActivity
implements
View.OnClickListener,
PlaylistAdapter2.ItemClickListener,
PlaylistAdapter2.ContextMenuListener {
private static boolean firstRun = true;
/**
 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
 * parent.
 */
private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
/**
 * Reposts itself every second only while the service reports playing, so it stops on its own once
 * playback ends; updateNowPlaying starts it.
 */
private Runnable progressUpdater;
private ServiceConnection audioServiceConnection;
/**
 * True from the audio onServiceConnected until onServiceDisconnected or onStop; onStop unbinds
 * only when it is set.
 */
private boolean serviceBound;
private ServiceConnection cacheServiceConnection;
/**
 * The three receiver fields are non-null only between onStart and onStop; null means the receiver
 * is not registered with broadcastManager.
 */
private AudioServiceReceiver audioServiceReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
private SetRingtoneReceiver setRingtoneReceiver;
private LocalBroadcastManager broadcastManager;
/**
 * The list shown on screen. When the service already holds the same list, this field is switched
 * to the service's own instance, so index and mode changes made here reach the service directly.
 */
private Playlist playlist;
private AudioService audioService;
private AudioCacheService audioCacheService;
/**
 * Re-read from PodcastPreferences on every onStart; the constructor default holds only until then.
 */
private PlayerType playerType;
private TextView trackTitleView;
private TextView timeCurrentView;
private SeekBar seekBar;
private boolean cacheBound;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
protected LinearLayoutManager layoutManager;
protected RecyclerView recyclerView;
private boolean shareMenuEnabled;
/**
 * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
 * recreation through the saved state. It is compared against the no_track string to decide whether
 * a stop clears the title.
 */
private String statusText;
/**
 * Set only by onCreateOptionsMenu when refreshNeeded holds; while it is null, showRefreshAction
 * records the request in progressPending instead.
 */
private MenuItem refreshItem;
private Toast toast;
private int primaryColor;
private int secondaryColor;
private int toolbarColor;
int accentColor;
/**
 * Set when a bind is requested and cleared in onStop, so onStart does not issue a second bind
 * while the first is still connecting.
 */
private boolean serviceBinding;
/**
 * These four flags gate both the context-menu entries and the handlers in onContextItemSelected;
 * the constructor starts ringtone, notification and alarm off and share on.
 */
private boolean ringtoneAllowed;
private boolean notificationAllowed;
private boolean alarmAllowed;
private boolean shareAllowed;
/**
 * True only on a fresh launch that did not come from a notification; it is consumed once by
 * whichever of onServiceConnected or refreshList finds both a playlist and a service.
 */
private boolean autoPlayPending;
private View trackInfoView;
/**
 * True while dialog 2 is up; its OK button and cancel clear it. It is saved so the dialog's
 * contents can be rebuilt after recreation.
 */
boolean showingTrackInfo;
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * A stream uri equal to this value skips the network lookup in onPrepareDialog and shows the info
 * dialog with empty metadata instead.
 */
volatile String lastBadHtml;
/**
 * The running info lookup; dialog 3's cancel and onDestroy cancel it.
 */
TrackInfoTask pendingTask;
/**
 * Item whose info is being fetched. It is saved as a parcelable, and a non-null value after
 * recreation counts as a lookup still in progress.
 */
AudioItem trackInfoItem;
/**
 * Records that the refresh animation was asked for before the menu item existed;
 * onCreateOptionsMenu starts it later.
 */
private boolean progressPending;
private boolean refreshNeeded;
private boolean playlistExpandable;
private boolean pausedInBackground;
/**
 * Index from the launch intent's AutoPlayTrack extra; -1 means none. It takes precedence over
 * autoPlayPending.
 */
private int pendingAutoPlayTrack;
private boolean blinkState;
/**
 * Created in the constructor, so it posts to the thread that built the activity; task callbacks
 * use it to change dialogs from there.
 */
private final Handler handler;
private BlinkTimer progressBlinker;
/**
 * Cancelled and cleared in onStop so a sync pass does not outlive the bound services.
 */
private CacheSyncTask cacheTask;
private int lastRotation;

private CacheListener pendingAction;
/**
 * pendingRequestCode and pendingTrackIndex carry a ringtone, notification or alarm choice across
 * the permission dialog, the system permission request and the write-settings screen; -1 in either
 * means nothing is pending.
 */
private int pendingRequestCode;
private int pendingTrackIndex;

// Preferences that we keep
private static final String PREF_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
/**
 * Written by setRepeatMode to the shared preferences file, while playlists built in this class
 * always start with repeat OFF.
 */
private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";

/**
 * Reconciles each playlist item's cache record with the files on disk and, when the audio service
 * is bound, with its playback state, off the main thread. doInBackground returns a Boolean telling
 * whether any record changed, and onPostExecute uses it to redraw the list. The activity field
 * must be set before execute, because every step reads through it.
 */
final class CacheSyncTask
extends
AsyncTask {
	Radio83192 activity;

	/**
	 * The first branch, taken when the audio service is bound, also rewrites PLAYING, STREAMING
	 * and PAUSED states; the second checks only that finished files still exist. Each loop
	 * re-checks isCancelled so onStop can end the pass between items.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		Playlist playlist = this.activity.playlist;
		boolean changed = false;
		if (playlist != null && this.activity.audioCacheService != null) {
			// When storageReady is false, every complete record is marked incomplete and every
			// DOWNLOADED one is reset to NONE, because isCachedFileAvailable is never asked.
			boolean storageReady = NetworkState.isAvailable();
			boolean downloadAllowed = NetworkState.isDownloadAllowed();
			if (this.activity.audioService != null) {
				boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
				// On another playlist, comparing with AudioItem.empty() makes isCurrent false for
				// every row, so all rows are treated as not playing.
				AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = this.activity.playlist.size();
				for (int i = 0; i < size && !this.isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String fromUri = item.uri;
					boolean isCurrent = item.isSameAs(currentItem);
					if (this.activity.audioCacheService.isInCache(fromUri)) {
						CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
						// A record flagged complete whose file is gone is marked incomplete, so
						// the row stops offering the cached copy.
						if (cacheItem.complete) {
							if (!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
								this.activity.audioCacheService.setComplete(fromUri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
								this.activity.audioCacheService.setComplete(fromUri, true);
							} else {
								this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued items are requested again only when downloads are allowed, and
						// only for downloadable tracks that are not live streams.
						if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								this.activity.audioCacheService.requestDownload(item.uri);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								&& (!isCurrentPlaylist || !isCurrent)) {
							this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The current row's state is taken from the service. If the service is neither
					// playing nor paused, for example stopped, the continue leaves the record as
					// it is and changed is not set.
					if (isCurrentPlaylist && isCurrent) {
						CacheItem.CacheState newState;
						if (this.activity.audioService.isPlaying()) {
							newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						} else {
							if (!this.activity.audioService.isPaused()) {
								continue;
							}
							newState = CacheItem.CacheState.PAUSED;
						}
						this.activity.audioCacheService.setStatus(fromUri, newState);
						changed = true;
					}
				}
			} else {
				int size = this.activity.playlist.size();
				for (int i = 0; i < size && !this.isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String fromUri = item.uri;
					if (!this.activity.audioCacheService.isInCache(fromUri)) {
						continue;
					}
					CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
					if (cacheItem.complete) {
						if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
							continue;
						}
						this.activity.audioCacheService.setComplete(fromUri, false);
					} else {
						if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
							continue;
						}
						if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
							this.activity.audioCacheService.setComplete(fromUri, true);
						} else {
							this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
						}
					}
					changed = true;
				}
			}
		} else if (this.activity.playlist != null) {
			AudioCacheService audioCacheService = this.activity.audioCacheService;
		}
		return changed;
	}

	@Override
	protected final void onCancelled() {
	}

	/**
	 * Redraws only when the task was not cancelled, something changed and the list exists; a
	 * cancelled pass changes nothing on screen.
	 */
	@Override
	protected final void onPostExecute(Object object) {
		Boolean changed = (Boolean) object;
		if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
			RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}

public class SetRingtoneReceiver
extends
BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
		}
	}
}

/**
 * Turns playlist-manager broadcasts into screen state. A loaded or expanded playlist is taken from
 * the manager's static current playlist, forced to repeat OFF with the saved shuffle mode, synced
 * with the service and shown. A not-loaded result starts an expansion from the resource arrays,
 * and an expansion error stops the refresh animation.
 */
public class PlaylistManagerReceiver
extends
BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean playlistLoaded = "com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
		boolean useThisPlaylist = true;
		if (playlistLoaded) {
			// The && binds tighter than the ||, so the test reads: no service, or a service
			// holding a different non-null playlist. A service with no playlist at all keeps
			// useThisPlaylist true, and true also implies audioService is non-null for the call
			// below.
			if (Radio83192.this.audioService == null
					|| Radio83192.this.audioService.getPlaylist() != null
					&& !Radio83192.this.audioService.getPlaylist().isSameAs(Radio83192.this.playlist)) {
				useThisPlaylist = false;
			}
			// Repeat is always reset to OFF here, whatever the loaded list or the stored
			// preference says.
			Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode newShuffleMode = Radio83192.this.getPlaylistMode();
			Playlist newPlaylist = Radio83192_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				Radio83192.this.playlist = newPlaylist;
				Radio83192.this.playlist.repeatMode = newRepeatMode;
				Radio83192.this.playlist.shuffleMode = newShuffleMode;
				// this.playlist already points at the new list, so the comparison inside
				// syncServicePlaylist is made against the new list.
				Radio83192.this.syncServicePlaylist(Radio83192.this.playlist);
				Radio83192.this.refreshList();
				// Writing back after a load also publishes this list as the manager's current
				// playlist.
				Radio83192.this.savePlaylist();
				if (useThisPlaylist) {
					Radio83192.this.audioService.setPlaylist(Radio83192.this.playlist);
					Radio83192.this.audioService.playerType = 3;
				}
				Radio83192.this.updateNowPlaying();
				// A service paused on this playlist gets the blinking time back, since the blink
				// state is not kept across list replacement.
				if (Radio83192.this.audioService != null && Radio83192.this.isPlayingThisPlaylist()
						&& Radio83192.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					Radio83192.this.startBlinking();
				}
			}
			return;
		}
		// No saved playlist could be used, so it is built afresh from the resource arrays.
		if ("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			Radio83192.this.expandPlaylist();
			return;
		}
		// Same handling as a load, without saving here: the expand request already asked the
		// manager to save after expanding.
		if ("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (Radio83192.this.audioService == null
					|| Radio83192.this.audioService.getPlaylist() != null
					&& !Radio83192.this.audioService.getPlaylist().isSameAs(Radio83192.this.playlist)) {
				useThisPlaylist = false;
			}
			Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode newShuffleMode = Radio83192.this.getPlaylistMode();
			Playlist newPlaylist = Radio83192_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				Radio83192.this.playlist = newPlaylist;
				Radio83192.this.playlist.repeatMode = newRepeatMode;
				Radio83192.this.playlist.shuffleMode = newShuffleMode;
				Radio83192.this.syncServicePlaylist(Radio83192.this.playlist);
				Radio83192.this.refreshList();
				if (useThisPlaylist) {
					Radio83192.this.audioService.setPlaylist(Radio83192.this.playlist);
					Radio83192.this.audioService.playerType = 3;
				}
			}
			Radio83192.this.hideRefreshAction();
			return;
		}
		// Only ERROR carries a status; PlaylistStatus.valueOf throws IllegalArgumentException if
		// the extra names no constant.
		if (!"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						Radio83192.this.hideRefreshAction();
						break;
					default:
						break;
				}
			}
		}
	}
}

public class AudioCacheServiceReceiver
extends
BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

/**
 * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the bound
 * service is playing this playlist, so another screen's playback never changes these views.
 */
public class AudioServiceReceiver
extends
BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!Radio83192.this.isPlayingThisPlaylist()) {
			return;
		}
		if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
			intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
			// Enum.valueOf throws NullPointerException when the STATE extra is missing, so every
			// STATE_CHANGED sender must include it.
			switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing shows the pause button at once, stops blinking and zeroes the seek bar
				// and time before any position arrives.
				case Preparing:
					if (Radio83192.this.audioService != null) {
						Radio83192.this.setTrackTitle(Radio83192.this.audioService.getNowPlayingText());
					}
					Radio83192.this.updatePlayPauseButtons(true);
					Radio83192.this.stopBlinking();
					if (Radio83192.this.seekBar != null) {
						Radio83192.this.seekBar.setProgress(0);
					}
					Radio83192.this.setCurrentTime("0:00");
					break;
				// A stop clears the title, unless it currently shows the no_track text, which is
				// kept.
				case Stopped:
					Radio83192.this.resetProgress();
					Radio83192.this.updatePlayPauseButtons(false);
					Radio83192.this.stopBlinking();
					if (Radio83192.this.statusText != null
							&& !Radio83192.this.statusText.equals(Radio83192.this.getString(R.string.no_track))) {
						Radio83192.this.setTrackTitle("");
					}
					break;
				case Playing:
					Radio83192.this.updateNowPlaying();
					Radio83192.this.updatePlayPauseButtons(true);
					Radio83192.this.stopBlinking();
					break;
				// Paused keeps the last position on screen but blinks it.
				case Paused:
					Radio83192.this.updatePlayPauseButtons(false);
					Radio83192.this.startBlinking();
					break;
				default:
					break;
			}
			// Every state change redraws the rows so their play indicators follow; recyclerView is
			// assumed set by onCreate.
			RecyclerView.Adapter adapter = Radio83192.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		// The seek bar is optional; without it only the time text follows the position.
		if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
			if (Radio83192.this.seekBar != null) {
				int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
				Radio83192.this.seekBar.setProgress(position);
				Radio83192.this.setCurrentTime(TimeFormatter.format(position));
				return;
			}
			int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
			Radio83192.this.setCurrentTime(TimeFormatter.format(position));
			return;
		}
		// An empty or missing text becomes the no_track string. A non-empty text arriving while
		// the service is stopped is blanked, unless the title already shows no_track.
		if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
			if (nowPlaying != null && nowPlaying.length() != 0) {
				if (Radio83192.this.audioService != null
						&& Radio83192.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio83192.this.statusText != null
						&& !Radio83192.this.statusText.equals(Radio83192.this.getString(R.string.no_track))) {
					nowPlaying = "";
				}
			} else {
				nowPlaying = Radio83192.this.getString(R.string.no_track);
			}
			Radio83192.this.setTrackTitle(nowPlaying);
			return;
		}
		// TRACK_CHANGED needs no handling here; an ERROR shows its message in the title line when
		// one is supplied.
		if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
			String desc = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
			if (desc != null) {
				Radio83192.this.setTrackTitle(desc);
			}
		}
	}
}

/**
 * Sets defaults in which -1 marks nothing pending for the request code, track index, autoplay
 * track and rotation, while an accentColor of -1 is resolved in onCreate. The service connections
 * and timers are built here so they exist before onStart binds.
 */
public Radio83192() {
	super();
	this.primaryColor = -536870913;
	this.secondaryColor = -536870913;
	this.accentColor = -1;
	this.pendingRequestCode = -1;
	this.pendingTrackIndex = -1;
	this.playerType = PlayerType.STREAM;
	this.toast = null;
	this.serviceBound = false;
	this.serviceBinding = false;
	this.ringtoneAllowed = false;
	this.notificationAllowed = false;
	this.alarmAllowed = false;
	this.shareAllowed = true;
	this.shareMenuEnabled = true;
	this.blinkState = false;
	this.handler = new Handler();
	this.lastRotation = -1;
	this.pendingAutoPlayTrack = -1;
	// Runs on each connection to AudioService: it shows the current track, resumes blinking when
	// paused, reconciles playlists and then performs any pending autoplay.
	this.audioServiceConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service comes from the binder's serviceRef and can be null, so every use below
			// checks it, although serviceBound is set either way.
			Radio83192.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			Radio83192.this.serviceBound = true;
			Radio83192.this.updateNowPlaying();
			if (Radio83192.this.audioService != null && Radio83192.this.isPlayingThisPlaylist()
					&& Radio83192.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio83192.this.startBlinking();
			}
			// A service already holding this same list supplies its instance, which then also
			// drives the adapter; a service with no list or an empty one is given ours. A service
			// busy with a different, non-empty list is left alone.
			if (Radio83192.this.playlist != null && Radio83192.this.audioService != null) {
				Playlist servicePlaylist = Radio83192.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Radio83192.this.playlist.isSameAs(servicePlaylist)) {
						Radio83192.this.playlist = servicePlaylist;
						Radio83192.this.audioService.playerType = 3;
						Radio83192.this.audioService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) Radio83192.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Radio83192.this.audioService.setPlaylist(Radio83192.this.playlist);
					Radio83192.this.audioService.playerType = 3;
					Radio83192.this.audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent wins over the generic
				// play-first-track request. As in refreshList, either starts only when the service
				// is stopped, or paused on some other playlist. Both flags are cleared so
				// refreshList will not start playback a second time.
				boolean isServicePlaylist = Radio83192.this.playlist.isSameAs(Radio83192.this.audioService.getPlaylist());
				// For example, stopped gives true, paused on another playlist gives true, paused
				// on this playlist gives false, and playing anything gives false, so a running
				// track is never interrupted.
				boolean mayAutoPlay = Radio83192.this.audioService.isStopped()
						|| Radio83192.this.audioService.isPaused() && !isServicePlaylist;
				if (Radio83192.this.pendingAutoPlayTrack >= 0) {
					if (mayAutoPlay) {
						Radio83192.this.playTrack(Radio83192.this.pendingAutoPlayTrack);
					}
					Radio83192.this.pendingAutoPlayTrack = -1;
					Radio83192.this.autoPlayPending = false;
					return;
				}
				if (Radio83192.this.autoPlayPending) {
					if (mayAutoPlay) {
						Radio83192.this.playTrack(0);
					}
					Radio83192.this.autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Radio83192.this.serviceBound = false;
		}
	};
	// On every connection switchFile("audio_cache.dat") is called before
	// mergeAndDelete("Radio83192_cache.dat"), in this fixed order.
	this.cacheServiceConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			Radio83192.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
			Radio83192.this.cacheBound = true;
			Radio83192.this.audioCacheService.switchFile("audio_cache.dat");
			Radio83192.this.audioCacheService.mergeAndDelete(
					"Radio83192_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Radio83192.this.cacheBound = false;
			Radio83192.this.pendingAction = null;
		}
	};
	// BlinkTimer runs this runnable repeatedly between start and stop; each run flips blinkState,
	// so the visibility alternates.
	this.progressBlinker = new BlinkTimer(new Runnable(){

		@Override
		public final void run() {
			if (Radio83192.this.timeCurrentView != null) {
				TextView textView = Radio83192.this.timeCurrentView;
				// Visibility alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the
				// view's space, so the controls do not shift while blinking.
				int n = Radio83192.this.blinkState ? 0 : 4;
				textView.setVisibility(n);
				Radio83192.this.blinkState = !Radio83192.this.blinkState;
			}
		}

	});
	// When the position is -1 the time shows "0:00". The runnable is reposted on the seek bar when
	// there is one and on the time view otherwise, one second later, and only while the service is
	// playing.
	this.progressUpdater = new Runnable(){

		@Override
		public final void run() {
			int position;
			if (Radio83192.this.audioService == null) {
				return;
			}
			if (Radio83192.this.seekBar != null) {
				position = Radio83192.this.audioService.getPosition();
				if (position != -1) {
					Radio83192.this.seekBar.setProgress(position);
					Radio83192.this.setCurrentTime(TimeFormatter.format(position));
				} else {
					Radio83192.this.seekBar.setProgress(position);
					Radio83192.this.setCurrentTime("0:00");
				}
				if (Radio83192.this.audioService.isPlaying()) {
					Radio83192.this.seekBar.postDelayed(this, 1000L);
				}
			} else {
				position = Radio83192.this.audioService.getPosition();
				if (position != -1) {
					Radio83192.this.setCurrentTime(TimeFormatter.format(position));
				} else {
					Radio83192.this.setCurrentTime("0:00");
				}
				if (Radio83192.this.audioService.isPlaying()) {
					Radio83192.this.timeCurrentView.postDelayed(this, 1000L);
				}
			}
		}

	};
}

/**
 * Records the request, then makes sure storage write permission is held. If it is missing, it asks
 * for it, with an explanation dialog first when the system advises one, and returns; the answer
 * arrives in onRequestPermissionsResult under the same request code. With permission held, request
 * codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
 */
private void setAsSound(int requestCode, int index) {
	this.pendingRequestCode = requestCode;
	this.pendingTrackIndex = index;
	// This branch runs when storage write permission is missing.
	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
		// Both dialog buttons share this callback. The negative button (-2) and any other value
		// drop the pending choice, and the positive button (-1) asks for the permission using the
		// stored request code.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case -2: {
							Radio83192.this.pendingRequestCode = -1;
							Radio83192.this.pendingTrackIndex = -1;
							return;
						}
						case -1: {
							ActivityCompat.requestPermissions(Radio83192.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio83192.this.pendingRequestCode);
							return;
						}
						default: {
							Radio83192.this.pendingRequestCode = -1;
							Radio83192.this.pendingTrackIndex = -1;
							return;
						}
					}
				}
			}, new DialogInterface.OnCancelListener(){

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Radio83192.this.pendingRequestCode = -1;
					Radio83192.this.pendingTrackIndex = -1;
				}
			});
			return;
		}
		// No explanation is needed, so the system request is made directly.
		ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
		return;
	}
	// For example, request code 3 calls setAsRingtone(index, 4), the alarm type; an unknown code
	// does nothing, but the pending fields are still cleared below.
	switch (requestCode) {
		default: {
			break;
		}
		case 1: {
			this.setAsRingtone(index, 1);
			break;
		}
		case 2: {
			this.setAsRingtone(index, 2);
			break;
		}
		case 3: {
			this.setAsRingtone(index, 4);
			break;
		}
	}
	this.pendingRequestCode = -1;
	this.pendingTrackIndex = -1;
}

/**
 * Negative positions, such as a row with no adapter position, are ignored; otherwise the row plays
 * and a play event is logged.
 */
@Override
public final void onItemClick(int rowPosition) {
	if (rowPosition < 0) {
		return;
	}
	this.playTrack(rowPosition);
	getEventName();
	this.getActivityTitleForAnalytics();
	Analytics.logEvent("Radio", "Play", "Radio83192");
}

/**
 * The group id encodes the action and the item id the row, and onContextItemSelected decodes both.
 * The info entry appears only for a real item, and the ringtone entry only on devices with
 * telephony.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int rowPosition) {
	if (this.playlist != null && this.playlist.isValidIndex(rowPosition)) {
		AudioItem audioItem = this.playlist.getItem(rowPosition);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, rowPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.ringtoneAllowed && this.hasTelephony()) {
			menu.add(1, rowPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationAllowed) {
			menu.add(2, rowPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmAllowed) {
			menu.add(3, rowPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareAllowed) {
			menu.add(4, rowPosition, 0, R.string.audio_context_menu_share);
		}
	}
}

@Override
protected String getActivityTitleForAnalytics() {
	return this.getString(R.string.Radio83192_activity_title);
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
	return this.getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
	return false;
}

@Override
protected boolean isParentReachable() {
	return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

/**
 * Request 50 comes from the write-settings screen opened by requestWriteSettingsPermission. If the
 * permission is now held and a choice is pending, it resumes through setAsSound, which may still
 * ask for storage permission; otherwise the choice is dropped.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == 50) {
		if (this.canWriteSettings()) {
			if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
				this.setAsSound(this.pendingRequestCode, this.pendingTrackIndex);
			}
		} else {
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

/**
 * Play, pause and stop send intents to the bound service and do nothing without one. Previous and
 * next go through the service only when it is playing this playlist; otherwise they move this
 * list's cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
 * to OFF.
 */
@Override
public void onClick(View view) {
	if (view == null) {
		return;
	}
	int id = view.getId();
	if (id == R.id.play) {
		if (this.audioService == null) {
			return;
		}
		// The list is handed to the service before the intent, so TRACK_INDEX refers to this list;
		// with no list the index sent is 0.
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerType = 3;
		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
		this.startService(intent);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83192");
	} else if (id == R.id.pause) {
		if (this.audioService == null) {
			return;
		}
		this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
	} else if (id == R.id.stop) {
		if (this.audioService == null) {
			return;
		}
		this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
	} else if (id == R.id.prev) {
		if (this.isPlayingThisPlaylist()) {
			this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
		} else if (this.playlist != null) {
			this.playlist.previous();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (id == R.id.next) {
		if (this.isPlayingThisPlaylist()) {
			this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
		} else if (this.playlist != null) {
			this.playlist.next(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (id == R.id.indicator_shuffle) {
		Playlist.ShuffleMode playlistMode = this.getPlaylistMode();
		if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
		} else {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
		}
	} else if (id == R.id.indicator_repeat) {
		// A missing playlist counts as OFF, so the first tap selects ONE_TRACK, and setRepeatMode
		// still updates the service and preferences.
		Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
		switch (repeatMode) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
		}
	}
}

/**
 * An item id of -1 carries no row, so the menu item is left to the superclass.
 */
@Override
public boolean onContextItemSelected(MenuItem menuItem) {
	int itemIndex = menuItem.getItemId();
	if (itemIndex == -1) {
		return super.onContextItemSelected(menuItem);
	}
	int group = menuItem.getGroupId();
	// Group 6 stores the item and shows dialog 3; onPrepareDialog for that dialog starts the
	// actual lookup.
	if (group == 6) {
		if (this.playlist != null) {
			AudioItem audioItem = this.playlist.getItem(itemIndex);
			if (audioItem != null) {
				this.trackInfoItem = audioItem;
				this.showDialog(3);
			}
		}
		return true;
	}
	Intent intent = null;
	switch (group) {
		// Groups 1 to 3 do nothing unless their flag allows it. Without write-settings permission
		// the choice goes through requestWriteSettingsPermission and comes back through
		// onActivityResult with request 50.
		case 1: {
			if (!this.ringtoneAllowed) {
				return true;
			}
			if (this.canWriteSettings()) {
				this.setAsSound(1, itemIndex);
			} else {
				this.requestWriteSettingsPermission(1, itemIndex);
			}
			return true;
		}
		case 2: {
			if (!this.notificationAllowed) {
				return true;
			}
			if (this.canWriteSettings()) {
				this.setAsSound(2, itemIndex);
			} else {
				this.requestWriteSettingsPermission(2, itemIndex);
			}
			return true;
		}
		case 3: {
			if (!this.alarmAllowed) {
				return true;
			}
			if (this.canWriteSettings()) {
				this.setAsSound(3, itemIndex);
			} else {
				this.requestWriteSettingsPermission(3, itemIndex);
			}
			return true;
		}
		// Shares a plain-text description of the row's track; an empty description falls back to
		// the listening_to text with the app name.
		case 4: {
			if (!this.shareAllowed) {
				return true;
			}
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemIndex);
				if (audioItem != null) {
					String text = this.buildNowPlayingText(audioItem);
					if (text.length() == 0) {
						text = this.getString(R.string.listening_to, AppLabels.getAppName(this, this.accentColor));
					}
					intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", text);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				this.startActivity(intent);
			}
			return true;
		}
		// Downloads the track and plays it afterwards. A PLAY intent for AudioService, carrying
		// the row index, playlist id and a nested pending LOAD intent for the playlist file, is
		// wrapped in a PendingIntent and given to the cache service. When the cache service is not
		// bound, the same request goes out as a DOWNLOAD service intent. Live streams and
		// non-downloadable items are skipped.
		case 11: {
			if (this.playlist == null) {
				return true;
			}
			AudioItem audioItem = this.playlist.getItem(itemIndex);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				return true;
			}
			// Extras are not part of a PendingIntent's identity, and with flags 0 an existing
			// match is returned with its old extras, so the request code is what keeps one track's
			// play intent apart from another's.
			int requestCode = RequestCodes.next();
			Playlist playlist = this.playlist;
			String title = audioItem.title;
			Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemIndex);
			playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			if (playlist != null) {
				playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlist.id);
			}
			playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83192_PlaylistManager.getKeyPrefix());
			if ((title != null) && (!title.isEmpty())) {
				playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
			}
			Intent loadIntent = Radio83192_PlaylistManager.createLoadIntent(this, "Radio83192_playlist.json");
			playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (pendingIntent != null) {
				if (this.audioCacheService != null) {
					this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
				} else {
					Intent svcIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
					svcIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
					svcIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
					this.startService(svcIntent);
				}
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio83192");
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		// Download without playing, either through the bound cache service or through a DOWNLOAD
		// service intent when it is not bound.
		case 12: {
			if (this.playlist == null) {
				return true;
			}
			AudioItem audioItem = this.playlist.getItem(itemIndex);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				return true;
			}
			if (this.audioCacheService == null) {
				Intent svcIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
				svcIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
				this.startService(svcIntent);
			} else {
				this.audioCacheService.requestDownload(audioItem.uri);
			}
			return true;
		}
		// Cancelling is possible only through the bound cache service; without it this choice does
		// nothing.
		case 13: {
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(itemIndex);
				if (audioItem != null) {
					this.audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		}
		case 14:
		case 15: {
			this.playTrack(itemIndex);
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio83192");
			return true;
		}
		// Pause and stop act only when this row is the service's current track in this same
		// playlist, so another row's menu cannot stop unrelated playback.
		case 16: {
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
			return true;
		}
		case 17: {
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			return true;
		}
		// Resetting the current row also rewinds the service; any other row only has its stored
		// cache progress set to 0, and only when the cache service is bound. The list is redrawn
		// only when something was reset.
		case 18: {
			if ((this.audioService == null) || (this.playlist == null)) {
				return true;
			}
			boolean changed = false;
			if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				this.audioService.resetPosition();
				if (this.audioCacheService != null) {
					this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
				}
				changed = true;
			} else if (this.audioCacheService != null) {
				this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
				changed = true;
			}
			if (changed) {
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return true;
		}
		// Deletes the cached copy, through the bound cache service or through a DELETE service
		// intent when it is not bound.
		case 19: {
			if (this.playlist == null) {
				return true;
			}
			AudioItem audioItem = this.playlist.getItem(itemIndex);
			if (audioItem == null) {
				return true;
			}
			if (this.audioCacheService == null) {
				Intent svcIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
				this.startService(svcIntent);
			} else {
				this.audioCacheService.deleteDownload(audioItem.uri);
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
	}
}

/**
 * Inflates the controls and the list, restores the saved state, reads the autoplay request and
 * decides where the playlist comes from: a fresh load or expansion, resource arrays built on the
 * spot, or a manager already at work, whose result will arrive as a broadcast.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	this.setToolbarTitle(R.string.Radio83192_activity_title);
	// The stub is replaced by the radio_controls layout; an inflated id of -1 (View.NO_ID) leaves
	// the inflated root with its own id.
	ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
	if (musicControls != null) {
		musicControls.setLayoutResource(R.layout.radio_controls);
		musicControls.setInflatedId(-1);
		View inflatedControls = musicControls.inflate();
		if (inflatedControls == null) {
			musicControls.setVisibility(View.GONE);
		}
	}
	if (this.playButton == null) {
		this.playButton = (ImageButton) this.findViewById(R.id.play);
	}
	if (this.playButton != null) {
		this.playButton.setOnClickListener(this);
	}
	if (this.pauseButton == null) {
		this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
	}
	if (this.pauseButton != null) {
		this.pauseButton.setOnClickListener(this);
	}
	if (this.stopButton == null) {
		this.stopButton = (ImageButton) this.findViewById(R.id.stop);
	}
	if (this.stopButton != null) {
		this.stopButton.setOnClickListener(this);
	}
	// The layout must contain the recycler, since it is used without a null check here and in many
	// handlers.
	this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
	this.recyclerView.setHasFixedSize(true);
	this.layoutManager = new LinearLayoutManager(this);
	this.recyclerView.setLayoutManager(this.layoutManager);
	if (this.accentColor == -1) {
		this.accentColor = AppLabels.getLabelId(this);
	}
	boolean gettingTrackInfo;
	// A restored trackInfoItem means a lookup was running, so it counts as getting track info when
	// choosing the load age below.
	if (savedInstanceState != null) {
		gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		this.showingTrackInfo = gettingTrackInfo;
		this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
		this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		if (this.trackInfoItem != null) {
			gettingTrackInfo = true;
		}
		this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		this.statusText = savedInstanceState.getString("StatusText");
		if (this.statusText != null) {
			this.setTrackTitle(this.statusText);
		}
		this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	} else {
		gettingTrackInfo = false;
	}
	Intent intent = this.getIntent();
	boolean fromNotification;
	if (intent != null) {
		// The AutoPlayTrack extra is honoured only on a fresh creation, so a rotation does not
		// restart the track.
		this.pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		fromNotification = intent.getBooleanExtra("fromNotification", false);
	} else {
		fromNotification = false;
	}
	// For example, a fresh launch from the launcher gives true, a launch from the notification
	// gives false, and any recreation with saved state gives false.
	this.autoPlayPending = savedInstanceState == null && !fromNotification;

	// When the manager is idle, an expandable playlist is loaded from its json file with a maximum
	// age of 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 while track info is shown or being
	// fetched. A non-expandable playlist is built directly from the resource arrays.
	if (!Radio83192_PlaylistManager.isLoadingOrExpanding(this)) {
		this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio83192_track_types, R.array.Radio83192_track_files);
		if (this.playlistExpandable) {
			this.refreshNeeded = true;
			long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
			this.loadPlaylist(maxAge);
		} else {
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			builder.path = "Radio83192/radio_playlist_12";
			Playlist.PlaylistExpander filledBuilder = builder.addTracks(this, R.array.Radio83192_track_files, R.array.Radio83192_track_titles, R.array.Radio83192_track_descriptions, R.array.Radio83192_track_types);
			filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			filledBuilder.shuffleMode = this.getPlaylistMode();
			filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
			filledBuilder.ownerClassName = this.getClass().getName();
			this.playlist = filledBuilder.build();
			this.refreshList();
		}
	} else {
		// The manager is already loading or expanding, so the flags are computed only on a fresh
		// creation and the refresh animation is shown while it expands.
		if (savedInstanceState == null) {
			this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio83192_track_types, R.array.Radio83192_track_files);
		}
		if (Radio83192_PlaylistManager.isExpanding(this)) {
			this.showRefreshAction();
		}
	}

	this.setVolumeControlStream(3);
	AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	// The rotation at creation is stored in lastRotation.
	Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
	if (display != null) {
		this.lastRotation = display.getRotation();
	}
	// -1 selects the toolbar theme's primary color for the controls.
	this.applyToolbarColor(-1);
}

/**
 * Dialog 2 inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads; its
 * OK button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate spinner whose cancel
 * stops the pending lookup and removes the dialog.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	switch (id) {
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Radio83192.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Radio83192.this.showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (Radio83192.this.pendingTask != null) {
						Radio83192.this.pendingTask.cancel(true);
						Radio83192.this.pendingTask = null;
						Radio83192.this.trackInfoItem = null;
						Radio83192.this.removeDialog(3);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
	}
	return dialog;
}

/**
 * Share is removed unless enabled, and refresh is kept only when refreshNeeded holds. If an
 * expansion began before the menu existed, progressPending makes the refresh animation start now.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = this.getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);
	if (this.shareMenuEnabled) {
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}
	if (this.refreshNeeded) {
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.progressPending) {
			this.showRefreshAction();
		}
	} else {
		this.refreshItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, true);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
}

/**
 * Cancels the running lookup and drops the item and service references.
 */
@Override
public void onDestroy() {
	if (this.pendingTask != null) {
		this.pendingTask.cancel(true);
		this.pendingTask = null;
	}
	this.trackInfoItem = null;
	this.audioService = null;
	super.onDestroy();
}

/**
 * Handled items return true; the shuffle items return false, so the superclass also sees them.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled;
	switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved first so the expanded list can reopen at the same row.
			this.saveScrollPosition();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio83192");
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		// With a track in the service, the text is listening_to with the now-playing title, unless
		// that is empty or no_track, followed by a space and the uri for remote items; for example
		// title "Tune" and a remote uri give the formatted "Tune" text, a space and the uri.
		// Without one, the playlist's current item is described; an empty result falls back to the
		// app name.
		case R.id.share: {
			String text = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String trackTitle = this.audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(this.getString(R.string.no_track)))) {
					text = this.getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? this.getString(R.string.listening_to, AppLabels.getAppName(this, this.accentColor)) : text;
			Intent share = new Intent("android.intent.action.SEND");
			share.setType("text/plain");
			share.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(share);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		default: {
			handled = false;
			break;
		}
	}
	return handled || super.onOptionsItemSelected(item);
}

/**
 * The list position is saved here, so it survives leaving the screen.
 */
@Override
public void onPause() {
	super.onPause();
	this.saveScrollPosition();
	this.pausedInBackground = false;
}

/**
 * Dialog 2 is filled from the trackInfo fields each time it is shown. Preparing dialog 3 starts
 * the lookup for trackInfoItem: a StreamInfoTask for live streams, an AssetInfoTask for bundled
 * files and a RemoteInfoTask for anything else, with each result reopening dialog 2.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	if (id == 2) {
		// Each optional section (artist, album, year, stream info, description) is hidden with
		// GONE when its text is empty.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
						: this.getString(R.string.track_has_no_title));
			}
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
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
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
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
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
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
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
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
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The restore scroll is posted so it runs after the new text is laid out; the
					// return skips nothing, because this is the last section.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable(){

							@Override
							public final void run() {
								scrollView.scrollTo(0, Radio83192.this.trackInfoScrollY);
							}
						});
					}
					return;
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
	} else if (id == 3) {
		// A live stream whose uri equals lastBadHtml, or is null, skips the network and opens the
		// dialog with empty metadata.
		final AudioItem item = this.trackInfoItem;
		if (item != null) {
			if (item.type.isLiveStream()) {
				if (this.isHtmlChanged(item.uri)) {
					this.trackInfoItem = item;
					StreamInfoTask.DownloadListener2 callback = new Radio83192MetadataListener(this, item);
					StreamInfoTask task = new StreamInfoTask(callback);
					this.pendingTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				this.showTrackInfo(item, StreamMetadata.empty());
				return;
			}
			this.trackInfoItem = item;
			TrackInfoListener callback = new TrackInfoListener(){

				@Override
				public void onTrackInfo(TrackInfo details) {
					Radio83192.this.pendingTask = null;
					Radio83192.this.trackInfoItem = null;
					Radio83192.this.removeDialog(3);
					// Lookup fields that are missing become empty strings, and the title falls
					// back to the item's own title, so each empty section is hidden in dialog 2.
					Radio83192.this.trackInfoTitle = details != null && details.title != null ? details.title : item.title;
					Radio83192.this.trackInfoArtist = details != null && details.artist != null ? details.artist : "";
					Radio83192.this.trackInfoAlbum = details != null && details.album != null ? details.album : "";
					Radio83192.this.trackInfoYear = details != null && details.year != null ? details.year : "";
					Radio83192.this.trackInfoShoutcast = "";
					Radio83192.this.trackInfoDescription = item.description;
					Radio83192.this.trackInfoScrollY = 0;
					Radio83192.this.showingTrackInfo = true;
					Radio83192.this.showDialog(2);
				}
			};
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(callback);
				this.pendingTask = task;
				try {
					String fileName = item.uri;
					String folder = this.playlist != null ? this.playlist.folder : null;
					// For example, folder "radio" and uri "a.mp3" open "radio/a.mp3", while a null
					// or empty folder opens "a.mp3".
					String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
					task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
					return;
				} catch (IOException e) {
					e.printStackTrace();
					this.pendingTask = null;
					this.trackInfoItem = null;
					if (this.handler != null) {
						this.handler.post(new Runnable(){

							@Override
							public final void run() {
								Radio83192.this.removeDialog(3);
							}
						});
					}
					return;
				}
			}
			RemoteInfoTask task = new RemoteInfoTask(callback);
			this.pendingTask = task;
			task.execute(new String[]{item.uri});
			return;
		}
		// With nothing to look up, for example after recreation with no pending item, the spinner
		// is removed.
		if (this.handler != null) {
			this.handler.post(new Runnable(){

				@Override
				public final void run() {
					Radio83192.this.removeDialog(3);
				}
			});
		}
	}
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	return super.onPrepareOptionsMenu(menu);
}

/**
 * Codes 1 to 3 match the codes used by setAsSound and map to ringtone types 1, 2 and 4. The
 * pending fields are cleared afterwards for every code, including those passed to the superclass.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
		case 1: {
			// grantResults can be empty when the request was interrupted; only a granted first
			// result proceeds.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				this.setAsRingtone(this.pendingTrackIndex, 1);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				this.setAsRingtone(this.pendingTrackIndex, 2);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				this.setAsRingtone(this.pendingTrackIndex, 4);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	this.pendingRequestCode = -1;
	this.pendingTrackIndex = -1;
}

/**
 * Only expandable playlists are refreshed. A manager that last expanded is asked to expand again;
 * one that last saved has its file reloaded with the one-day maximum age.
 */
@Override
protected void onRestart() {
	super.onRestart();
	if (this.playlistExpandable) {
		AdManager.refresh();
		PlaylistStatus status = Radio83192_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			this.expandPlaylist();
			return;
		}
		if (status == PlaylistStatus.SAVED) {
			this.loadPlaylist(86400000L);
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
	this.pausedInBackground = true;
	return super.onRetainCustomNonConfigurationInstance();
}

/**
 * The keys must match those read in onCreate, including "LastBad7Html". The dialog's scroll
 * position is read from the live view only while the info dialog is showing.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (this.trackInfoItem != null) {
		outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
	}
	outState.putString("LastBad7Html", this.lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
	if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
		View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null) {
			this.trackInfoScrollY = scrollView.getScrollY();
			outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
		}
	}
	outState.putString("TrackInfoTitle", this.trackInfoTitle);
	outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
	outState.putString("TrackInfoArtist", this.trackInfoArtist);
	outState.putString("TrackInfoYear", this.trackInfoYear);
	outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
	outState.putString("TrackInfoDescription", this.trackInfoDescription);
	outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
	outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
	outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
	outState.putString("StatusText", this.statusText);
}

/**
 * The bind intent carries the START action and player type. Receivers are registered with
 * LocalBroadcastManager, so they hear only broadcasts sent inside this process. Each registration
 * is skipped when its field is already set.
 */
@Override
public void onStart() {
	super.onStart();
	this.playerType = PodcastPreferences.getPlayerType(this);
	if (!this.serviceBound) {
		if (!this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioServiceConnection, 1);
		}
	}
	if (!this.cacheBound) {
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
	}
	if (this.audioServiceReceiver == null) {
		IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
		intentFilter2.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter2.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
		intentFilter2.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
		intentFilter2.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
		intentFilter2.addCategory("android.intent.category.DEFAULT");
		this.audioServiceReceiver = new AudioServiceReceiver();
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
		}
	}
	if (this.setRingtoneReceiver == null) {
		IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
		intentFilter2.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
		intentFilter2.addCategory("android.intent.category.DEFAULT");
		this.setRingtoneReceiver = new SetRingtoneReceiver();
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
		}
	}
	if (this.playlistManagerReceiver == null) {
		IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter3.addAction("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter3.addAction("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter3.addAction("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter3.addAction("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.ERROR");
		intentFilter3.addCategory("android.intent.category.DEFAULT");
		this.playlistManagerReceiver = new PlaylistManagerReceiver();
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
		}
	}
	this.updateNowPlaying();
}

/**
 * Saves only when the manager is not already saving or expanding, then cancels the cache pass,
 * unbinds both services and unregisters the receivers, mirroring onStart.
 */
@Override
public void onStop() {
	super.onStop();
	if ((this.playlistExpandable) && (!Radio83192_PlaylistManager.isSavingOrExpanding(this))) {
		this.savePlaylist();
	}
	if (this.cacheTask != null) {
		this.cacheTask.cancel(true);
		this.cacheTask = null;
	}
	if (this.serviceBound) {
		this.unbindService(this.audioServiceConnection);
		this.serviceBound = false;
		this.serviceBinding = false;
	}
	if (this.cacheBound) {
		this.unbindService(this.cacheServiceConnection);
		this.cacheBound = false;
	}
	if (this.audioServiceReceiver != null) {
		this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
		this.audioServiceReceiver = null;
	}
	if (this.setRingtoneReceiver != null) {
		this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
		this.setRingtoneReceiver = null;
	}
	if (this.playlistManagerReceiver != null) {
		this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
		this.playlistManagerReceiver = null;
	}
	// Clearing trackTitleView makes the next updateNowPlaying write the title again, since it sets
	// the title only when that view is not yet cached.
	this.trackTitleView = null;
	this.seekBar = null;
	this.hideRefreshAction();
}

/**
 * A vibrant color of -1 means none was found, so the controls' background is left as it is.
 */
@Override
protected void onToolbarSwatchReady(int themeVibrantColor, int accent) {
	if (themeVibrantColor != -1) {
		this.toolbarColor = themeVibrantColor;
		LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setBackgroundColor(this.toolbarColor);
		}
	}
	this.applyToolbarColor(accent);
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void setContentView() {
	this.setContentView(R.layout.audio_main);
}

/**
 * Maps 1 to the ringtone label, 2 to the notification label and 4 to the alarm label; any other
 * value, such as 3, throws IllegalArgumentException.
 */
private String getRingtoneTypeName(int mediaType) {
	int stringId;
	if (mediaType != 4) {
		switch (mediaType) {
			case 1: {
				stringId = R.string.ringtone;
				break;
			}
			case 2: {
				stringId = R.string.notification_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + mediaType);
			}
		}
	} else {
		stringId = R.string.alarm_sound;
	}
	return this.getString(stringId);
}

private boolean hasTelephony() {
	TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
	// A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means the device
	// has no phone radio.
	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private static boolean isExternalStorageMounted() {
	return "mounted".equals(Environment.getExternalStorageState());
}

/**
 * Creates the adapter the first time and otherwise swaps in the current playlist, then restores
 * the scroll position. It performs the same pending autoplay as onServiceConnected and needs both
 * the playlist and the service, so playback starts from whichever of loading and binding finishes
 * last.
 */
private void refreshList() {
	if (this.recyclerView == null) {
		return;
	}
	if (this.recyclerView.getAdapter() == null) {
		this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, R.layout.audio_list_row_radio83192));
	} else {
		PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(this.playlist);
		}
	}
	this.restoreScrollPosition();
	if ((this.playlist == null) || (this.audioService == null)) {
		return;
	}
	if (this.pendingAutoPlayTrack >= 0) {
		boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
		if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
			this.playTrack(this.pendingAutoPlayTrack);
		}
		this.pendingAutoPlayTrack = -1;
	} else {
		if (!this.autoPlayPending) {
			return;
		}
		boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
		if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
			this.playTrack(0);
		}
	}
	this.autoPlayPending = false;
}

/**
 * The index is stored even without a service, but playback starts only when the adapter has an
 * item at that index and the service is bound. Clearing trackTitleView makes updateNowPlaying
 * rewrite the title; if the service is not bound, the play intent is also used to bind it.
 */
private void playTrack(int index) {
	if (this.playlist != null) {
		this.playlist.setCurrentIndex(index);
	}
	PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
	if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerType = 3;
		this.audioService.setAutoPlay(false);
		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
		this.startService(intent);
		this.trackTitleView = null;
		if (!this.serviceBound) {
			this.serviceBinding = true;
			this.bindService(intent, this.audioServiceConnection, 1);
			return;
		}
		this.updateNowPlaying();
	}
}

/**
 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone
 * gives "Song (B)"; a remote item then gets a space and its uri. An item with no title uses its
 * uri, and the result is always wrapped in the listening_to string.
 */
private String buildNowPlayingText(AudioItem item) {
	String mediaDescription = "";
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
				String label = title + " (";
				if (hasArtist) {
					label = label + artist;
					if (hasAlbum) {
						label = label + ", " + album;
					}
					if (hasYear) {
						label = label + ", " + year;
					}
				} else if (!hasAlbum) {
					if (hasYear) {
						label = label + year;
					}
				} else {
					label = label + album;
					if (hasYear) {
						label = label + ", " + year;
					}
				}
				title = label + ")";
			}
			mediaDescription = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
		} else if (item.uri != null && item.uri.length() > 0) {
			mediaDescription = item.uri;
		}
	}
	return this.getString(R.string.listening_to, mediaDescription);
}

/**
 * Publishes a playlist built without the resource-array tracks, carrying the path, modes and
 * owner, as the manager's current playlist before starting EXPAND. The extras tell the manager
 * which arrays to expand and to save to the json file afterwards. The animation runs until
 * PLAYLIST_EXPANDED or an error arrives.
 */
private void expandPlaylist() {
	Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio83192_PlaylistManager.class);
	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	builder.path = "Radio83192/radio_playlist_12";
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode = this.getPlaylistMode();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.ownerClassName = this.getClass().getName();
	Radio83192_PlaylistManager.setCurrentPlaylist(builder.build());
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83192_track_files);
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83192_track_titles);
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83192_track_descriptions);
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83192_track_types);
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83192_playlist.json");
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	this.startService(intent);
	this.showRefreshAction();
}

/**
 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
 */
private void loadPlaylist(long maxAge) {
	Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.action.LOAD", null, this, Radio83192_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83192_playlist.json");
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	this.startService(intent);
}

private void savePlaylist() {
	Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.action.SAVE", null, this, Radio83192_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83192_playlist.json");
	// The manager saves the static current playlist, so it is set before the service starts.
	Radio83192_PlaylistManager.setCurrentPlaylist(this.playlist);
	this.startService(intent);
}

private void restoreScrollPosition() {
	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
	if (prefs != null) {
		// With nothing stored the list scrolls to position 0, the top.
		int index = prefs.getInt("listIndex", 0);
		if (this.layoutManager != null) {
			this.layoutManager.scrollToPosition(index);
		}
	}
}

private void saveScrollPosition() {
	if (this.layoutManager == null) {
		return;
	}
	// -1 means no row is fully visible, and it is stored as 0. The playback state and current
	// index are written to the same file.
	int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
	if (index == -1) {
		index = 0;
	}
	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
	if (prefs == null) {
		return;
	}
	SharedPreferences.Editor editor = prefs.edit();
	if (editor == null) {
		return;
	}
	editor.putInt("listIndex", index);
	if (this.playlist != null) {
		editor.putString("playerState", this.playlist.playbackState.name());
		editor.putInt("currentTrack", this.playlist.getCurrentIndex());
	}
	editor.commit();
}

private boolean isPlayingThisPlaylist() {
	return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
}

/**
 * False without the cache service or with a null or empty name; otherwise the name is turned into
 * a path by the cache service and checked on disk.
 */
private boolean isCachedFileAvailable(String path) {
	return this.audioCacheService != null && path != null && path.length() > 0
			&& new File(this.audioCacheService.getCachedPath(path)).exists();
}

/**
 * When the service holds the same list with different contents, the service's current track is
 * carried into the new list: the service's stored index is kept if it still points at the playing
 * item, otherwise the item is searched by identity and then by uri. The playback state is copied,
 * and the new list is handed to the service. A service holding a different list is left unchanged.
 */
private void syncServicePlaylist(Playlist newPlaylist) {
	if (this.audioService != null && newPlaylist != null) {
		Playlist servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureInitialized();
			if (!servicePlaylist.isEqualTo(this.playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int currentIndex = servicePlaylist.getCurrentIndex();
				// For example, if the service list's index 3 no longer matches the playing item
				// and that item sits at index 5 in the new list, the new list's current index
				// becomes 5.
				if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						currentIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			newPlaylist.playbackState = this.audioService.getState();
		}
		this.audioService.setPlaylist(newPlaylist);
		this.audioService.playerType = 3;
	}
}

/**
 * A fixed file name, unlike getPreferences, so the stored modes do not depend on this activity's
 * class name.
 */
private SharedPreferences getPreferences3() {
	return this.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
}

/**
 * Priority is the saved preference, then this playlist, then the service, then SEQUENTIAL. valueOf
 * throws if the stored name matches no ShuffleMode.
 */
private Playlist.ShuffleMode getPlaylistMode() {
	Playlist.ShuffleMode shuffleMode = null;
	SharedPreferences prefs = this.getPreferences3();
	String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE_KEY, null) : null;
	if (savedMode != null) {
		shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
	}
	if (shuffleMode != null) {
		return shuffleMode;
	}
	if (this.playlist != null) {
		return this.playlist.shuffleMode;
	}
	if (this.audioService != null) {
		return this.audioService.getShuffleMode();
	}
	return Playlist.ShuffleMode.SEQUENTIAL;
}

/**
 * Both the local and the service playlist are updated, and they may be the same object; the mode
 * is persisted, and a toast appears only for a non-empty description, so the menu items, which
 * pass null, stay silent.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String desc) {
	if (this.playlist != null) {
		this.playlist.shuffleMode = shuffleMode;
	}
	Playlist servicePlaylist = null;
	if (this.audioService != null) {
		servicePlaylist = this.audioService.getPlaylist();
	}
	if (servicePlaylist != null) {
		servicePlaylist.shuffleMode = shuffleMode;
	}
	SharedPreferences prefs = this.getPreferences3();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PREF_PLAYLIST_MODE_KEY, shuffleMode.name());
			editor.commit();
		}
	}
	if (desc != null && desc.length() > 0) {
		this.showToast(desc);
	}
}

/**
 * The service is told through setRepeatMode rather than by editing its playlist, and the mode is
 * then persisted like shuffle.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String desc) {
	if (this.audioService != null) {
		this.audioService.setRepeatMode(repeatMode);
	}
	if (this.playlist != null) {
		this.playlist.repeatMode = repeatMode;
	}
	SharedPreferences prefs = this.getPreferences3();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PREF_REPEAT_MODE_KEY, repeatMode.name());
			editor.commit();
		}
	}
	if (desc != null && desc.length() > 0) {
		this.showToast(desc);
	}
}

/**
 * The pause button shows only when playback is running on this playlist; for example, playing
 * another playlist still shows play here.
 */
private void updatePlayPauseButtons(boolean isPlaying) {
	boolean playPressed = isPlaying && this.isPlayingThisPlaylist();
	if (this.playButton == null) {
		this.playButton = (ImageButton) this.findViewById(R.id.play);
	}
	if (this.playButton != null) {
		if (playPressed) {
			this.playButton.setVisibility(View.GONE);
		} else {
			this.playButton.setVisibility(View.VISIBLE);
		}
	}
	if (this.pauseButton == null) {
		this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
	}
	if (this.pauseButton != null) {
		if (playPressed) {
			this.pauseButton.setVisibility(View.VISIBLE);
		} else {
			this.pauseButton.setVisibility(View.GONE);
		}
	}
}

private void setCurrentTime(String time) {
	if (this.timeCurrentView == null) {
		this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
	}
	if (this.timeCurrentView != null) {
		this.timeCurrentView.setText(time);
	}
}

/**
 * statusText is updated even when no title view exists, so the text is saved and restored anyway.
 */
private void setTrackTitle(String desc) {
	this.statusText = desc;
	if (this.trackTitleView == null) {
		this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
	}
	if (this.trackTitleView != null) {
		this.trackTitleView.setText(desc);
	}
}

/**
 * Null gives false, so a null uri never triggers a network lookup.
 */
private boolean isHtmlChanged(String html) {
	return (html != null && !html.equals(this.lastBadHtml));
}

/**
 * Clears the pending lookup at once, then fills and shows dialog 2 in a posted runnable, so it can
 * be called from a task's callback.
 */
void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
	this.pendingTask = null;
	this.trackInfoItem = null;
	if (this.handler != null) {
		this.handler.post(new Runnable(){

			@Override
			public final void run() {
				Radio83192.this.removeDialog(3);
				Radio83192.this.fillStreamTrackInfo(item, metadata);
				Radio83192.this.trackInfoScrollY = 0;
				Radio83192.this.showingTrackInfo = true;
				Radio83192.this.showDialog(2);
				Radio83192.this.isHtmlChanged(item.uri);
			}
		});
	}
}

/**
 * The lookup is over, as at the start of showTrackInfo.
 */
void stopTrackInfoLoading() {
	pendingTask = null;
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

/**
 * StreamMetadata.empty() is compared by reference, so only that exact instance counts as no
 * metadata. For example, item "Station" with song "Tune" gives the title "Station", two line
 * separators and "Tune"; the status and listener lines fill the stream section.
 */
private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
	String infoText;
	if (metadata != null && metadata != StreamMetadata.empty()) {
		String ls = System.getProperty("line.separator");
		this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + ls + ls + metadata.getSongTitle() : item.title;
		infoText = new StringBuilder()
				.append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(ls)
				.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(ls)
				.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(ls)
				.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(ls)
				.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
	} else {
		this.trackInfoTitle = item.title;
		infoText = "";
	}
	this.trackInfoShoutcast = infoText;
	this.trackInfoArtist = "";
	this.trackInfoAlbum = "";
	this.trackInfoYear = "";
	this.trackInfoDescription = item.description;
}

/**
 * One Toast is reused, so quick successive toggles replace its text instead of queueing several
 * toasts.
 */
private void showToast(String text) {
	if (text == null || text.length() <= 0) {
		return;
	}
	if (this.toast == null) {
		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}
	if (this.toast != null) {
		this.toast.setText(text);
		this.toast.show();
	}
}

/**
 * -1 means take the primary color of the toolbar theme; without that theme attribute primaryColor
 * keeps its current value. Only primaryColor is applied to the views here.
 */
private void applyToolbarColor(int color) {
	if (color == -1) {
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			this.primaryColor = color;
		}
	} else {
		this.primaryColor = color;
	}
	this.secondaryColor = this.primaryColor;
	int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
	}
	ImageView playView = (ImageView) this.findViewById(R.id.play);
	if (playView != null) {
		playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
	if (pauseView != null) {
		pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	}
	TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
	if (trackTitle != null) {
		trackTitle.setTextColor(this.primaryColor);
	}
	TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
	if (timeCurrent != null) {
		timeCurrent.setTextColor(this.primaryColor);
	}
	ImageView stopView = (ImageView) this.findViewById(R.id.stop);
	if (stopView != null) {
		stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	}
}

/**
 * Checks run in order: external storage mounted, playlist present, valid index, not a live stream,
 * and telephony for type 1. Each failure shows its own toast, and only when all pass is
 * SetRingtoneService started with the item, folder and type.
 */
private void setAsRingtone(int index, int type) {
	if (!Radio83192.isExternalStorageMounted()) {
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		return;
	}
	if (this.playlist == null) {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		return;
	}
	AudioItem audioItem = null;
	if (this.playlist.isValidIndex(index)) {
		audioItem = this.playlist.getItem(index);
	}
	if (audioItem == null) {
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	} else if (audioItem.type.isLiveStream()) {
		Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	} else if (!this.hasTelephony() && type == 1) {
		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	} else {
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
		this.startService(intent);
	}
}

/**
 * The positive button opens the system write-settings screen for this package with request 50, and
 * onActivityResult resumes from there; the other buttons and cancel drop the pending choice.
 */
private void requestWriteSettingsPermission(int action, int index) {
	this.pendingRequestCode = action;
	this.pendingTrackIndex = index;
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case -2: {
					Radio83192.this.pendingRequestCode = -1;
					Radio83192.this.pendingTrackIndex = -1;
					return;
				}
				case -1: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
					Radio83192.this.startActivityForResult(intent, 50);
					return;
				}
				default: {
					Radio83192.this.pendingRequestCode = -1;
					Radio83192.this.pendingTrackIndex = -1;
					return;
				}
			}
		}
	};
	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

		@Override
		public final void onCancel(DialogInterface dialogInterface) {
			Radio83192.this.pendingRequestCode = -1;
			Radio83192.this.pendingTrackIndex = -1;
		}
	};
	this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
}

/**
 * Below API 23 the system grants this at install time, so only newer versions need
 * Settings.System.canWrite.
 */
private boolean canWriteSettings() {
	return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
}

/**
 * Without the menu item the request is stored in progressPending, and onCreateOptionsMenu expands
 * the action later.
 */
private void showRefreshAction() {
	boolean pending;
	if (this.refreshItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		pending = false;
	} else {
		pending = true;
	}
	this.progressPending = pending;
}

private void hideRefreshAction() {
	if (this.refreshItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
	}
	this.progressPending = false;
}

/**
 * Both buttons get the same callback, which tells them apart by the which argument.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener).create().show();
}

private void startBlinking() {
	if (this.progressBlinker != null) {
		this.progressBlinker.start();
	}
}

/**
 * The view is forced back to VISIBLE so stopping mid-blink never leaves the time hidden; without a
 * known time view nothing is stopped.
 */
private void stopBlinking() {
	if (this.progressBlinker != null && this.timeCurrentView != null) {
		this.progressBlinker.stop();
		this.timeCurrentView.setVisibility(View.VISIBLE);
	}
}

private void resetProgress() {
	if (this.seekBar == null) {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
	}
	if (this.seekBar != null) {
		this.seekBar.setProgress(0);
	}
	this.setCurrentTime("0:00");
}

/**
 * Does nothing unless the service is playing this playlist. With a track loaded, it shows the
 * position, with -1 shown as "0:00", and starts progressUpdater one second later while playing.
 */
private void updateNowPlaying() {
	if (this.audioService == null || !this.isPlayingThisPlaylist()) {
		return;
	}
	if (this.audioService.hasTrack()) {
		if (this.trackTitleView == null) {
			this.setTrackTitle(this.audioService.getNowPlayingText());
		}
		int position = this.audioService.getPosition();
		this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
		if (this.audioService.isPlaying() && this.timeCurrentView != null) {
			this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
		}
	} else {
		this.setCurrentTime("0:00");
	}
	this.updatePlayPauseButtons(this.audioService.isPlaying());
}

/**
 * For example, "Radio" becomes "radio_event".
 */
private static String getEventName() {
	String name = "Radio";
	name = name.toLowerCase() + "_event";
	return name;
}

}
