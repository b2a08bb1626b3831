/*
 * Drives a radio-station screen: it obtains a playlist of stations, shows it in a RecyclerView,
 * and controls playback through a bound AudioService while a bound AudioCacheService keeps
 * per-track cache records. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters, so service-dependent code must tolerate
 * null services between those calls. The playlist is either built at once from resource arrays or
 * delivered later by Radio83178_PlaylistManager broadcasts, and every arrival is reconciled with
 * whatever playlist the audio service already holds. Row context menus lead to permission
 * requests, sharing, cache actions and a two-step track-info flow: a progress dialog whose
 * preparation starts a fetch, then an info dialog filled from shared fields.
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
 * Serves as its own click, row-click and row-context-menu listener, so the adapter created in
 * refreshPlaylistAdapter calls back into onItemClick and onCreateItemContextMenu with row
 * positions.
 */
public class Radio83178 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
	/**
	 * The load, expand, save and download-then-play paths all pass this same name to the playlist
	 * manager, so they all refer to one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio83178_playlist.json";
	/**
	 * Keys written by saveListState into the activity's own preferences; restoreScrollPosition
	 * reads LIST_INDEX back to scroll the list.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	static final String PLAYER_STATE = "playerState";
	
	/**
	 * Extra keys for intents sent to AudioService; the track index tells the service which
	 * playlist row to start.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev278432.app416902.extra.TRACK_INDEX"; //$NON-NLS-1$
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE";
	
	/**
	 * Context-menu group ids: each entry added in onCreateItemContextMenu uses one as its group
	 * and the row position as its item id, and onContextItemSelected switches on the group.
	 * RINGTONE, NOTIFICATION and ALARM are also used as permission request codes, which lets
	 * onRequestPermissionsResult tell which kind of sound was being set.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int GET_TRACK_INFO = 6;
	private static final int DOWNLOAD_TRACK_NOW = 11;
	private static final int DOWNLOAD_TRACK = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_TRACK_NOW = 14;
	private static final int PLAY_TRACK = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int DELETE = 18;
	private static final int REMOVE_FROM_CACHE = 19;

	// dialog ids
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog, and onPrepareDialog refills it
	 * every time it is shown.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances of the activity; isParentReachable queries it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set once in onCreate from AppLabels.getLabelId and used to pick the app label that share
	 * messages fall back to when no track text is available.
	 */
	int themeIndex = -1;

	/** Context menu group and track row waiting for a permission before a ringtone is set */
	private int pendingPermissionCode = -1;
	/**
	 * With pendingPermissionCode, remembers which row is waiting for permission; both are -1 when
	 * nothing waits. Every path that ends a request (grant, refusal, cancelled dialog, failed
	 * settings recheck) resets both, so a later result cannot act on an old row.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * The track for which we're currently fetching
	 * track info, if any.
	 */
	AudioItem pendingTrack;

	/**
	 * The task that is fetching track info.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The last stream URL known to have failed; stream info is
	 * only fetched for URLs different from it.
	 */
	volatile String lastBadHtml;
	/**
	 * Task syncing the cache states with the tracks of the playlist.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Chooses between an asynchronous load through the playlist manager and a synchronous build in
	 * onCreate, and gates saving in onStop and reloading in onRestart. It is saved in the instance
	 * state so a recreated activity keeps the same path.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the info dialog is meant to be up; saved across recreation, checked by
	 * onPrepareDialog before it fills views, and cleared when the dialog is confirmed or
	 * cancelled.
	 */
	boolean showingTrackInfo;

	/**
	 * Set in onCreate only for a fresh creation not launched from a notification; cleared the
	 * first time a playlist and a bound service are both present, so start-up auto-play happens at
	 * most once per creation.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Scroll offset of the info dialog: captured in onSaveInstanceState, reapplied after the
	 * description is filled, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog: written by the fetch callbacks and showTrackInfo, read by
	 * onPrepareDialog, and saved in the instance state so the dialog can be rebuilt after
	 * rotation. A null or empty value hides that section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Content view inflated when the info dialog is created; onPrepareDialog and
	 * onSaveInstanceState look up its child views through it.
	 */
	private View trackInfoView;

	private boolean retainingInstance;
	
	// list adapter and views
	protected RecyclerView recyclerView;
	
	/**
	 * Kept as a field so saveListState and restoreScrollPosition can read and set the first
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;
	
	// the audio service
	private AudioService audioService;
	
	// audio service receiver
	private AudioServiceReceiver audioServiceReceiver;
	
	// the audio cache service
	private AudioCacheService audioCacheService;
	
	// set ringtone service receiver
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Last text passed to setTrackTitle; saved with the instance state and compared against the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	
	// playlist manager receiver
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Obtained in onCreate; the three receivers register on it in onStart and unregister from it
	 * in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// refresh action progress indicator support
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts the animation once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; set from playlistExpandable in onCreate and
	 * restored from the bundle after recreation.
	 */
	private boolean needRefreshAction;
	
	// the playlist
	private Playlist playlist;
	
	private CacheListener cacheListener;
	
	// track title view
	private TextView trackTitleView;
	
	// time view
	private TextView currentTimeView;
	
	// progress seek bar
	private SeekBar progressSeekBar;
	
	// play/pause buttons
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * A single toast reused by showToast, so each new message replaces the text of the one already
	 * showing.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors, which runs at the end of onCreate and again whenever the
	 * toolbar swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Background colour of the music control bar, taken from onToolbarSwatchReady when a swatch is
	 * available.
	 */
	private int swatchColor;
	
	// service binding
	private boolean serviceBound = false;
	/**
	 * Prevents a second bind while one is in flight: set before bindService in onStart and
	 * playTrack, and cleared in onStop together with serviceBound.
	 */
	private boolean serviceBindPending = false;
	
	// feature enablers
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
			shareEnabled = true, shareInMenuEnabled = true;
	
	// blink timer for current time display
	private boolean blinkVisible = false;
	
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread;
	 * fetch callbacks post through it before they touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Row to play once playlist and service are both ready, taken from the AutoPlayTrack extra on
	 * a fresh creation; -1 means none. Whichever of onServiceConnected and refreshPlaylistAdapter
	 * first sees both ready consumes it.
	 */
	private int autoPlayTrack = -1;

	// audio service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Stores the service, then reconciles playlists. A service with no playlist takes this
		// one; a service holding the same playlist keeps its own instance, which the activity
		// adopts so the list shows the service's current row and state; a different non-empty
		// playlist is left alone. Pending auto-play then runs only when the service is stopped, or
		// paused on another playlist, so a stream that is already playing is not interrupted.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Establish a two-way connection with the service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			
			// Stop the blinking current time timer if we're paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)){
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Update the recycler view with the current playlist, in case it's different
					final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// Example: the service is paused on another station's playlist, so mayAutoPlay is
				// true and the saved row starts; if the service is playing anything, mayAutoPlay
				// is false and the row is only consumed.
				final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						Radio83178.this.playTrack(autoPlayTrack);
					}

					// Both auto-play flags are cleared even when nothing played, so a reconnect
					// after onStop and onStart does not start playback later.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayAutoPlay) {
						Radio83178.this.playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag is dropped; onStart checks it before binding again.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// audio cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Each bind switches the cache service to the shared cache file and merges this activity's
		// own cache file into it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Establish a connection with the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio83178_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Toggles the current-time view's visibility on each tick, so the time blinks. It is started
	 * on the Preparing, Stopped and Playing states and stopped on Paused or when the service
	 * connects in a paused state.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// progress updater
	private Runnable progressUpdater = new Runnable() {
		// Copies the service position into the seek bar and time text, showing 0:00 when the
		// position is -1, and reposts itself one second later only while the service is playing,
		// so it ends on its own after a pause or stop. It posts on whichever view exists, because
		// onStop clears progressSeekBar.
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						progressSeekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	// service bound
	private boolean cacheBound;
	
	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * per-activity preferences used by saveListState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Tries the stored mode name first, then the local playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		final String stored = (null != prefs) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (null != stored) {
			// Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
			mode = Playlist.ShuffleMode.valueOf(stored);
		}

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which can be different
	 * objects, then persists its name so getShuffleMode returns it on the next launch. A null or
	 * empty message shows no toast.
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
		SharedPreferences prefs = getPrefs();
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
	 * Applies the mode to the service and the local playlist and persists its name; as with
	 * shuffle, a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Carries the current track and the playback state of the audio service's playlist
	 * over to a newly loaded playlist and hands it to the audio service.
	 */
	private void syncPlaylistWithService(Playlist loaded) {
		// When the service already holds a playlist that is not equal to the local one but is the
		// same as the loaded one, the loaded list takes over the service's current row. If the
		// service holds some unrelated playlist, the method returns without touching anything.
		// Otherwise the service's playback state is copied onto the loaded list, which is then
		// handed to the service.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(loaded)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only if the item stored there is the item the
					// service reports as current; otherwise the current item is looked up in the
					// loaded list, first as an item and then by URI. Example: the service plays an
					// item at its row 3 that sits at row 5 in the loaded list, so the loaded
					// list's current row becomes 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's own current row
					// unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				loaded.playbackState = audioService.getState();
			}
			// Reached whenever both arguments are non-null and the early return did not fire,
			// including when the service held no playlist at all.
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * Needs the bound cache service to turn the stored file name into a path; returns false when
	 * unbound or when the name is null or empty.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	// playlist manager receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's results. LOADED and EXPANDED both adopt getLastPlaylist,
		 * force repeat OFF and the saved shuffle mode, and sync with the service; LOADED also
		 * saves the list and refreshes the now-playing display. NOT_LOADED falls back to expanding
		 * from the resource arrays, and EXPANDED or an expansion error stops the refresh
		 * animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Decided before the playlist field is replaced: true only when the service is
				// bound and holds either no playlist or one that is the same as the previous local
				// playlist.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(Radio83178.this.playlist)) {
					updateService = false;
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loaded = Radio83178_PlaylistManager.getLastPlaylist();
				if (null != loaded) {
					Radio83178.this.playlist = loaded;
					Radio83178.this.playlist.repeatMode = repeatMode;
					Radio83178.this.playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(Radio83178.this.playlist);

					Radio83178.this.refreshPlaylistAdapter();
					// savePlaylist also passes the new playlist to the manager through
					// setLastPlaylist before starting the save.
					Radio83178.this.savePlaylist();

					// audioService is non-null here, because updateService is false whenever the
					// service is missing.
					if (updateService) {
						audioService.setPlaylist(Radio83178.this.playlist);
						audioService.playerType = 3;
					}


					updateNowPlaying();

					// Stop the blinking current time timer if we're paused
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load triggers an expansion, whose result returns later as
				// PLAYLIST_EXPANDED.
				startPlaylistExpand();
			} else if ("com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(Radio83178.this.playlist)) {
					updateService = false;
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist expanded = Radio83178_PlaylistManager.getLastPlaylist();
				if (null != expanded) {
					Radio83178.this.playlist = expanded;
					Radio83178.this.playlist.repeatMode = repeatMode;
					Radio83178.this.playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(Radio83178.this.playlist);

					Radio83178.this.refreshPlaylistAdapter();

					if (updateService) {
						audioService.setPlaylist(Radio83178.this.playlist);
						audioService.playerType = 3;
					}
				}

				// Stopped whether or not the manager handed back an expanded playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No need to do anything when the playlist is saved...
			}
			else if ("com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum constant name; valueOf throws for a name that
				// matches no constant.
				final String statusName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation(); break;
						default:
							break;
					}
				}
			}
		}
	}
	// set ringtone receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Play hands the local playlist to the service and starts it at the current row. Previous and
	 * next go through the service only when it holds this playlist; otherwise they move the local
	 * current row and redraw the list. Shuffle toggles between two modes, and repeat cycles from
	 * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (null != v) {
			int id = v.getId();
			if (R.id.play == id) {
				if (audioService != null) {
					// Set the current playlist in the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Start the audio service playing
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Without a local playlist the service is told to start at row 0.
					intent.putExtra(EXTRA_TRACK_INDEX, (null != playlist) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio83178");
				}
			} else if (R.id.pause == id) {
				if (audioService != null) {
					// Pause the media player
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (R.id.stop == id) {
				if (audioService != null) {
					// Stop the media player
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (R.id.prev == id) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (R.id.next == id) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (R.id.indicator_shuffle == id) {
				if (Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode()) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (R.id.indicator_repeat == id) {
				// A null playlist or repeat mode counts as OFF, so the first tap turns on
				// single-track repeat.
				Playlist.RepeatMode currentRepeatMode = (null != playlist && null != playlist.repeatMode)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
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
	 * Final step of the live-stream info fetch: it clears the task and pending track, then, on the
	 * main thread, replaces the progress dialog with the info dialog. Artist, album and year are
	 * always blanked for streams; metadata, when present, extends the title and fills the listener
	 * and bitrate section, and without it that section is empty, so onPrepareDialog hides it.
	 */
	void showTrackInfo(final AudioItem track, final StreamMetadata streamInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog before showing the track info dialog
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String shoutcast = "";
					// The check against StreamMetadata.empty() is by reference, and the cancel
					// path passes that same call's result.
					if (streamInfo != null && streamInfo != StreamMetadata.empty()) {
						final String br = System.getProperty("line.separator"); //$NON-NLS-1$

						String title = track.title;
						if (streamInfo.getSongTitle().length() > 0) {
							// Example: title "Station A" with song title "Song B" becomes "Station
							// A", two line separators, then "Song B"; an empty song title leaves
							// the title as it is.
							title = title + br + br + streamInfo.getSongTitle(); //$NON-NLS-1$
						}
						trackInfoTitle = title;

						// A status other than 0 selects the online string, and 0 selects offline.
						shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								br +
								getString(R.string.metadata_current_listeners,
										streamInfo.currentListeners, streamInfo.uniqueListeners) +
								br +
								getString(R.string.metadata_peak_listeners,
										streamInfo.peakListeners) +
								br +
								getString(R.string.metadata_max_listeners,
										streamInfo.maxListeners) +
								br +
								getString(R.string.metadata_bitrate,
										streamInfo.bitrate);
					} else {
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastBad(track.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over, as at the start of showTrackInfo.
	 */
	void stopTrackInfoLoading() {
		trackInfoTask = null;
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
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
	 * straight to playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83178");
	}

	/**
	 * Every entry carries the row position as its item id, which onContextItemSelected reads back.
	 * Rows outside the playlist get no entries at all, a row with a null item still gets the sound
	 * and share entries, and the ringtone entry also requires a device with a phone type.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			final AudioItem track = playlist.getItem(position);
			if (null != track) {
				menu.setHeaderTitle(track.title);
				menu.add(GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasPhoneService()) {
					menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group selects the action and the item id is the row. Sound-setting groups first need
	 * permission to write system settings, obtained through a system screen whose return arrives
	 * in onActivityResult, then storage permission, after which startRingtoneService runs. Item id
	 * -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		Intent intent = null;
		AudioItem track;
		switch (groupId) {
		case RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(RINGTONE, id);
				} else {
					requestWriteSettingsPermission(RINGTONE, id);
				}
			}
			break;
		case NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(NOTIFICATION, id);
				} else {
					requestWriteSettingsPermission(NOTIFICATION, id);
				}
			}
			break;
		case ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(ALARM, id);
				} else {
					requestWriteSettingsPermission(ALARM, id);
				}
			}
			break;
		case SHARE:
			if (shareEnabled) {
				String message;
				if (null != playlist) {
					AudioItem share = playlist.getItem(id);
					if (null != share) {
						message = buildNowPlayingText(share);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									AppLabels.getLabel(this, themeIndex));
						}
					} else {
						message = null;
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					message = null;
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (null != message) {
					// Share
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case GET_TRACK_INFO:
			if (playlist != null) {
				track = playlist.getItem(id);
				if (track != null) {
					// onPrepareDialog reads pendingTrack to start the fetch, so it has to be set
					// before showDialog.
					pendingTrack = track;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		case DOWNLOAD_TRACK_NOW:
			// Download the track and play it once it's there
			if (playlist != null) {
				track = playlist.getItem(id);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// The play intent is wrapped in a PendingIntent and given to the cache service
					// with the download; it carries the row, the playlist id, the manager's action
					// prefix, the title, and a second PendingIntent that loads PLAYLIST_FILENAME
					// through the manager.
					final int requestCode = RequestCodes.next();

					final Playlist currentPlaylist = playlist;

					final String trackTitle = track.title;

					Intent query = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this,
							AudioService.class);
					query.putExtra(EXTRA_TRACK_INDEX, id); //$NON-NLS-1$
					query.putExtra(EXTRA_PLAYER_TYPE, 3);
					if (currentPlaylist != null) {
						query.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					query.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
							Radio83178_PlaylistManager.getActionPrefix());
					if (null != trackTitle && !trackTitle.isEmpty()) {
						query.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Radio83178_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					query.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
							loadIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(this, requestCode, query, 0);
					if (playIntent != null) {
						// When the cache service is bound it is called directly; otherwise the
						// same request is sent as a DOWNLOAD intent that starts the service.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, playIntent);
						} else {
							Intent intent2 = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
							intent2.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
							intent2.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent2);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio83178");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case DOWNLOAD_TRACK:
			// Download the track in the background
			if (playlist != null) {
				track = playlist.getItem(id);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent2 = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
						intent2.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
						startService(intent2);
					} else {
						audioCacheService.requestDownload(track.uri);
					}
				}
			}
			break;
		case CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				track = playlist.getItem(id);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break;
		case PLAY_TRACK_NOW:
		case PLAY_TRACK:
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio83178");
			break;
		// Pause and stop act only when the service holds this playlist and the chosen row is its
		// current one, so a menu on another row cannot pause or stop what is playing.
		case PAUSE:
			// Pause the media player
			if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;
		case STOP:
			// Stop the media player
			if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		// The row stays in the list: its saved progress is set to 0, and if it is the service's
		// current row the service position is reset as well. The list redraws only when something
		// was reset.
		case DELETE:
			// Reset the saved progress for the track being deleted
			if (null != audioService && null != playlist) {
				boolean needRefresh = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (null != audioCacheService) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}
					needRefresh = true;
				} else if (null != audioCacheService) {
					audioCacheService.setProgress(playlist.getUri(id), 0);
					needRefresh = true;
				}

				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case REMOVE_FROM_CACHE:
			if (playlist != null) {
				track = playlist.getItem(id);
				if (track != null) {
					if (audioCacheService == null) {
						Intent intent2 = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
						startService(intent2);
					} else {
						audioCacheService.deleteDownload(track.uri);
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
	 * Builds the title followed by artist, album and year in parentheses, skipping blank fields,
	 * then appends the URI for remote tracks; with no title, the URI alone is used. Example: title
	 * T, artist A, year Y, no album, local track gives "T (A, Y)". The result is always wrapped in
	 * the listening_to format, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String message = "";
		if (track != null) {
			if (track.title != null && track.title.length() > 0) {

				// Add title to message
				message = track.title;

				// Add any other fields present
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String artistAlbumYear = message + " ("; //$NON-NLS-1$
					if (hasArtist) {
						artistAlbumYear += artist;
						if (hasAlbum) {
							artistAlbumYear += ", " + album; //$NON-NLS-1$
						}
						if (hasYear) {
							artistAlbumYear += ", " + year; //$NON-NLS-1$
						}
					} else if (hasAlbum) {
						artistAlbumYear += album;
						if (hasYear) {
							artistAlbumYear += ", " + year; //$NON-NLS-1$
						}
					} else if (hasYear) {
						artistAlbumYear += year;
					}
					artistAlbumYear += ")"; //$NON-NLS-1$

					// Add to the message
					message = artistAlbumYear;
				}

				// Add link if we're allowed
				if (track.isRemote()) {
					if (message.length() > 0) {
						message += " "; //$NON-NLS-1$
					}
					message += track.uri;
				}
			} else if (track.uri != null && track.uri.length() > 0) {

				// Use the URL as the message
				message = track.uri;
			}
		}
		return getString(R.string.listening_to, message);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83178_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is ignored and permission is rechecked directly: when granted, the remembered
	 * row continues to the storage-permission step; otherwise the pending state is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				this.pendingPermissionCode = -1;
				this.pendingTrackIndex = -1;
			} else if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
				ensureStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step. It records the pending row first, because both the explanation
	 * dialog and the system request answer later. The request code is the menu group, which
	 * onRequestPermissionsResult maps to sound types 1, 2 or 4. When storage access is already
	 * granted, the ringtone service starts at once and the pending state is cleared.
	 */
	private void ensureStoragePermission(int type, int trackIndex) {
		this.pendingPermissionCode = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode equals the type parameter here, because it
                                // was set when the method was entered.
                                ActivityCompat.requestPermissions(Radio83178.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
			switch(type) {
				case RINGTONE:
					startRingtoneService(trackIndex, 1); break;
				case NOTIFICATION:
					startRingtoneService(trackIndex, 2); break;
				case ALARM:
					startRingtoneService(trackIndex, 4); break;
				default:
					break;
			}
			this.pendingPermissionCode = -1; this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the service only when the first result is a grant, then clears the pending row
	 * whatever happened. Codes other than the three sound groups go to the superclass but still
	 * clear it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, 1);
				}
			} break;
			case NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, 2);
				}
						break;
			case ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, 4);
				}
						break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1; this.pendingTrackIndex = -1;
	}

	/**
	 * Check whether or not the application is allowed to write system settings (if it's
	 * running in Marshmallow or later).
	 *
	 * @return true if the application is allowed to write system settings (always true on
	 * pre-Marshmallow devices)
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package; its return
	 * arrives in onActivityResult with code 50, where the remembered type and row resume the flow.
	 * OK opens the screen, while cancel or dismissal drops the pending state.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingPermissionCode = type;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A package URI opens the settings screen directly on this app's entry.
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null) return true;
		int phoneType = telMgr.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a track that is not a
	 * live stream, and, for type 1 only, a phone. The first failed check shows a toast, naming the
	 * sound type where the message needs it. If all pass, the service receives the track, the
	 * playlist folder and the type.
	 */
	private void startRingtoneService(int row, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(row) ? playlist.getItem(row) : null;
				if (track != null) {
					if (!track.type.isLiveStream()) {
						if (hasPhoneService() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than 1, 2 or 4, so callers must map menu groups to types first;
	 * for example the ALARM group, 3, becomes type 4.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case 1: resId = R.string.ringtone; break;
			case 2: resId = R.string.notification_sound; break;
			case 4: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}
	
	/**
	 * Inflates the radio control bar into the stub, wires the buttons and sets up the list, then
	 * restores the info-dialog fields and menu flags from saved state. The playlist then comes
	 * from one of three places: a load or expansion already running in the manager delivers it by
	 * broadcast; expandable resources start a load of the stored file; otherwise it is built here
	 * from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83178_activity_title);

		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (null != controlsStub) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 lets the inflated layout keep its own root id.
			controlsStub.setInflatedId(-1);
			final View buttonsView = controlsStub.inflate();
			if (null == buttonsView) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Attach to the play button to enable playing individual tracks
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		// Attach to the pause button to enable pausing the media player
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// same for stop
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize the list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// make sure the theme index is set.
		if (themeIndex == -1) {
			themeIndex = AppLabels.getLabelId(this);
		}

		// restore the previous state of the activity instance
		boolean restoringTrackInfo = false;
		if (icicle != null) {
			restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html"); //$NON-NLS-1$
			pendingTrack = (AudioItem)
					icicle.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = icicle.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = icicle.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = icicle.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = icicle.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText = icicle.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefreshAction = icicle.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (null != intent) {
			// Read only on a fresh creation, so a rotation does not start the track a second time.
			autoPlayTrack = (null == icicle) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (null == icicle) && !fromNotification;

		// Make sure there is a playlist to display
		if (!Radio83178_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio83178_track_types, R.array.Radio83178_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours and is passed to the manager as the maximum age; while
				// the info dialog is being shown or restored, 0 is passed instead.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ?
								86400000L : 0L);
			} else {
				// Non-expandable case: the tracks come straight from the resource arrays, so the
				// list can be shown without waiting for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio83178/radio_playlist_0";
				expander = expander.addTracks(this,
								R.array.Radio83178_track_files,
								R.array.Radio83178_track_titles,
								R.array.Radio83178_track_descriptions,
								R.array.Radio83178_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshPlaylistAdapter();

			}
		} else {
			// The manager is still busy, so its broadcast will supply the playlist; on a fresh
			// creation only the flags need setting here, since after recreation they came from the
			// bundle.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio83178_track_types, R.array.Radio83178_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio83178_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make sure this activity handles the volume buttons for the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Determine the content ad view
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		
		// Initialize the display rotation field
		final Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// apply toolbar and accent colors
		applyThemeColors(-1);
	}
	
	/**
	 * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
	 * the saved scroll row. It is also the second place pending auto-play can run, for when the
	 * service bound before the playlist arrived, using the same stopped-or-paused-elsewhere rule
	 * as onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
							R.layout.audio_list_row_radio83178));

		}
		else {

			final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();

		// Without both a playlist and a service the auto-play flags are kept, so
		// onServiceConnected can act on them later.
		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	// option menu creation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// refreshMenuItem is captured only when a refresh action is wanted, and a refresh
		// animation requested before the menu existed is started here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
		
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The playlist reaches the manager through setLastPlaylist rather than as an intent extra; the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.action.SAVE", null, 
				this, Radio83178_PlaylistManager.class);		
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Radio83178_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Shows exactly one of play or pause. Playing counts only when the service holds this
	 * playlist, so another station playing elsewhere still leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && isPlayingThisPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Asks the manager to read PLAYLIST_FILENAME with the given maximum age; the answer comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.action.LOAD",
				null, this, Radio83178_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager's last playlist with a trackless shell carrying path, source, modes and
	 * owner class, then passes the resource array ids for the manager to fill it and save it. The
	 * refresh animation runs until EXPANDED or an expansion error arrives.
	 */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio83178_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83178/radio_playlist_0";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio83178_PlaylistManager.setLastPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83178_track_files);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83178_track_titles);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83178_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83178_track_types);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	// action processors
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for handled items. The repeat items count as handled only when there is a
		// playlist. Share text comes from the service's now-playing text plus the URI of a remote
		// current item, then from the local current row, and finally from the app label.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// go to the currently playing track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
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
			case R.id.shuffle_mode_on: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break;
			case R.id.shuffle_mode_off: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack == null) {
						// do nothing
					} else if (!currentTrack.isRemote()) {
						// do nothing
					} else {
						if (message.length() > 0) {
							message += " "; //$NON-NLS-1$
						}
						message += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1){
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppLabels.getLabel(this, themeIndex));
				}

				// build the share intent
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

				// Send the share intent
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop the media player
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved before the refresh so the refilled list can return to
				// it.
				saveListState();

				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio83178");

				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Records the first fully visible row, storing 0 when there is none (-1), plus the playlist's
	 * playback state name and current row when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int topPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPos == -1) {
				topPos = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, topPos);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);

			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * @return <code>true</code> if the audio service holds the current playlist,
	 * <code>false</code> if not
	 */
	boolean isPlayingThisPlaylist() {
		return (null != audioService && null != playlist &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For expandable playlists this refreshes the ad and follows the manager's last status:
	 * EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour limit, and any
	 * other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio83178_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores what is needed to rebuild the info flow: the track still being fetched, whether the
	 * info dialog is up, its scroll offset and texts, plus the menu flags and the title text. The
	 * scroll offset is read from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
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
	
	// require the service
	@Override
	public void onStart() {
		// Start and bind to the AudioService
		super.onStart();
		
		// Binds both services and registers the receivers; the guards skip anything already in
		// place, and onStop undoes all of it. The audio bind uses a START intent carrying the
		// player type.
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// register the audio service receiver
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
		
		// register the receiver for the set ringtone background service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// register the receiver for the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio83178_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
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
		
		// updateNowPlaying sets the title only while trackTitleView is null, so clearing it here
		// makes the next update write a fresh title; the seek bar is looked up again when a stop
		// arrives.
		trackTitleView = null;
		progressSeekBar = null;

		stopRefreshAnimation();
	}
	
	/**
	 * A running fetch is cancelled so its callback does not try to show a dialog for a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; Back or a touch
	 * outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		// @formatter:off
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		// @formatter:on
	}

	/**
	 * A null URI counts as not different, so no stream fetch is started for it.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Each managed dialog is built once per id and reused until removeDialog; its content is
	 * filled in onPrepareDialog. Closing the info dialog either way clears showingTrackInfo so it
	 * is not restored later, and cancelling the progress dialog cancels a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			//@formatter:off
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
			//@formatter:on
			break;
		case GETTING_TRACK_INFO_DIALOG:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;

						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section and hides its heading,
	 * divider and text when the value is empty. For the progress dialog it starts the fetch: live
	 * streams use StreamInfoTask unless the URI is the last known bad one, asset tracks are read
	 * through an AssetFileDescriptor, and other tracks use RemoteInfoTask. With nothing pending,
	 * it only removes itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				View heading, divider;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the text has been laid out; the
						// saved offset is only reapplied when there is a description.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable(){
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			// A null pendingTrack, for example after a cancelled fetch, leads to the else branch,
			// which removes the progress dialog.
			if (pendingTrack != null) {
				final AudioItem track = pendingTrack;

				// Both the metadata and cancel callbacks end in showTrackInfo, which closes the
				// progress dialog either way.
				if (track.type.isLiveStream()) {
					if (isDifferentFromLastBad(track.uri)) {
						final StreamInfoTask.DownloadListener2 callback =
								new StreamInfoTask.DownloadListener2() {
							@Override
							public void onMetadata(StreamMetadata info) {
								showTrackInfo(track, info);
							}

							@Override
							public void onCancelled() {
								showTrackInfo(track, StreamMetadata.empty());
							}
						};

						pendingTrack = track;

						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(track.uri);
					} else {
						showTrackInfo(track, StreamMetadata.empty());
					}
				} else {
					pendingTrack = track;

					final TrackInfoListener.EmptyOnFailure callback =
							new TrackInfoListener.EmptyOnFailure() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrack = null;
							if (null != handler) {
								handler.post(new Runnable(){
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = info.title;
										trackInfoAlbum = info.album;
										trackInfoArtist = info.artist;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(TRACK_INFO_DIALOG);
									}});
							}
						}

						@Override
						public void onCancelled() {
							if (null != handler) {
								handler.post(new Runnable(){
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = track.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(TRACK_INFO_DIALOG);

										showToast(track.uri);
									}});
							}
						}
					};

					// Asset paths are relative to the playlist folder when it has one; for example
					// folder "f" and URI "a.mp3" open "f/a.mp3".
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String url = track.uri;
							String folder = (null != playlist) ? playlist.folder : null;
							if (null != folder && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(url);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (null != handler) {
								handler.post(new Runnable(){
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = track.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(TRACK_INFO_DIALOG);

										showToast(track.uri);
									}});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(track.uri);
					}
				}
			} else {
				// nothing to fetch, dismiss the progress dialog
				if (null != handler) {
					handler.post(new Runnable(){
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;
		}
	}
	
	/**
	 * Does nothing unless the service holds this playlist. When the service is active it shows the
	 * time, 0:00 for position -1, and starts the per-second progress updater if playing; the title
	 * is only written when trackTitleView has been cleared.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			
			// Show the current track, if it's available.
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				String text;
				int position = audioService.getPosition();
				if (position != -1) {
					text = TimeFormatter.format(position);
				} else {
					text = "0:00";
				}
				setTimeText(text);

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}
	
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) currentTimeView.setText(text);
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the text can still be saved and
	 * shown after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) trackTitleView.setText(text);
	}
	
	/**
	 * Moves the local current row, then requires both an adapter item at that index and a service;
	 * the item only serves as a check, and the service receives the index. If the service is
	 * unbound, the same play intent is used to bind, and onServiceConnected then updates the
	 * display.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem track = null;
		final PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (null != playlistAdapter) {
			track = playlistAdapter.getItem(index);
		}

		if (track != null && audioService != null) {
			// Pass the current playlist into the audio service.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Tell the AudioService to play.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index); //$NON-NLS-1$ //$NON-NLS-2$
			startService(intent);

			// Make sure the displayed track title is updated, whether from the service
			// intent or otherwise.
			trackTitleView = null;

			// Bind to the service if it's not already bound.
			if (!serviceBound) {
				// Binding with the play intent makes onServiceConnected run later, and it
				// refreshes now-playing and handles any pending auto-play.
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Background pass that makes each track's cache record agree with the files and the player.
	 * The host field has no constructor, so it must be assigned before execute. It returns whether
	 * any record changed so onPostExecute can redraw the list; cancellation stops the loop between
	 * tracks.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio83178 host;

		@Override
		protected Object doInBackground(Object[] p) {
			Playlist hostPlaylist = host.playlist;
			boolean anyChanges = false;
			if (null != hostPlaylist && null != host.audioCacheService) {
				// The first result gates the cached-file checks: when it is false, every complete
				// record is marked incomplete, and downloaded records are reset to NONE.
				boolean onWifi = NetworkState.isAvailable();
				boolean allowed = NetworkState.isDownloadAllowed();

				// When the service is not available, the else branch below runs only the file
				// checks and leaves playback states alone.
				if (null != host.audioService) {
					final boolean isThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
					AudioItem currentTrack = isThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = host.playlist.size();
					anyChanges = false;
					for (int t = 0; t < trackCount && !isCancelled(); ++t) {
						AudioItem track = host.playlist.getItem(t);
						if (null != track) {
							String trackUrl = track.uri;
							boolean isPlayingTrack = track.isSameAs(currentTrack);
							if (host.audioCacheService.isInCache(trackUrl)) {
								CacheItem trackCache = host.audioCacheService.getCacheItem(trackUrl);
								if (trackCache.complete) {
									// Example: a complete record whose cached file was deleted is
									// marked incomplete; a DOWNLOADED record with its file present
									// becomes complete, and one without it goes back to NONE.
									if (!(onWifi && host.isCachedFilePresent(trackCache.fileName))) {
										host.audioCacheService.setComplete(trackUrl, false);
										anyChanges = true;
									}
								} else if (trackCache.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && host.isCachedFilePresent(trackCache.fileName)) {
										host.audioCacheService.setComplete(trackUrl, true);
									} else {
										host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}

								CacheItem.CacheState cacheState = trackCache.state;
								// A queued track is requested only while downloads are allowed and
								// it is downloadable and not a live stream; PLAYING or STREAMING
								// marks on any row other than the service's current one become
								// STOPPED.
								if (allowed && cacheState == CacheItem.CacheState.QUEUED) {
									// Queued and downloads are allowed: request the download
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										host.audioCacheService.requestDownload(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isPlayingTrack)) {
									// Not playing this track, stop it
									host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									anyChanges = true;
								}
							}
							// The current row of the service's playlist gets STREAMING or PLAYING
							// while playing and PAUSED while paused, overwriting whatever the
							// checks above set.
							if (isThisPlaylist && isPlayingTrack) {
								// Reflect the playback state of the current track
								CacheItem.CacheState playState;
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A state that is neither playing nor paused leaves the record
									// unchanged and moves on to the next track.
									if (!host.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								host.audioCacheService.setStatus(trackUrl, playState);
								anyChanges = true;
							}
						}
					}
				} else {
					// Same file checks as above, using continue to skip records that need no
					// change, so anyChanges is only set when a record was written.
					int trackCount = host.playlist.size();
					anyChanges = false;
					for (int t = 0; t < trackCount && !isCancelled(); ++t) {
						AudioItem track = host.playlist.getItem(t);
						if (null != track) {
							String trackUrl = track.uri;
							if (host.audioCacheService.isInCache(trackUrl)) {
								CacheItem trackCache = host.audioCacheService.getCacheItem(trackUrl);
								if (trackCache.complete) {
									if (onWifi && host.isCachedFilePresent(trackCache.fileName)) {
										continue;
									}
									host.audioCacheService.setComplete(trackUrl, false);
								} else {
									if (trackCache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (onWifi && host.isCachedFilePresent(trackCache.fileName)) {
										host.audioCacheService.setComplete(trackUrl, true);
									} else {
										host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
								}
								anyChanges = true;
							}
						}
					}
				}
			} else if (null != host.playlist) {
				AudioCacheService svc = host.audioCacheService;
			}

			return anyChanges;
		}

		/**
		 * doInBackground always returns the boxed anyChanges flag; a cancelled task or a list that
		 * is already gone skips the redraw.
		 */
		@Override
		protected void onPostExecute(Object result) {
			final Boolean anyChanges = (Boolean) result;
			if (!isCancelled() && anyChanges && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// audio service broadcast receiver (receives broadcasts from the local broadcast manager)
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are acted on only while the service holds this playlist. STATE_CHANGED
		 * updates buttons, blinker, seek bar and title for each state and always redraws the rows;
		 * POSITION_CHANGED moves the time display; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
		 * shows the error message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore broadcasts from other playlist's audio service.
				return;
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra(
						"com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// Update the play/pause button and the blinker
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (progressSeekBar == null) {
							progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					default:
						break;
				}
				// Refresh the list so the rows show the new playback state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar, only the time text follows the position; a missing extra
				// counts as position 0.
				if (progressSeekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra(
							"com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped and the
				// title shows something other than no_track, the new text is blanked so a stopped
				// player shows no stale track name.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlaying = ""; //$NON-NLS-1$
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do when the track changes
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	
	// audio cache service broadcast receiver (receives broadcasts from the local broadcast manager)
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch of -1 leaves the control bar's background unchanged, but text and icon colours are
	 * still reapplied with the given text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (-1 != swatchColor) {
			this.swatchColor = swatchColor;

			final LinearLayout buttonLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (null != buttonLayout) {
				buttonLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String text) {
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
	 * Passing -1 takes the primary colour from the toolbar theme; the accent is derived from the
	 * same theme with the primary colour as its fallback. A theme id of 0 keeps the previous
	 * colours. The play, pause and stop icons and the title and time texts all take the primary
	 * colour.
	 */
	private void applyThemeColors(int textColorArgb) {
		// without a given text color, use the text color of the toolbar theme
		if (-1 == textColorArgb) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != themeResId) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = textColorArgb;
		}
		accentColor = primaryColor;

		final int attributeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (0 != attributeResId) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attributeResId), primaryColor);
		}

		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (null != view) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (null != view) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (null != view) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before the menu is built the request is remembered in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any remembered request, so a menu built later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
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
	 * Loads the content ad again into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
