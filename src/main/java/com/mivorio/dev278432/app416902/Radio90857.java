/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with track downloads handled by a bound AudioCacheService. The playlist is either built directly
 * from the track resource arrays or loaded and expanded by the Radio90857_PlaylistManager service,
 * which hands the result back through a static field and a local broadcast. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes each of these steps.
 * Playback state arrives through AudioServiceReceiver broadcasts and a one-second progressUpdater
 * loop, which drive the seek bar, time text, title and play/pause buttons. Context menu rows carry
 * the track position in the item id and the action in the group id. Track details are fetched
 * while progress dialog 3 is shown, then displayed in dialog 2.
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
 * Acts as the click listener for the control buttons and as the row-tap and context-menu listener
 * that PlaylistAdapter2 calls back for each row.
 */
public class Radio90857 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
	 * as "StatusText", and the Stopped handling compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	private static boolean isFirstRun = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Both this field and pendingTrackIndex hold -1 when no set-as-sound request is pending. They
	 * are set together at the start of a permission flow and reset together when it ends, so the
	 * permission and settings callbacks know which sound type and track to use.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The playlist shown by the adapter. It is replaced by a playlist the manager loaded or
	 * expanded, or by the service's own instance when the service holds a playlist that isSameAs
	 * this one.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources allow expansion. In that case the playlist comes from the
	 * manager service, onRestart reloads it, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Null while the menu has not been built or when the refresh item was removed from it. The
	 * spinner methods only touch the action view when this is set.
	 */
	private MenuItem refreshMenuItem;
	private CacheListener playlistLoader;
	/**
	 * Created while the activity is constructed, so its runnables run on that thread's looper.
	 * Lookup callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * True from the moment dialog 2 is shown until its OK button or cancel clears it. It is saved
	 * with the instance state so a recreated activity can show the dialog again and skip the
	 * playlist age check.
	 */
	boolean showingTrackInfo;
	private AudioService audioService;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Along with
	 * autoPlayPending, it is consumed by whichever of refreshPlaylistView or onServiceConnected
	 * first finds both a playlist and a bound service.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean autoPlayPending = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private PlaylistManagerReceiver playlistReceiver = null;

	private AudioServiceReceiver audioServiceReceiver = null;

	/**
	 * bindRequested stops onStart from binding a second time while a bind is still waiting for
	 * onServiceConnected. serviceBound records that the connection arrived, and onStop clears both
	 * only after unbinding.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask = null;
	private int secondaryColor = -536870913;
	private boolean timeBlinkState = false;
	/**
	 * The running detail lookup and the item it is for. A non-null pendingItem means a lookup is
	 * in progress, and the callbacks drop their result once it has been cleared.
	 */
	TrackInfoTask pendingInfoTask;
	AudioItem pendingItem;
	/**
	 * refreshAnimating records that the refresh spinner should run once the refresh menu item
	 * exists. refreshNeeded decides whether the menu keeps the refresh item at all.
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	private int displayRotation = -1;
	/**
	 * Set by a failed live-stream lookup to the returned html. isNewHtml compares an item's uri
	 * against it, so an equal uri makes onPrepareDialog skip the network lookup.
	 */
	volatile String lastBadHtml;
	private AudioCacheService audioCacheService;
	/**
	 * Text fields filled by setTrackInfoText and read by onPrepareDialog each time dialog 2 is
	 * prepared. They are saved and restored with the instance state so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private int textColor = -536870913;
	/**
	 * Switches for the context menu actions. onCreateItemContextMenu checks them before adding an
	 * entry, and onContextItemSelected checks them again before acting on one.
	 */
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean notificationAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareInActionBar = true;
	/**
	 * -1 means unset; onCreate then fills it from AppLabels.getLabelId. It is passed to
	 * AppLabels.getLabel to build the fallback share text.
	 */
	int accentColor = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One Toast created on first use and reused by showToast, which swaps in the new text and
	 * shows it again.
	 */
	private Toast toast = null;


	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean retainingInstance;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background pass that reconciles each playlist track's cache record with the files on disk
	 * and with the service's playback state. It returns true when any record changed, so
	 * onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads it without a null check.
		 */
		Radio90857 activity;

		/**
		 * Runs on the AsyncTask worker thread and reads activity fields directly. The loop
		 * condition checks isCancelled before each track, so cancelling in onStop ends the pass
		 * early.
		 */
		protected final Object doInBackground(Object[] params) {
			boolean retval = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Queued downloads are requested only when NetworkState.isDownloadAllowed returns
				// true at the start of the pass.
				boolean wifi = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays a different playlist, every later check that uses
					// isPlayingItem is also guarded by playingPlaylist, so the placeholder item
					// does not change any outcome.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (playingPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					}
					else {
						playingItem = AudioItem.empty();
					}
					// Null items are skipped. For each track in the cache, the complete flag is
					// repaired first, then streaming marks are cleared or queued downloads
					// started, and finally the service's own track gets its live state.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);
						if (activity.audioCacheService.isInCache(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.complete) {
								// A record flagged as downloaded loses the flag when the cached file
								// no longer exists on disk.
								if (!activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setComplete(itemUri, false);
									retval = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setComplete(itemUri, true);
								}
								else {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								retval = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With downloads allowed and the record QUEUED, a remote, non-live
							// item is asked to download. In every other case, a PLAYING or
							// STREAMING mark on a track that the service is not playing from this
							// playlist becomes STOPPED. For example, track 2 marked STREAMING
							// while the service plays track 5 is set to STOPPED.
							if (!wifi || state != CacheItem.CacheState.QUEUED) {
								if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!playingPlaylist || !isPlayingItem)) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									retval = true;
								}
							}
							else if (item.isRemote() && !item.type.isLiveStream()) {
								activity.audioCacheService.requestDownload(item.uri);
							}
						}
						// Only the service's current track in this same playlist continues on to
						// receive its live state.
						if (!playingPlaylist || !isPlayingItem) {
							continue;
						}
						// Mirrors the service: playing and streaming sets STREAMING, playing from
						// a local source sets PLAYING, and paused sets PAUSED. Any other service
						// state leaves the record as it is.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
							}
							retval = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
							retval = true;
						}
					}
				}
				else {
					// Without a playback service, only the complete flag and the DOWNLOADED state
					// are repaired. The continue statements skip records that are already complete
					// with their file present, and records in any other state, so retval is set
					// only when something was actually written.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						if (activity.audioCacheService.isInCache(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.complete) {
								if (!activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setComplete(itemUri, false);
								}
								else {
									continue;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setComplete(itemUri, true);
								}
								else {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							else {
								continue;
							}
							retval = true;
						}
					}
				}
			}
			else if (activity.playlist != null && activity.audioCacheService == null) {

			}
			return retval;
		}

		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread after the pass. The whole adapter is refreshed only when the
		 * pass changed something, was not cancelled, and the list view exists.
		 */
		protected final void onPostExecute(Object result) {
			final Boolean mustNotify = (Boolean)result;
			if (!isCancelled() && mustNotify && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the manager service's results for load, expand, save and error requests. It is
	 * registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the field is replaced. It is true when the service has no
				// playlist or holds one that isSameAs the current one, meaning the service should
				// be handed the new instance.
				final boolean inSync = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist always starts with repeat OFF. Its shuffle mode comes from
				// getPlaylistMode, so the stored preference wins.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the playlist through a static field rather than in the
				// broadcast intent. Nothing changes when that field is null.
				Playlist thePlaylist = Radio90857_PlaylistManager.getLoadedPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshPlaylistView();
					// Writes the loaded playlist back through the manager, which setLoadedPlaylist
					// picks up inside savePlaylist.
					savePlaylist();
					if (inSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Refreshes the time and buttons. When the service is paused on this playlist,
					// the time text starts blinking again.
					updateProgressUi();
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						resetTimeBlink();
					}
				}
			}

			else if ("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}

			else if ("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except there is no savePlaylist call, because
				// expandPlaylist already sends SAVE_AFTER_EXPANDING set to true.
				final boolean inSync = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist thePlaylist = Radio90857_PlaylistManager.getLoadedPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshPlaylistView();
					if (inSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner even when no playlist was delivered.
				stopRefreshSpinner();
			}

			else if ("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus constant name. valueOf throws
				// IllegalArgumentException for any other text. Only ERROR_EXPANDING acts, by
				// stopping the spinner.
				String str = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (str != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(str);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default: {

						}
					}
				}
			}
		}
	}

	/**
	 * Receives the result of a live-stream lookup. It keeps its own item reference because
	 * showTrackInfoDialog clears pendingItem before posting the dialog work.
	 */
	private class TrackInfoCallback implements StreamInfoTask.DownloadListener2 {
		private final AudioItem playerItem;

		TrackInfoCallback(AudioItem item) {
			playerItem = item;
		}

		@Override
		public void onFailure(String html, int code) {
			// Nothing to show if the request was cancelled
			if (pendingItem == null) {
				return;
			}
			// Remembers the failed html for isNewHtml, then shows the dialog with empty metadata,
			// so only the item's title and description appear.
			lastBadHtml = html;
			showTrackInfoDialog(playerItem, StreamMetadata.empty());
		}

		@Override
		public void onMetadata(final StreamMetadata trackInfo) {
			// Nothing to show if the request was cancelled
			if (pendingItem == null) {
				return;
			}
			showTrackInfoDialog(playerItem, trackInfo);
		}
	}

	/**
	 * Shows dialog 2 using only the item's own fields. onPrepareDialog posts it when an asset file
	 * cannot be opened.
	 */
	private class TrackDisplayTask implements Runnable {
		private final AudioItem playerItem;

		TrackDisplayTask(AudioItem item) {
			playerItem = item;
		}

		@Override
		public void run() {
			removeDialog(3);
			setTrackInfoText(playerItem, null);
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
		}
	}

	/**
	 * Dismisses the progress dialog when dialog 3 was prepared with no item to look up.
	 */
	private class TrackErrorNotifier implements Runnable {
		@Override
		public void run() {
			removeDialog(3);
		}
	}

	/**
	 * Reflects the service's broadcasts in the controls. It is registered in onStart and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Playing: {
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						resetTimeBlink();
						break;
					}
					// The title is blanked only when it shows real text. A null title or the
					// no_track placeholder is left unchanged.
					case Stopped: {
						resetProgressUi();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (!(statusText == null || statusText.equals(getString(com.mivorio.dev278432.app416902.R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					// While a track prepares, the title comes from the service, the buttons show
					// pause, and the seek bar and time restart at zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
				}
				// recyclerView is assumed to be set, as onCreate assigns it before any receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same position value drives both the seek bar progress and the formatted
					// time text.
					int pos = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. Non-empty text that
				// arrives while the service is stopped is blanked when the current title already
				// shows real text.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (!(statusText == null || statusText.equals(getString(com.mivorio.dev278432.app416902.R.string.no_track)))) {
							text = "";
						}
					}
				} else {
					text = getString(com.mivorio.dev278432.app416902.R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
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
			if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Tracks the AudioCacheService binding that onStart opens and onStop closes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Unwraps the service from the binder's serviceRef. Playlist code and the context menu
			// use it directly and fall back to start intents while it is null.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// switchFile runs first, so Radio90857_cache.dat is merged while audio_cache.dat is
			// the active file.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio90857_cache.dat");
		}

		// Only the bound flag and playlistLoader are cleared; the audioCacheService reference is
		// kept.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * True only when the service holds a playlist that isSameAs this one. The receiver, the
	 * buttons and the prev/next handling all rely on this check.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Looks up the seek bar lazily, because onStop drops the reference.
	 */
	private void resetProgressUi() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev278432.app416902.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Shows the time text again, because the blink may have left it invisible.
	 */
	private void stopTimeBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the time text. It is used while playback is paused.
	 */
	private void resetTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Only acts when the service plays this playlist. A position of -1 shows "0:00". While the
	 * service is playing, progressUpdater is scheduled 1000 ms later, and the buttons are synced
	 * last in every case.
	 */
	private void updateProgressUi() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					// The title is filled from the service only when the view reference is null,
					// which happens after playTrack or onStop clears it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Each tick shows the time text when timeBlinkState is true and hides it when false, then
	 * flips the flag, so the text alternates on every tick.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkState ?
						View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Looks up the time view on first use. The text is dropped when the layout has no such view.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev278432.app416902.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Null counts as not new. Any other text is new when it differs from lastBadHtml; with
	 * lastBadHtml still null, every non-null uri is new.
	 */
	private boolean isNewHtml(final String html) {
		if (html != null) {
			return !(html.equals(lastBadHtml));
		}
		return false;
	}

	/**
	 * Builds the share text inside the listening_to string. A null item yields an empty subject. A
	 * missing title uses the uri alone. Otherwise it returns the title, the non-empty parts of
	 * artist, album and year joined by ", " in parentheses, and the uri for remote items. For
	 * example, title "Song", artist "A", no album, year "1999", remote, gives "Song (A, 1999) "
	 * followed by the uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item == null) {
			return getString(com.mivorio.dev278432.app416902.R.string.listening_to, nowPlaying);
		}
		String title = item.title;
		if (title == null || title.length() <= 0) {
			final String name = item.uri;
			if (name != null && name.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		else {
			title = item.title;
			final String trackArtist = item.artist;
			final String trackAlbum  = item.album;
			final String trackYear   = item.year;
			final boolean hasArtist;
			final boolean hasAlbum;
			final boolean hasYear;
			boolean hasAnyMeta;
			if (trackArtist != null && trackArtist.length() > 0) {
				hasArtist = true;
			}
			else {
				hasArtist = false;
			}
			if (trackAlbum != null && trackAlbum.length() > 0) {
				hasAlbum = true;
			}
			else {
				hasAlbum = false;
			}
			if (trackYear != null && trackYear.length() > 0) {
				hasYear = true;
			}
			else {
				hasYear = false;
			}
			if (hasArtist || hasAlbum || hasYear) {
				hasAnyMeta = true;
			}
			else {
				hasAnyMeta = false;
			}
			// The parentheses are added only when at least one of artist, album or year is
			// non-empty.
			if (hasAnyMeta) {
				title = title + " (";
				if (hasArtist) {
					title = title + trackArtist;
					if (hasAlbum) {
						title = title + ", " + trackAlbum;
					}
					if (hasYear) {
						title = title + ", " + trackYear;
					}
				}
				else if (hasAlbum) {
					title = title + trackAlbum;
					if (hasYear) {
						title = title + ", " + trackYear;
					}
				}
				else if (hasYear) {
					title = title + trackYear;
				}
				title = title + ")";
			}
			// Remote items get a space and their uri appended after the title.
			if (item.isRemote()) {
				if (title.length() > 0) {
					title = title + " ";
				}
				title = title + item.uri;
			}
			nowPlaying = title;
		}
		return getString(com.mivorio.dev278432.app416902.R.string.listening_to, nowPlaying);
	}

	/**
	 * Polls the service once per second while it is playing. Each run reposts itself and stops
	 * rescheduling once isPlaying returns false. It posts on the seek bar when that exists,
	 * otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private int toolbarColor;

	/**
	 * -1 means take the primary color from the toolbar theme. When the theme attribute is 0,
	 * textColor keeps its previous value. The resulting textColor tints the play, pause and stop
	 * icons and colors the title and time text.
	 */
	private void applyToolbarColor(int mainColor) {
		int theme;
		if (mainColor == -1) {
			theme = ThemeUtils.getThemeResId(this, com.mivorio.dev278432.app416902.R.attr.toolbar_theme);
			if (theme != 0) {
				mainColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				textColor = mainColor;
			}
		}
		else {
			textColor = mainColor;
		}
		// secondaryColor defaults to textColor and is derived from the toolbar theme when one is
		// set.
		secondaryColor = textColor;
		theme = ThemeUtils.getThemeResId(this, com.mivorio.dev278432.app416902.R.attr.toolbar_theme);
		if (theme != 0) {
			Context backgroundColor = ThemeUtils.getThemedContext(this, theme);
			secondaryColor = ThemeUtils.getSecondaryColor(backgroundColor, textColor);
		}
		ImageView image = (ImageView)findViewById(com.mivorio.dev278432.app416902.R.id.play);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(com.mivorio.dev278432.app416902.R.id.pause);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView)findViewById(com.mivorio.dev278432.app416902.R.id.track_title);
		if (labelView != null) {
			labelView.setTextColor(textColor);
		}
		labelView = (TextView)findViewById(com.mivorio.dev278432.app416902.R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(textColor);
		}
		image = (ImageView)findViewById(com.mivorio.dev278432.app416902.R.id.stop);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Syncs the given playlist with the service's current track and state, then hands it to the service.
	 */
	private void updatePlaylistFromService(Playlist pl) {
		// If the service has no playlist, pl is simply handed to it. If the service's playlist
		// equals the field playlist, only the playback state is copied. If it isSameAs pl, the
		// current index is synced. If it belongs to another playlist, the method returns without
		// touching the service.
		if (audioService != null && pl != null) {
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				Playlist.ensureInitialized();
				// Compares against the field this.playlist; the local variable shadows it and
				// holds the service's playlist.
				if (!playlist.isEqualTo(this.playlist)) {
					if (playlist.isSameAs(pl)) {
						int playlistIndex = playlist.getCurrentIndex();
						// The service's index is kept when it still points at the service's
						// current item. Otherwise the current item is looked up in pl, first as an
						// object and then by uri, and -1 results when there is no current item.
						if (playlistIndex == -1 || !AudioItem.areSame(playlist.getItem(playlistIndex), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								playlistIndex = pl.indexOf(item);
								if (playlistIndex == -1) {
									// Fall back to matching by URI
									playlistIndex = pl.indexOfUri(item.uri);
								}
							}
							else {
								playlistIndex = -1;
							}
						}
						// An index that is -1 or outside pl leaves pl's current index unchanged.
						if (pl.isValidIndex(playlistIndex)) {
							pl.setCurrentIndex(playlistIndex);
						}
					}
					else {
						return;
					}
				}
				// The service's playback state is copied onto pl so the list rows can show it.
				pl.playbackState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.playerType = 3;
		}
	}

	/**
	 * Tracks the AudioService binding that onStart or playTrack opens and onStop closes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Refreshes the controls as soon as the service is known, and resumes the blink when
			// the service is paused on this playlist.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				resetTimeBlink();
			}

			// Get the playlist from the service
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist that isSameAs ours, its instance is
				// adopted, so index and state are shared, and the adapter is pointed at it. If the
				// service holds a different non-empty playlist, both are left alone. If it holds
				// none or an empty one, it receives ours.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist. The pending request is cleared either way, so it is tried at most
				// once.
				final boolean inSync =
						playlist.isSameAs(audioService.getPlaylist());
				final boolean canStart = audioService.isStopped() ||
						(audioService.isPaused() && !inSync);
				if (pendingAutoPlayTrack >= 0) {
					if (canStart) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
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

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Playing counts only when this playlist is the service's. Exactly one of the play and pause
	 * buttons stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlaylistPlaying()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev278432.app416902.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev278432.app416902.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Takes a cache file name, resolves it through getCachedPath, and reports whether that file
	 * exists. A null or empty name, or an unbound cache service, gives false.
	 */
	private boolean isCachedFile(String uri) {
		if (audioCacheService != null && uri != null && uri.length() > 0) {
			String cacheFileName = audioCacheService.getCachedPath(uri);
			File cacheFile = new File(cacheFileName);
			return cacheFile.exists();
		}
		return false;
	}

	/**
	 * Stores the text first, so it is kept and saved even when the title view is not in the
	 * layout.
	 */
	private void setTrackTitle(String content) {
		statusText = content;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev278432.app416902.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(content);
		}
	}

	/**
	 * Sets the playlist's current index, then starts the service with the play action and
	 * TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the service is
	 * not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title reference makes updateProgressUi refill the title from the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * These values serve as permission request codes and as the soundType argument of
	 * requestSetAudioAs, so onRequestPermissionsResult can map a result back to a RingtoneManager
	 * type.
	 */
	static public final int PERMISSION_SET_TRACK_AS_RINGTONE = 1;
	static public final int PERMISSION_SET_TRACK_AS_NOTIFICATION = 2;
	static public final int PERMISSION_SET_TRACK_AS_ALARM = 3;

	// Request code for the system "modify system settings" screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The same click listener serves both buttons, and callers switch on which. The cancel
	 * listener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Assumes phone hardware when no TelephonyManager is available.
	 */
	private boolean hasPhoneHardware() {
		boolean retval = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			retval = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return retval;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getSoundTypeLabel(int soundType) {
		int labelId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = com.mivorio.dev278432.app416902.R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = com.mivorio.dev278432.app416902.R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
			}
		}
		else {
			labelId = com.mivorio.dev278432.app416902.R.string.alarm_sound;
		}
		return getString(labelId);
	}

	/**
	 * Checks in this order: storage mounted, playlist present, index valid, item not a live
	 * stream, and phone hardware for ringtones. A failing check shows a toast naming the reason.
	 * Passing all of them starts SetRingtoneService with the item, the playlist folder and the
	 * type.
	 */
	private void setAudioAs(int index, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					String soundLabel;

					if (item.type.isLiveStream()) {
						soundLabel = getSoundTypeLabel(soundType);
						Toast.makeText(
								this,
								getString(com.mivorio.dev278432.app416902.R.string.unable_to_set_live_stream, soundLabel),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {

					Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {

				Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {

			String soundLabel = getSoundTypeLabel(soundType);
			Toast.makeText(this, getString(com.mivorio.dev278432.app416902.R.string.unable_to_set_no_external_storage, soundLabel), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the permission is
	 * requested, after a rationale dialog when the system asks for one, using soundType as the
	 * request code. With it, the track is set at once and the pending values are cleared.
	 */
	private void requestSetAudioAs(int soundType, int trackIndex) {
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(com.mivorio.dev278432.app416902.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										String[] permissions = new String[1];
										permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										ActivityCompat.requestPermissions(Radio90857.this,
												permissions, pendingPermissionType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:	{
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(Radio90857.this, permissions, soundType);
			}
		} else {
			// An unknown soundType sets nothing, but the pending values are still cleared.
			switch (soundType) {
				case PERMISSION_SET_TRACK_AS_RINGTONE: {
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_SET_TRACK_AS_NOTIFICATION:	{
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_SET_TRACK_AS_ALARM: {
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below Android M no special permission is needed, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends the user to the system "modify system settings" screen for this package. The pending
	 * values are kept so onActivityResult can continue, and cancelling or declining clears them.
	 */
	private void requestWriteSettings(int soundType, int trackIndex) {
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(com.mivorio.dev278432.app416902.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The data uri names the package whose setting the screen shows.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
						new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The decision rests on canWriteSettings, not on resultCode. Once the setting is granted, the
	 * storage permission step runs with the saved sound type and track.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestSetAudioAs(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the sound for the remembered track when the first result is granted. The pending values
	 * are cleared afterwards for every request code, including those passed to super.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_TRACK_AS_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_SET_TRACK_AS_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_SET_TRACK_AS_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Always returns true for a handled group, and defers to super for unknown groups or a -1 id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean changed = true;
		// The item id carries the track position and the group id carries the action, as set by
		// onCreateItemContextMenu.
		final int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Ringtone, notification and alarm entries follow the same route: the
				// write-settings screen first when needed, then the storage permission, then
				// setAudioAs.
				case 1:		//PLAYLIST_TRACK_SET_RINGTONE_GROUP:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSetAudioAs(PERMISSION_SET_TRACK_AS_RINGTONE, index);
						}
						else {
							requestWriteSettings(PERMISSION_SET_TRACK_AS_RINGTONE, index);
						}
					}
					break;
				case 2:	{	//PLAYLIST_TRACK_SET_NOTIFICATION_SOUND_GROUP:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSetAudioAs(PERMISSION_SET_TRACK_AS_NOTIFICATION, index);
						}
						else {
							requestWriteSettings(PERMISSION_SET_TRACK_AS_NOTIFICATION, index);
						}
					}
					break;
				}
				case 3: {	//PLAYLIST_TRACK_SET_ALARM_SOUND_GROUP:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSetAudioAs(PERMISSION_SET_TRACK_AS_ALARM, index);
						}
						else {
							requestWriteSettings(PERMISSION_SET_TRACK_AS_ALARM, index);
						}
					}
					break;
				}
				// Shares the chosen track's text, or shows a toast when there is no playlist or
				// item.
				case 4: {		//PLAYLIST_TRACK_SHARE_GROUP:
					if (shareAllowed) {

						Intent intent = null;
						if (playlist != null) {
							final AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String nowPlaying = buildNowPlayingText(trackItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(
											com.mivorio.dev278432.app416902.R.string.listening_to,
											AppLabels.getLabel(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {

								Toast.makeText(this,
										com.mivorio.dev278432.app416902.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {

							Toast.makeText(this,
									com.mivorio.dev278432.app416902.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Setting pendingItem before showDialog matters because onPrepareDialog for dialog
				// 3 reads it to start the lookup.
				case 6: {
					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(index);
						if (mediaItem != null) {
							pendingItem = mediaItem;
							showDialog(3); // DIALOG_TRACK_INFO_PROGRESS
						}
					}
					break;
				}
				// Download with autoplay for remote, non-live tracks. A play intent carries the
				// track index, player type, playlist id, manager prefs name, title and a
				// PendingIntent that reloads the saved playlist. That play intent is wrapped in a
				// PendingIntent and handed to the cache download. Each PendingIntent takes a fresh
				// RequestCodes.next() value, so they stay distinct.
				case 11: {
					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(index);
						if (mediaItem != null && mediaItem.isRemote() && !mediaItem.type.isLiveStream()) {
							int id = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = mediaItem.title;
							Intent pendingIntent =
									new Intent(
											"com.mivorio.dev278432.app416902.audio.action.PLAY",
											null,
											this,
											AudioService.class);
							pendingIntent.putExtra(
									"com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
									index);
							pendingIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE",
									3);
							if (currentPlaylist != null) {
								pendingIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							pendingIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
									Radio90857_PlaylistManager.getPrefsName());
							if (title != null && !title.isEmpty()) {
								pendingIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE",
										title);
							}
							Intent loadIntent = Radio90857_PlaylistManager.createLoadIntent(this,
									"Radio90857_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							pendingIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent);

							PendingIntent pi =
									PendingIntent.getService(this,
											id,
											pendingIntent,
											0);
							if (pi != null) {
								if (audioCacheService != null) {
									audioCacheService.download(
											mediaItem.uri,
											false,
											true,
											pi);
								}
								else {
									// With no bound cache service, the same download is requested
									// through a start intent with the DOWNLOAD action.
									Intent cacheIntent = new Intent(
											"com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.mivorio.dev278432.app416902.extra.FROM_URI",
											mediaItem.uri);
									cacheIntent.putExtra(
											"com.mivorio.dev278432.app416902.extra.AUTOPLAY",
											true);

									cacheIntent.putExtra(
											"com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
											pi);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio90857");
							}
							else {
								Toast.makeText(this,
										com.mivorio.dev278432.app416902.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download without autoplay, through the bound service or through a start intent.
				case 12: {
					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(index);
						if (mediaItem != null && mediaItem.isRemote() && !mediaItem.type.isLiveStream()) {
							final Intent cacheIntent;
							if (audioCacheService != null) {
								audioCacheService.requestDownload(mediaItem.uri);
							}
							else {
								cacheIntent = new Intent(
										"com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.mivorio.dev278432.app416902.extra.FROM_URI",
										mediaItem.uri);
								cacheIntent.putExtra(
										"com.mivorio.dev278432.app416902.extra.AUTOPLAY",
										false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; otherwise nothing happens.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem mediaItem = playlist.getItem(index);
						if (mediaItem != null) {
							audioCacheService.cancelDownload(mediaItem.uri);
						}
					}
					break;
				}
				// Both group ids play the track, so a context menu entry and a row tap share the
				// same handling.
				case 14: //PLAYLIST_TRACK_PLAY_NOW_GROUP:		// Play the track
				case 15: {//PLAYLIST_TRACK_TAP_GROUP:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio90857");
				break;
				}
				// Pause and stop only act when the chosen index is the current track of the
				// playlist the service is playing.
				case 16: {//PLAYLIST_TRACK_PAUSE_GROUP:		// Pause the track
					if (audioService != null && playlist != null) {
						boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isTrackPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {//PLAYLIST_TRACK_STOP_GROUP:			// Stop the track
					if (audioService != null && playlist != null) {
						boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isTrackPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// For the playing track, both the service position and the cached progress are
				// reset. For any other track, only the cached progress is reset, and that needs
				// the cache service. The list is redrawn when something changed.
				case  18: {//PLAYLIST_TRACK_RESET_GROUP:
					if (audioService != null && playlist != null) {
						boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isTrackPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the download through the bound service, or through a start intent with
				// the DELETE action.
				case 19: {	//PLAYLIST_TRACK_DELETE_GROUP:
					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(index);
						if (mediaItem != null) {
							if (audioCacheService == null) {
								final Intent cacheIntent = new Intent(
										"com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.mivorio.dev278432.app416902.extra.FROM_URI",
										mediaItem.uri);
								startService(cacheIntent);
							}
							else {
								audioCacheService.deleteDownload(mediaItem.uri);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called each time one of the dialogs is about to show. Dialog 2 is filled from the trackInfo
	 * fields. Dialog 3 starts a new lookup on every preparation.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView labelView;
		switch (id) {
			// Fills only while the dialog is meant to be visible and its view exists. Each
			// optional section's heading, divider line and text are shown together or hidden
			// together depending on whether the field is non-empty.
			case 2: { //DIALOG_TRACK_INFO
				if (showingTrackInfo && trackInfoView != null) {
					View view;
					labelView = (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.title_text);
					if (labelView != null) {
						final String title;
						if (trackInfoTitle != null  &&
								trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						else {
							title = getString(com.mivorio.dev278432.app416902.R.string.track_has_no_title);
						}
						labelView.setText(title);
					}
					// Same show-or-hide pattern for artist, album, year, the stream status block
					// and description. view2 and view3 are the divider lines.
					view = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.artist_heading);
					final View view2 = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.artist_line);
					labelView =   (TextView)trackInfoView.findViewById  (com.mivorio.dev278432.app416902.R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setText(trackInfoArtist);
							labelView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_heading);
					View view3 = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_line);
					labelView =  (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view3 != null) {
							view3.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setText(trackInfoAlbum);
							labelView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view3 != null) {
							view3.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_heading);
					view3 = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_line);
					labelView =   (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view3 != null) {
							view3.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setText(trackInfoYear);
							labelView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view3 != null) {
							view3.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_heading);
					view3 = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_line);
					labelView =  (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
								trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view3 != null) {
							view3.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setText(trackInfoShoutcast);
							labelView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view3 != null) {
							view3.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
					}

					view =  trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_heading);
					view3 =  trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_line);
					labelView = (TextView)trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_text);
					if (trackInfoDescription != null &&
								trackInfoDescription.length() > 0){
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view3 != null) {
							view3.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setText(trackInfoDescription);
							labelView.setVisibility(View.VISIBLE);
							// Posted so the scroll runs after the new text has been laid out,
							// restoring the offset saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view3 != null) {
							view3.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Live streams are queried with StreamInfoTask unless their uri equals lastBadHtml, in
			// which case empty metadata is shown at once. Assets use AssetInfoTask on a file
			// descriptor. Everything else uses RemoteInfoTask with the uri.
			case 3: { //DIALOG_TRACK_INFO_PROGRESS
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							final StreamInfoTask.DownloadListener2 callback = new TrackInfoCallback(item);
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingInfoTask = task;
							task.execute(item.uri);
						}
						else {
							final StreamMetadata info = StreamMetadata.empty();
							showTrackInfoDialog(item, info);
						}
					}
					else {
						pendingItem = item;
						final TrackInfoDialogUpdate callback = new TrackInfoDialogUpdate(Radio90857.this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingInfoTask = task;
							try {
								String fileName = item.uri;
								// Asset paths are prefixed with the playlist folder when one is
								// set. For example, folder "f" and uri "a.mp3" open "f/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor affd = getAssets().openFd(fileName);
								AssetFileDescriptor[] params = new AssetFileDescriptor[1];
								params[0] = affd;
								task.execute(params);
							} catch (IOException e) {
								e.printStackTrace();
								pendingInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new TrackDisplayTask(item));
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingInfoTask = task;
							String[] params = new String[1];
							params[0] = item.uri;
							task.execute(params);
						}

					}
				}
				else if (handler != null) {
					// With no item, only the progress dialog is dismissed.
					handler.post(new TrackErrorNotifier());
				}
				break;
			}
		}
	}

	/**
	 * With null metadata or the object StreamMetadata.empty() returns, only the title and
	 * description come from the item. Otherwise a non-empty song title is added after a blank
	 * line. For example, "Station" and "Tune" give "Station", two line separators, then "Tune".
	 */
	private void setTrackInfoText(AudioItem item, StreamMetadata info) {
		if (info == null || info == StreamMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
		}
		else {

			trackInfoTitle = item.title;
			final String newLine = java.lang.System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				String description = trackInfoTitle;
				description = description + newLine + newLine + info.getSongTitle();
				trackInfoTitle = description;
			}
			// The status block has five lines: online or offline, current and unique listeners,
			// peak listeners, max listeners, and bitrate.
			String trackInfoShoutcast_temp = getString(info.status != 0 ? com.mivorio.dev278432.app416902.R.string.metadata_status_online : com.mivorio.dev278432.app416902.R.string.metadata_status_offline);
			trackInfoShoutcast = trackInfoShoutcast_temp + newLine + getString(com.mivorio.dev278432.app416902.R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine + getString(com.mivorio.dev278432.app416902.R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine + getString(com.mivorio.dev278432.app416902.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine + getString(com.mivorio.dev278432.app416902.R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
		}
	}

	/**
	 * The lookup is over, as at the start of showTrackInfoDialog.
	 */
	void stopTrackInfoLoading() {
		pendingInfoTask = null;
		pendingItem = null;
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
	 * Clears the pending lookup first, so any later callback for it is ignored. The dialog swap
	 * then runs through handler: the progress dialog is removed, the fields are filled, the scroll
	 * is reset, and dialog 2 is shown.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
		pendingInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					setTrackInfoText(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds each dialog once; Activity keeps it until removeDialog. Dialog 2 inflates
	 * trackInfoView, which onPrepareDialog and onSaveInstanceState read.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
			case 2: //DIALOG_TRACK_INFO
				trackInfoView = LayoutInflater.from(Radio90857.this).inflate(com.mivorio.dev278432.app416902.R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(Radio90857.this)
						.setTitle(com.mivorio.dev278432.app416902.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {

								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
		);
				dialog = builder.create();
				break;
			// Indeterminate progress dialog shown while a lookup runs.
			case 3: { //DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progress = new ProgressDialog(Radio90857.this);
				dialog = progress;
				progress.setMessage(getString(com.mivorio.dev278432.app416902.R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the running task and removes the dialog, so the next
				// showDialog(3) builds and prepares it again. Nothing happens when no task is
				// running.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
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

	/**
	 * The share item is pinned to the action bar or removed. The refresh item is kept only when
	 * refreshNeeded is set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev278432.app416902.R.menu.radio_list_options_menu, menu);

		if (showShareInActionBar) {
			MenuItem item = menu.findItem(com.mivorio.dev278432.app416902.R.id.share);
			if (item != null) {

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev278432.app416902.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.mivorio.dev278432.app416902.R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(com.mivorio.dev278432.app416902.R.id.refresh);
			if (refreshAnimating) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev278432.app416902.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, then stores it under
	 * PLAYLIST_MODE with a synchronous commit. A toast appears only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Does nothing for null or empty text.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, and stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored PLAYLIST_MODE wins. Without it, the mode falls back to the local playlist, then
	 * the service, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			String storedMode = sp.getString("PLAYLIST_MODE", null);
			if (storedMode != null) {
				mode = Playlist.ShuffleMode.valueOf(storedMode);
			}
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * changed true marks the item as fully handled. When it is false, the item also goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changed = true;
		final int itemId = item.getItemId();
		switch (itemId) {

			case com.mivorio.dev278432.app416902.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case com.mivorio.dev278432.app416902.R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio90857");
			}
			break;

			// Shuffle items are applied here and still passed on to super, because changed is set
			// to false.
			case com.mivorio.dev278432.app416902.R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				changed = false;
				break;
			}
			case com.mivorio.dev278432.app416902.R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				changed = false;
				break;
			}
			// Repeat items need a playlist; without one they go to super unhandled.
			case com.mivorio.dev278432.app416902.R.id.repeat_mode_off: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else {
					changed = false;
				}
				break;
			}
			case com.mivorio.dev278432.app416902.R.id.repeat_mode_single: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else {
					changed = false;
				}
				break;
			}
			case com.mivorio.dev278432.app416902.R.id.repeat_mode_all: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else {
					changed = false;
				}
				break;
			}

			case com.mivorio.dev278432.app416902.R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// With a track in the service, the text is listening_to around the now-playing text,
			// leaving out the no_track placeholder, plus the uri for remote items. Otherwise it
			// uses the playlist's current item, and finally the app label.
			case com.mivorio.dev278432.app416902.R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					{
						final String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
								!title.equals(getString(com.mivorio.dev278432.app416902.R.string.no_track))) {
							nowPlaying = getString(com.mivorio.dev278432.app416902.R.string.listening_to, title);
						}
						final AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying = nowPlaying + " ";
							}
							nowPlaying = nowPlaying + item2.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(
							com.mivorio.dev278432.app416902.R.string.listening_to,
							AppLabels.getLabel(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			}
			default:
				changed = false;
		}
		if (changed) {
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * A named preferences file for the shuffle and repeat modes. It is separate from the
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
		return settings;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, together with the
	 * playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor edit = sp.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void restoreListPosition() {

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Cancels any running lookup and drops the service reference before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The list position is saved each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When the playlist is expandable, its status decides the reload. EXPANDED rebuilds it, and
	 * SAVED loads the saved file with a max age of 86400000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio90857_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000); // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Keys here must match the reads in onCreate, including the spelling "LastBad7Html". The
	 * scroll offset is read from the live view only while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * The manager's result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
	 * passes 0 as the max age when dialog state is being restored.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.action.LOAD", null, this, Radio90857_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio90857_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Puts the playlist into the manager's static field before starting the save, so the manager
	 * saves this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.action.SAVE", null, this, Radio90857_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio90857_playlist.json");
		Radio90857_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist shell with the path and modes, publishes it through the static field, and
	 * sends the resource array ids the tracks are built from. The spinner starts right away and
	 * stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio90857_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio90857/radio_playlist_69";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist thePlaylist = expander.build();
		Radio90857_PlaylistManager.setLoadedPlaylist(thePlaylist);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev278432.app416902.R.array.Radio90857_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev278432.app416902.R.array.Radio90857_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev278432.app416902.R.array.Radio90857_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev278432.app416902.R.array.Radio90857_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio90857_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Without a menu item the spinner cannot start yet, so refreshAnimating stays true for
	 * onCreateOptionsMenu to pick up.
	 */
	private void startRefreshSpinner() {
		boolean animationNeedsStarting = false;
		if (refreshMenuItem != null) {

			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			animationNeedsStarting = true;
		}
		refreshAnimating = animationNeedsStarting;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {

			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Binds the playback service with a START action and player type extra, then binds the cache
	 * service, registers each of the three receivers once, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev278432.app416902.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound again after onStop, which cleared cacheBound.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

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

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateProgressUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the sync task, unbinds both services, unregisters the receivers and stops the
	 * spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio90857_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these view references makes the lazy lookups find them again, and lets
		// updateProgressUi refill the title after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position. Auto-play follows the same rules as onServiceConnected. If the service is
	 * not bound yet, the pending request survives until it connects.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter2(this,
							this,
							this,
							playlist,
							com.mivorio.dev278432.app416902.R.layout.audio_list_row_radio90857));
		}
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		boolean mustPlayTrack = true;
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				final boolean inSync =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !inSync)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				final boolean inSync =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !inSync)) {
					playTrack(0);
				}
			}
			else {
				mustPlayTrack = false;
			}
			// The auto-play flag is cleared only when a request was actually handled.
			if (mustPlayTrack) {
				autoPlayPending = false;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev278432.app416902.R.layout.audio_main);
	}

	/**
	 * -1 means no swatch color, so the controls background is left alone. The text color always
	 * goes through applyToolbarColor, which treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls_container = (LinearLayout) findViewById(com.mivorio.dev278432.app416902.R.id.music_controls);
			if (controls_container != null) {
				controls_container.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTextColor);
	}

	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev278432.app416902.R.id.contentAdLayout));
	}

	/**
	 * Sets up the controls and list, restores saved dialog and refresh state, decides on
	 * auto-play, and either builds the playlist or waits for the manager service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingInfo = false;
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean fromNotification = false;

		setToolbarTitle(com.mivorio.dev278432.app416902.R.string.Radio90857_activity_title);

		ViewStub stub = (ViewStub)findViewById(com.mivorio.dev278432.app416902.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev278432.app416902.R.layout.radio_controls);
			// With -1 (View.NO_ID), the inflated controls keep the ids from radio_controls, so the
			// play, pause and stop lookups below find them.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev278432.app416902.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev278432.app416902.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(com.mivorio.dev278432.app416902.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// recyclerView must exist in the layout; later code dereferences it without checks.
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev278432.app416902.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppLabels.getLabelId(this);
		}

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// gettingInfo is true when dialog 2 was showing or a lookup was in progress. It makes
			// the playlist load skip the age check.
			gettingInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");


			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingInfo = true;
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

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {

			// The launch intent's AutoPlayTrack is honored only on a fresh start, not after
			// recreation.
			pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// A fresh launch plays track 0 unless it came from a notification.
		if (savedInstanceState == null) {
			autoPlayPending = !fromNotification;
		}

		// If the manager is idle, an expandable playlist is requested and arrives later by
		// broadcast. Otherwise the playlist is built straight from the resource arrays and shown
		// at once.
		if (!Radio90857_PlaylistManager.isLoadingOrExpanding(this)) {


			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev278432.app416902.R.array.Radio90857_track_types, com.mivorio.dev278432.app416902.R.array.Radio90857_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				{
					boolean checkForUpdate = true;
					long maxAge = 86400000;
					if (showingTrackInfo || gettingInfo) {
						checkForUpdate = false;
					}
					if (!checkForUpdate) {
						maxAge = 0;
					}
					loadPlaylist(maxAge);
				}
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio90857/radio_playlist_69";
				expander = expander.addTracks(	this,
						com.mivorio.dev278432.app416902.R.array.Radio90857_track_files,
						com.mivorio.dev278432.app416902.R.array.Radio90857_track_titles,
						com.mivorio.dev278432.app416902.R.array.Radio90857_track_descriptions,
						com.mivorio.dev278432.app416902.R.array.Radio90857_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {

			// While the manager is busy, this waits for its broadcast. On recreation,
			// playlistExpandable and refreshNeeded keep their restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev278432.app416902.R.array.Radio90857_track_types, com.mivorio.dev278432.app416902.R.array.Radio90857_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio90857_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.mivorio.dev278432.app416902.R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Colors start from the theme; onToolbarSwatchReady may override them later.
		applyToolbarColor(-1);
	}
	/**
	 * Play, pause and stop need a bound service. Play sends the playlist's current index and falls
	 * back to 0 when there is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id ==  com.mivorio.dev278432.app416902.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio90857");
				}
			}
			else if (id == com.mivorio.dev278432.app416902.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == com.mivorio.dev278432.app416902.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == com.mivorio.dev278432.app416902.R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {

					Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == com.mivorio.dev278432.app416902.R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {

					Toast.makeText(this, com.mivorio.dev278432.app416902.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == com.mivorio.dev278432.app416902.R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(com.mivorio.dev278432.app416902.R.string.audio_shuffle_is_on));
				}
				else {
					final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(com.mivorio.dev278432.app416902.R.string.audio_shuffle_is_off));
				}
			}
			else if (id == com.mivorio.dev278432.app416902.R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					mode = playlist.repeatMode;
				}
				final Playlist.RepeatMode currentMode = mode;
				switch (currentMode) {
					case OFF: {
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(com.mivorio.dev278432.app416902.R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:	{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(com.mivorio.dev278432.app416902.R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(com.mivorio.dev278432.app416902.R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio90857");
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev278432.app416902.R.array.activity_000_classes);
	}

	/**
	 * Each entry uses the action as its group id and the row position as its item id, matching
	 * what onContextItemSelected reads. The track info entry needs an item, and the ringtone entry
	 * also needs phone hardware.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem trackItem = playlist.getItem(position);
				int stringId = com.mivorio.dev278432.app416902.R.string.audio_context_menu_title;
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(6, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(stringId);
				}
				if (ringtoneAllowed) {
					if (hasPhoneHardware()) {
						menu.add(1, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, com.mivorio.dev278432.app416902.R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The activity title string is also used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev278432.app416902.R.string.Radio90857_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
