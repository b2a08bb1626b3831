/*
 * Shows a list of radio streams and tracks, starts and controls their playback through a bound
 * AudioService, and keeps per-track cache state in step through a bound AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or asks the playlist manager
 * service to load or expand it. The manager hands the finished list back through a static slot and
 * a local broadcast, after which syncServicePlaylist passes it to the audio service. The audio
 * service's state, position and now-playing broadcasts drive the play and pause buttons, the title
 * line and the blinking time text. onStart binds both services and registers the three receivers,
 * and onStop undoes all of it, so broadcasts and service calls only reach this activity between
 * those two callbacks. The context menu adds track info dialogs, downloads, sharing and setting a
 * track as a system sound, with the sound request carried through permission prompts in
 * pendingRequest and pendingPosition.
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
 * Serves as its own click listener for the control buttons and as the row click and context menu
 * listener that PlaylistAdapter2 calls back.
 */
public class Shoutcastradio_1621964030_23ecff72a7 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
	/**
	 * One static checker shared by every instance of this activity, consulted by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set in onCreate; every receiver below is registered with it in onStart and unregistered from
	 * it in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only while registered: onStart creates and registers it, and onStop unregisters it
	 * and clears it.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Turns the audio service's local broadcasts into changes on the controls;
	 * LocalBroadcastManager delivers them on the main thread, so views can be touched directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every action is dropped while the service holds another playlist, so the controls
			// only ever reflect this activity's own list.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or is not the name of a
				// PlaybackState constant, so the service must always send the state extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
				switch (state) {
					case Playing:
						// updateNowPlaying refreshes the time, starts the one-second progress
						// updater while playing and sets the play and pause buttons; the calls
						// after it then show pause and stop the paused blink.
						updateNowPlaying();

						updatePlayPauseButtons(true);

						stopBlinking();

						break;

					case Paused:
						updatePlayPauseButtons(false);

						// A paused track keeps its elapsed time on screen, made to blink by the
						// BlinkTimer until playing or stopping stops it.
						startBlinking();

						break;

					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						// The title is blanked only when it holds real text; a null statusText or
						// the no-track string is left in place.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;

						setTrackTitle("");

						break;

					case Preparing:
						// While preparing, the now-playing text is shown before any audio arrives,
						// the pause button is shown so the user can cancel, and the time starts
						// again from 0:00.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						break;

					default:
						break;
				}

				// After every state change the list is redrawn, so each row can show whether it is
				// playing, paused or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is only filled by resetSeekBar and cleared in onStop, so it may be null
				// here; the time text is updated either way, with a missing position extra read as
				// 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");

				// An empty or missing text is replaced by the no-track string; while the service
				// is stopped, a non-empty text is turned into an empty title unless the title line
				// already shows the no-track string.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);

				return;
			}

			if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// A null error message leaves the current title as it is.
			if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Set while bound to AudioCacheService; when it is null, the download and delete actions start
	 * the service with an intent instead of calling it.
	 */
	private AudioCacheService cacheService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop,
	 * and stops onStart from binding twice.
	 */
	private boolean cacheBound;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Created and registered in onStart, unregistered and cleared in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			"com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Created and registered in onStart, unregistered and cleared in onStop, so a load or expand
	 * that finishes while stopped reaches no receiver here.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Takes the playlist manager's results; loaded and expanded playlists are fetched from the
	 * manager's static slot, since the broadcast itself carries no playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Read before the playlist field is replaced: true when the service has no list
				// yet or holds the same list as the old field, and later decides whether the
				// service gets the new list.
				boolean playingCurrentPlaylist =
					audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat is reset to OFF on every load, while shuffle keeps the current mode;
				// getPlaylistMode reads the old playlist first, which is why it is called before
				// the field changes.
				Playlist.RepeatMode audioRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode audioShuffle = getPlaylistMode();

				// A null slot means nothing came back, and the old playlist stays in place.
				Playlist pl = Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;

					playlist.repeatMode = audioRepeat;
					playlist.shuffleMode = audioShuffle;

					// The sync runs before the adapter sees the new list so the service's current
					// index and playback state are copied onto it first.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// savePlaylist puts the list back into the manager's static slot and writes it
					// to the playlist JSON file.
					savePlaylist();

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// Restores the blinking time when the reloaded list is the one paused in the
					// service.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}

				return;
			}

			if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved copy could be used, the playlist is built again from the resource
				// arrays, and a PLAYLIST_EXPANDED broadcast follows.
				expandPlaylist();

				return;
			}

			// Handled like PLAYLIST_LOADED except that nothing is saved here, since the expand
			// request asked the manager to save after expanding.
			if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist =
					audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode audioRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode audioShuffle = getPlaylistMode();

				Playlist pl = Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;

					playlist.repeatMode = audioRepeat;
					playlist.shuffleMode = audioShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist came back, so the refresh indicator never stays on
				// after an expand ends.
				stopRefreshAnimation();

				return;
			}

			if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, stopping the indicator that expandPlaylist
					// started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
	 * ARGB colors starting as near-opaque white, replaced by theme colors in applyToolbarColor.
	 */
	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * Background color for the control strip, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarSwatch;

	/**
	 * State of the track info dialog; these fields are saved in onSaveInstanceState, read back in
	 * onCreate, and shown by onPrepareDialog for DIALOG_TRACK_INFO.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's description, read from the scroll view when saving and applied
	 * again after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched: set by the context menu before the progress dialog
	 * opens, cleared when the lookup ends, and saved as a Parcelable so a recreated activity can
	 * start the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewTrack compares stream URIs with this value: a live stream whose URI equals it skips the
	 * metadata lookup and shows only its title; it is saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppLabels, and sharing uses it for the
	 * fallback text.
	 */
	int appLabel = -1;
	/**
	 * The sound type and track index waiting across permission prompts, with -1 meaning nothing
	 * pending; each path that ends a request resets both together.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;
	/**
	 * The last text given to setTrackTitle, saved so the title line can be restored after
	 * recreation, and compared with the no-track string.
	 */
	private String statusText;

	/**
	 * Replaced in onStart by the value stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * serviceBound follows the audio connection; bindRequested stops onStart from binding again
	 * while an earlier bind has not connected yet, and both are cleared on unbind in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting, so an entry whose flag is false does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Pins the share item to the action bar; when false, the item is removed from the menu.
	 */
	private boolean shareActionShown = true;
	/**
	 * True when the playlist goes through the playlist manager's load, expand and save cycle
	 * instead of being built in onCreate; kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; the first time both the
	 * playlist and the service are ready, track 0 starts and the flag is cleared.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Records that the refresh indicator was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private MenuItem refreshItem;
	private Playlist playlist;
	private PlaylistAdapter2 cacheAdapter;
	private PrefetchTask prefetchTask;
	/**
	 * Visibility to apply on the next blink tick, flipped each time the blinker runs.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * lookup callbacks run there and can touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none, and it is reset once used.
	 */
	private int autoPlayTrack = -1;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	private AudioService audioService;
	/**
	 * Connection to AudioService: on connect it shares or adopts the playlist and runs any pending
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef; audioService may still be null
			// after this, and the checks below allow for that.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no tracks is given this playlist without auto-play.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// An explicit AutoPlayTrack from the launching intent takes priority over the
				// fresh-launch default of track 0. Both flags are cleared so a later reconnect
				// does not start playback again. As in refreshPlaylistView, playback starts only
				// when the service is stopped, or paused on another playlist.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !sameList);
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
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}};

	/**
	 * The gate used by the receivers, updateNowPlaying and the prev and next buttons: true only
	 * when both sides exist and the service's playlist is this one by isSameAs.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return
			audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a phone type of NONE returns false, and
	 * on such a device the ringtone entry is hidden and setSound refuses ringtones.
	 */
	private boolean isCellularDevice() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * MEDIA_MOUNTED means mounted with read and write access, so read-only storage also fails this
	 * check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Connection to AudioCacheService; on connect it moves the service to the shared cache file
	 * before passing this activity's own cache file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Shoutcastradio_1621964030_23ecff72a7_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			// The cache adapter is dropped with the service.
			cacheAdapter = null;
		}};

	/**
	 * True for any non-null URI other than lastBadHtml; with lastBadHtml null, every non-null URI
	 * counts as new.
	 */
	private boolean isNewTrack(String trackUri)
	{
		return (trackUri != null && !trackUri.equals(lastBadHtml));
	}

	/**
	 * Asks the playlist manager to load the saved playlist file no older than mil milliseconds;
	 * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long mil)
	{
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Shoutcastradio_1621964030_23ecff72a7_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", mil);

		startService(intent);
	}

	/**
	 * Checks each playlist item's cache entry against the file on disk and, when the audio service
	 * is bound, against its current track, off the main thread; the Boolean result says whether
	 * any entry changed so onPostExecute can redraw.
	 */
	final class PrefetchTask extends AsyncTask {
		/**
		 * Must be set before execute, as doInBackground reads its fields at once.
		 */
		Shoutcastradio_1621964030_23ecff72a7 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Returns false without touching the cache when there is no playlist or no bound cache
			// service.
			if (activity.playlist == null || activity.cacheService == null)
				return changed;

			boolean storageAvailable = NetworkState.isAvailable();
			// Only the second value is used below: queued items are sent for download only when
			// NetworkState.isDownloadAllowed() is true.
			boolean networkAvailable = NetworkState.isDownloadAllowed();

			if (activity.audioService != null) {
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When another playlist is playing, curItem is AudioItem.empty();
				// isCurrentPlaylist is false then, which keeps every item out of the current-track
				// branches below.
				AudioItem curItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int size = activity.playlist.size();
				// The cancellation check lets onStop end the pass early.
				for (int ii = 0; ii < size && !isCancelled(); ii++) {
					AudioItem item = activity.playlist.getItem(ii);
					if (item == null)
						continue;

					String audioUri = item.uri;
					boolean isCurrentTrack = item.isSameAs(curItem);
					CacheItem cacheItem;
					if (activity.cacheService.isInCache(audioUri))
					{
						boolean fileAvailable;
						cacheItem = activity.cacheService.getCacheItem(audioUri);

						// A complete entry whose file has disappeared is marked incomplete, so the
						// list stops showing it as downloaded.
						if (cacheItem.complete)
						{
							fileAvailable =
								(activity.cacheService != null) &&
								cacheItem.fileName != null &&
								cacheItem.fileName.length() > 0 &&
								new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
							if (!fileAvailable) {
								activity.cacheService.setComplete(audioUri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							fileAvailable =
								(activity.cacheService != null) &&
								cacheItem.fileName != null &&
								cacheItem.fileName.length() > 0 &&
								new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
							if (fileAvailable)
								activity.cacheService.setComplete(audioUri, true);
							else
								activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);

							changed = true;
						}

						CacheItem.CacheState state = cacheItem.state;
						// Queued items are requested only for downloadable files, never live
						// streams, and only while downloads are allowed.
						if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream())
								activity.cacheService.requestDownload(item.uri);
						}
						else if ((state == CacheItem.CacheState.PLAYING ||
								  state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
							activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current track of this playlist mirrors the service: STREAMING or PLAYING
					// while playing, PAUSED while paused; in any other state continue skips it
					// without counting a change.
					if (isCurrentPlaylist && isCurrentTrack) {
						if (activity.audioService.isPlaying())
							activity.cacheService.setStatus(audioUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						else if (activity.audioService.isPaused())
							activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
						else
							continue;

						changed = true;
					}
				}
			}
			else
			{
				// With no audio service bound, only the file checks run and no playback state is
				// mirrored.
				int max = activity.playlist.size();

				for (int ii = 0; ii < max && !isCancelled(); ii++) {
					AudioItem item = activity.playlist.getItem(ii);
					if (item == null)
						continue;

					String audioUri = item.uri;
					if (activity.cacheService.isInCache(audioUri))
					{
						boolean fileAvailable;
						CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);

						if (cacheItem.complete)
						{
							fileAvailable =
									(activity.cacheService != null) &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
							// A complete entry whose file exists needs nothing and is not counted
							// as a change.
							if (fileAvailable)
								continue;

							activity.cacheService.setComplete(audioUri, false);
						}
						else
						{
							// Entries that are neither complete nor DOWNLOADED are left as they
							// are.
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;

							fileAvailable =
									(activity.cacheService != null) &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
							if (fileAvailable)
								activity.cacheService.setComplete(audioUri, true);
							else
								activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
						}

						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so the cast holds; a cancelled or
			// unchanged pass leaves the list alone.
			boolean changed = (Boolean)result;
			if (isCancelled() || !changed)
				return;

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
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
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the info dialog's fields from a stream's metadata; the task fields are cleared at
	 * once, and the dialog work is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler == null)
			return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// The empty instance is matched by identity; without metadata the dialog shows
				// only the item title, and the empty stats text hides that section.
				if (metadata == null || metadata == StreamMetadata.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else {
					String br = System.getProperty("line.separator");

					// For a title Station A and a song title Song B, the title becomes Station A,
					// a blank line, then Song B.
					if (metadata.getSongTitle().length() > 0)
						trackInfoTitle = item.title + br + br + metadata.getSongTitle();
					else
						trackInfoTitle = item.title;

					// Builds five lines: online or offline from a non-zero status, current and
					// unique listeners, peak, maximum and bitrate, each from a formatted string
					// resource.
					trackInfoShoutcast =
						getString(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + br +
						getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
						getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
						getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
						getString(R.string.metadata_bitrate, metadata.bitrate);
				}

				// Streams carry no artist, album or year, and empty values hide those sections in
				// onPrepareDialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// The fields are all set before showDialog, because onPrepareDialog reads them
				// when the dialog is shown.
				showDialog(DIALOG_TRACK_INFO);

				isNewTrack(item.uri);
			}
		});
	}

	/**
	 * Hands a new playlist instance to the audio service while carrying over the service's current
	 * track and playback state; it leaves the service alone when the service plays a different
	 * playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.ensureInitialized();

			// The comparison is against the playlist field, which the receivers have already set
			// to newPlaylist, so the index work below runs only when the service's list differs in
			// content from the new one.
			if (!serviceList.isEqualTo(playlist)) {
				// A service list that is not the same playlist returns here, before setPlaylist,
				// so another playlist keeps playing untouched.
				if (!serviceList.isSameAs(newPlaylist))
					return;

				// If the service's index is -1 or no longer points at its current item, that item
				// is looked up in the new list, first as an item and then by URI; for example, an
				// item at index 4 in the old list found at index 2 in the new one makes the new
				// current index 2.
				int curTrack = serviceList.getCurrentIndex();
				if (curTrack == -1 || !AudioItem.areSame(serviceList.getItem(curTrack), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						curTrack = newPlaylist.indexOf(item);
						if (curTrack == -1)
							curTrack = newPlaylist.indexOfUri(item.uri);
					}
					else
						curTrack = -1;
				}

				// An index of -1 or one past the end leaves the new list's own current index as it
				// was.
				if (newPlaylist.isValidIndex(curTrack))
					newPlaylist.setCurrentIndex(curTrack);
			}

			// Copied only when the service already had a list, so the rows can show the right
			// playing or paused state.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Returning from the system's write-settings screen: if the permission is now granted, the
	 * pending sound request goes on to the storage permission step, and otherwise it is dropped.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingPosition != -1)
					requestStoragePermission(pendingRequest, pendingPosition);
			}
			else {
				pendingRequest = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each tick shows or hides the time text, so the paused time blinks; the tick rate is set
	 * inside BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}});

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Making the time visible again keeps a stop during the hidden phase from leaving it blank.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows only when the caller says playback is active and the service holds this
	 * playlist; play shows in every other case, and the buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playlistIsActive) {
		boolean showPause = (playlistIsActive && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Private preference file that holds the shuffle and repeat choices.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Records the sound request, then either asks for storage permission, using the sound type as
	 * the request code so onRequestPermissionsResult can tell which sound was wanted, or sets the
	 * sound at once if the permission is already granted.
	 */
	private void requestStoragePermission(final int ringtoneType, final int position) {
		pendingRequest = ringtoneType;
		pendingPosition = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirmation dialog comes first, and any
			// answer other than OK drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Need the permission to save a sound to external storage
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
					message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int choice) {
							switch (choice) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request write (external storage) permission
									ActivityCompat.requestPermissions(
										Shoutcastradio_1621964030_23ecff72a7.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequest);

									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequest = -1;
									pendingPosition = -1;

									break;
							}
						}},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) { 
							pendingRequest = -1;
							pendingPosition = -1;
						}});
			}
			else {
				// Request write (external storage) permission
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}

			return;
		}

		// Maps the menu group to the SetRingtoneService sound type: contact to ringtone,
		// notification to notification, alarm to 4; any other type sets nothing but still clears
		// the pending state.
		switch (ringtoneType) {
			case RINGTONETYPE_CONTACT:
				setSound(position, SOUNDTYPE_RINGTONE);

				break;
			case RINGTONETYPE_NOTIFICATION:
				setSound(position, SOUNDTYPE_NOTIFICATION);

				break;
			case RINGTONETYPE_ALARM:
				setSound(position, SOUNDTYPE_ALARM);

				break;
		}

		pendingRequest = -1;
		pendingPosition = -1;
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		int apiLevel = Build.VERSION.SDK_INT;

		return (apiLevel < 23 || Settings.System.canWrite(this));
	}

	/**
	 * Sends the user to the system screen that grants this package permission to write settings;
	 * the answer comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
		pendingRequest = ringtoneType;
		pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int choice) {
					switch (choice) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));

							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequest = -1;
							pendingPosition = -1;

							break;
					}
				}},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { 
					pendingRequest = -1;
					pendingPosition = -1;
				}});
	}

	/**
	 * Empty or null messages are ignored; the toast is created on first use and then reused.
	 */
	private void showToast(String str) {
		if (str == null || str.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(str);
			toast.show();
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button value; dismissing
	 * the dialog by other means goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		Analytics.logEvent("Radio", "Play", "Shoutcastradio_1621964030_23ecff72a7");
	}

	/**
	 * Each entry uses the action as its group id and the track index as its item id, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs a phone-capable device, matching the check in setSound.
		if (ringtoneAllowed && isCellularDevice())
			menu.add(RINGTONETYPE_CONTACT, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(RINGTONETYPE_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(RINGTONETYPE_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index, so entries added with NO_TRACK are handed to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == NO_TRACK)
			return super.onContextItemSelected(item);

		AudioItem audioItem;

		switch (item.getGroupId()) {
			case CONTEXT_INFO:
				if (playlist == null)
					break;

				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// pendingTrackItem must be set before showDialog, because onPrepareDialog
					// reads it to start the lookup.
					pendingTrackItem = audioItem;

					showDialog(DIALOG_GETTING_TRACK_INFO);
				}

				break;

			case RINGTONETYPE_CONTACT:
				// Each sound entry first needs the write-settings permission on API 23 and above,
				// then storage permission, and only then reaches setSound.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						requestStoragePermission(RINGTONETYPE_CONTACT, trackIndex);
					else
						requestWriteSettingsPermission(RINGTONETYPE_CONTACT, trackIndex);
				}

				break;

			case RINGTONETYPE_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestStoragePermission(RINGTONETYPE_NOTIFICATION, trackIndex);
					else
						requestWriteSettingsPermission(RINGTONETYPE_NOTIFICATION, trackIndex);
				}

				break;

			case RINGTONETYPE_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestStoragePermission(RINGTONETYPE_ALARM, trackIndex);
					else
						requestWriteSettingsPermission(RINGTONETYPE_ALARM, trackIndex);
				}

				break;

			case CONTEXT_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem curItem = playlist.getItem(trackIndex);
						if (curItem != null) {
							// Shares a description of the selected row, using the app label as a
							// fallback when the built text is empty.
							String mediaText = buildNowPlaying(curItem);
							if (mediaText.length() == 0)
								mediaText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, mediaText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}

				break;

			case CONTEXT_DOWNLOAD_AND_PLAY: {
				if (playlist == null)
					break;

				audioItem = playlist.getItem(trackIndex);
				// Only downloadable items that are not live streams can be downloaded and then
				// played.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Two separate request codes keep the play and load PendingIntents distinct,
					// since PendingIntents that differ only in extras would otherwise be treated
					// as one.
					int requestCode = RequestCodes.next();
					Playlist pendingPlaylist = playlist;
					String title = audioItem.title;

					Intent contentIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
					contentIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
					contentIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

					if (pendingPlaylist != null)
						contentIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", pendingPlaylist.id);

					contentIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty())
						contentIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);

					// The load intent goes inside the play intent as a PendingIntent, so the audio
					// service can reload this activity's saved playlist file.
					Intent loadIntent =
						Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1621964030_23ecff72a7_playlist.json");

					contentIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent contentPendingIntent = PendingIntent.getService(this, requestCode, contentIntent, 0);
					// A null PendingIntent ends this action with an error toast before any
					// download starts.
					if (contentPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

						break;
					}

					// With the cache service bound it is called directly; otherwise a DOWNLOAD
					// intent carries the same URI and auto-play PendingIntent to the service.
					if (cacheService != null)
						cacheService.download(audioItem.uri, false, true, contentPendingIntent);
					else {
						Intent intent =
							new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", contentPendingIntent);

						startService(intent);
					}

					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1621964030_23ecff72a7");
				}

				break;
			}

			case CONTEXT_DOWNLOAD: {
				if (playlist == null)
					break;

				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);

						startService(intent);
					}
					else
						cacheService.requestDownload(audioItem.uri);
				}

				break;
			}

			case CONTEXT_CANCEL_DOWNLOAD:
				if (playlist == null || cacheService == null)
					break;

				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);

				break;

			case CONTEXT_PLAY:
			case CONTEXT_PLAY_NOW:
				playTrack(trackIndex);

				Analytics.logEvent("Radio", "Play", "Shoutcastradio_1621964030_23ecff72a7");

				break;

			case CONTEXT_PAUSE: {
				// Pause and stop apply only when the chosen row is this playlist's current track
				// in the service; any other row does nothing.
				if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex))
					break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);

				break;
			}

			case CONTEXT_STOP: {
				if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex))
					break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);

				break;
			}

			// Resets the saved progress of the row to 0; for the current track of this playlist
			// the service's position is reset as well.
			case CONTEXT_REMOVE: {
				if (audioService == null || playlist == null)
					break;

				boolean changed = false;
				// For example, on the current playing row both the service position and the cached
				// progress go to 0, while on another row only the cached progress changes, and
				// only if the cache service is bound.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();

					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(trackIndex), 0);

					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(trackIndex), 0);

					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				break;
			}

			case CONTEXT_DELETE_CACHED_FILE: {
				if (playlist == null)
					break;

				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Without a bound cache service the delete is sent as an intent, so it still
					// happens while the service is not bound.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);

						startService(intent);
					}
					else
						cacheService.deleteDownload(audioItem.uri);
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when a guard stopped it from doing anything.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1621964030_23ecff72a7_activity_title);

		// The radio controls are inflated in place of the stub; NO_ID leaves the inflated root
		// with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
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

		// findViewById is not null-checked here, so the layout must contain the recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabel == -1)
			appLabel = AppLabels.getLabelId(this);

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// A saved pending item means an info lookup was running, which counts as getting track
			// info below when choosing the load age.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
			if (statusText != null)
				setTrackTitle(statusText);

			// The indicator request is saved under the key StartProgressWhenActionReady.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh launch, so recreating the activity never
			// starts a track a second time.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;

		// A launch from the notification or a recreation never auto-plays track 0.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Shoutcastradio_1621964030_23ecff72a7_track_types,
				R.array.Shoutcastradio_1621964030_23ecff72a7_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// The saved playlist may be up to 86400000 ms, 24 hours, old; while an info dialog
				// is shown or being fetched, a maximum age of 0 is passed instead.
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				// A playlist that cannot be expanded is built right here from four resource
				// arrays, and refreshPlaylistView installs the adapter and runs any auto-play.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Shoutcastradio_1621964030_23ecff72a7/radio_playlist_86";

				Playlist.PlaylistExpander loaded = pe.addTracks(this,
					R.array.Shoutcastradio_1621964030_23ecff72a7_track_files,
					R.array.Shoutcastradio_1621964030_23ecff72a7_track_titles,
					R.array.Shoutcastradio_1621964030_23ecff72a7_track_descriptions,
					R.array.Shoutcastradio_1621964030_23ecff72a7_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();

				refreshPlaylistView();
			}
		}
		else {
			// On a fresh launch the flags are worked out again; after recreation the saved values
			// stand.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1621964030_23ecff72a7_track_types,
					R.array.Shoutcastradio_1621964030_23ecff72a7_track_files);

			// Resumes the refresh indicator for an expand still in progress.
			if (Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColor take the icon color from the toolbar theme.
		applyToolbarColor(-1);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1621964030_23ecff72a7_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Managed dialogs are created once and reused until removeDialog discards them, while
	 * onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Cancelling the progress dialog stops a running lookup and discards the
						// dialog so the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}});

				return dialog;

			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface di, int which){showingTrackInfo = false;}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di){showingTrackInfo = false;}}).create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Each show of the progress dialog starts the lookup for pendingTrackItem: stream
			// metadata for live streams, asset info for bundled files, remote info for anything
			// else; with no item, the dialog is removed.
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewTrack(item.uri)) {
							pendingTrackItem = item;

							StreamInfoTask.DownloadListener2 assetCallback = new StreamInfoTask.DownloadListener2() {
								@Override
								public final void onMetadata(final StreamMetadata metaData) {
									// A null result clears the lookup and removes the progress
									// dialog through the handler, as showTrackInfo does for a
									// result.
									if (metaData == null) {
										trackInfoTask = null;
										pendingTrackItem = null;

										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
												}});
										}

										return;
									}

									showTrackInfo(item, metaData);
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(assetCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});

							break;
						}

						// A stream whose URI equals lastBadHtml skips the network and shows its
						// title with empty metadata.
						showTrackInfo(item, StreamMetadata.empty());

						break;
					}
					else {
						pendingTrackItem = item;

						TrackInfoListener assetCallback = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo info) {
								trackInfoTask = null;
								pendingTrackItem = null;

								if (info == null) {
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}});
									}

									return;
								}

								// Non-stream tracks have no stream stats, so that section stays
								// empty and hidden.
								String text = "";

								if (info.year != null && info.year.length() > 0)
									trackInfoYear = info.year;
								else
									trackInfoYear = "";

								if (info.artist != null && info.artist.length() > 0)
									trackInfoArtist = info.artist;
								else
									trackInfoArtist = "";

								if (info.album != null && info.album.length() > 0)
									trackInfoAlbum = info.album;
								else
									trackInfoAlbum = "";

								// Title and description come from the playlist item, while artist,
								// album and year come from the lookup.
								trackInfoTitle = item.title;
								trackInfoDescription = item.description;
								trackInfoShoutcast = text;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						// Assets are opened relative to the playlist folder; for example, folder
						// music and URI a.mp3 give music/a.mp3, and no folder leaves the URI as
						// is.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
							trackInfoTask = assetTask;

							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !("".equals(folder)))
									filename = folder + "/" + filename;

								// openFd throws IOException when the asset cannot be opened, and
								// the catch below ends the lookup and removes the progress dialog.
								AssetFileDescriptor afd = getAssets().openFd(filename);

								assetTask.execute(new AssetFileDescriptor[]{afd});

								break;
							}
							catch (IOException iox) {
								iox.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler == null)
									break;

								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}});

								break;
							}
						}

						// Tracks that are neither live streams nor assets get their info from the
						// remote lookup.
						RemoteInfoTask remoteTask = new RemoteInfoTask(assetCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});

						break;
					}
				}

				// Reached only when no item was pending: the progress dialog is removed without
				// any lookup.
				if (handler == null)
					break;

				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}});

				break;

			case DIALOG_TRACK_INFO:
				// Skipped when the dialog is being restored after it was closed, or before its
				// view exists.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				String text;
				int visibility;

				View view;
				TextView textView;

				// A missing or empty title falls back to the no-title string.
				text = trackInfoTitle;
				if (text == null || text.length() <= 0)
					text = getString(R.string.track_has_no_title);
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(text);

				// Each section below follows the same rule: its heading, rule line and text show
				// only when the value is non-empty, and are all hidden otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					visibility = View.VISIBLE;
				else
					visibility = View.GONE;
				view = trackInfoView.findViewById(R.id.artist_heading);
				if (view != null)
					view.setVisibility(visibility);
				view = trackInfoView.findViewById(R.id.artist_line);
				if (view != null)
					view.setVisibility(visibility);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (visibility == View.VISIBLE) {
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(visibility);
					}
				}
				else
					if (textView != null) {
						textView.setVisibility(visibility);
					}

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					visibility = View.VISIBLE;
				else
					visibility = View.GONE;
				view = trackInfoView.findViewById(R.id.album_heading);
				if (view != null)
					view.setVisibility(visibility);
				view = trackInfoView.findViewById(R.id.album_line);
				if (view != null)
					view.setVisibility(visibility);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (visibility == View.VISIBLE) {
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(visibility);
					}
				}
				else
					if (textView != null)
						textView.setVisibility(visibility);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
					visibility = View.VISIBLE;
				else
					visibility = View.GONE;
				view = trackInfoView.findViewById(R.id.year_heading);
				if (view != null)
					view.setVisibility(visibility);
				view = trackInfoView.findViewById(R.id.year_line);
				if (view != null)
					view.setVisibility(visibility);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (visibility == View.VISIBLE) {
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(visibility);
					}
				}
				else
					if (textView != null)
						textView.setVisibility(visibility);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					visibility = View.VISIBLE;
				else
					visibility = View.GONE;
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				if (view != null)
					view.setVisibility(visibility);
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				if (view != null)
					view.setVisibility(visibility);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (visibility == View.VISIBLE) {
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(visibility);
					}
				}
				else
					if (textView != null)
						textView.setVisibility(visibility);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					visibility = View.VISIBLE;
				else
					visibility = View.GONE;
				view = trackInfoView.findViewById(R.id.description_heading);
				if (view != null)
					view.setVisibility(visibility);
				view = trackInfoView.findViewById(R.id.description_line);
				if (view != null)
					view.setVisibility(visibility);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (visibility == View.VISIBLE) {
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(visibility);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out, which
							// restores the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				}
				else
					if (textView != null)
						textView.setVisibility(visibility);

				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A lookup still running is saved so onCreate can treat it as in progress and the dialog
		// can start it again.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the action bar with its own icon, or removed when it
		// should not show.
		if (shareActionShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshItem stays null without the refresh action, which turns the indicator calls into
		// a no-op apart from the flag.
		if (!needRefreshAction) {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}
		else {
			refreshItem = menu.findItem(R.id.refresh);

			// Starts an indicator that was requested before the menu existed.
			if (refreshAnimating)
				startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
			{
				// The scroll position is saved first so refreshPlaylistView can return to it once
				// the expanded playlist arrives.
				saveListState();
				expandPlaylist();

				Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1621964030_23ecff72a7");
				handled = true;

				break;
			}

			case R.id.share:
			{
				// Shares the service's now-playing text plus the URI of a remote item, or else the
				// playlist's current item, and finally the app label if nothing else produced
				// text.
				String mediaText = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						mediaText = getString(R.string.listening_to, nowPlaying);

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (mediaText.length() > 0)
							mediaText += " ";
						mediaText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					mediaText = buildNowPlaying(playlist.getCurrentItem());

				if (mediaText.length() == 0)
					mediaText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, mediaText);

				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so the result comes from the
				// superclass.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(mode, null);
				break;

			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(mode, null);
				break;

			// The repeat entries act only when a playlist exists; otherwise the item falls through
			// to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode2 = Playlist.RepeatMode.OFF;

					setRepeatMode(mode2, null);

					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode3 = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(mode3, null);

					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode4 = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(mode4, null);

					handled = true;
				}

				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is about to be recreated; onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Expands the refresh item's action view when the menu item exists; otherwise it records the
	 * request, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		// The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
		// start the indicator again.
		refreshAnimating = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int iconColor) {
		// A title color of -1 means no swatch, and the controls keep their background.
		if (titleColor != -1) {
			toolbarSwatch = titleColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}

		applyToolbarColor(iconColor);
	}

	/**
	 * Sets the icon color, from the toolbar theme's primary color when given -1 or from the
	 * argument otherwise, derives the accent from the theme's secondary color, and tints the
	 * controls with it.
	 */
	private void applyToolbarColor(int iconColorToReplace) {
		int theme;

		if (iconColorToReplace == -1) {
			if ((theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0)
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			iconColor = iconColorToReplace;

		accentColor = iconColor;
		if ((theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0)
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), iconColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		// SRC_IN paints the icon in the solid color while keeping its shape from the icon's own
		// alpha.
		if (play != null)
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(iconColor);

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(iconColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelling the prefetch stops its loop at the next item, since the loop checks
		// isCancelled.
		if (prefetchTask != null) {
			prefetchTask.cancel(true);
			prefetchTask = null;
		}

		// Unbinding and clearing both flags lets the next onStart bind again from scratch.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Clearing trackTitleView makes updateNowPlaying write the title again on the next start,
		// and both views are looked up again before use.
		trackTitleView = null;
		seekBar = null;

		// Any expand still running shows no indicator while stopped; onCreate or a later expand
		// starts it again.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so it cannot call back into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list's scroll position and the playlist's playback state in this activity's
		// preferences.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a change made elsewhere takes effect when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; BIND_AUTO_CREATE creates the service if it is not running,
		// and onServiceConnected then shares the playlist.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers are created again on each start because onStop unregistered and cleared
		// them.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Does nothing until the audio service is bound, so on a first start the work happens in
		// onServiceConnected instead.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from a stop, an expandable playlist is refreshed from the manager's state: EXPANDED
		// starts a new expand, SAVED reloads the saved file with a 24-hour limit, and other states
		// do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

				return;
			}

			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	/**
	 * Returns unless this playlist is the one the service holds; otherwise it sets the time from
	 * the service position, with -1 shown as 0:00, and sets the play and pause buttons from
	 * isPlaying.
	 */
	private void updateNowPlaying() {
		if (audioService == null || !isPlayingCurrentPlaylist())
			return;

		if (audioService.hasTrack()) {
			// The title is written only when trackTitleView is null, which is the case after
			// onStop, after playTrack and before the first lookup.
			if (trackTitleView == null) {
				String text = audioService.getNowPlayingText();
				setTrackTitle(text);
			}

			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

			// While playing, the progress updater is started one second later and then reposts
			// itself.
			if (audioService.isPlaying() && currentTimeView != null)
				currentTimeView.postDelayed(progressUpdater, 1000);
		}
		else
			setTimeText("0:00");

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Sets the playlist's current index, then, if the adapter has an item at that position and the
	 * service is bound, hands the playlist to the service and sends it a play action for that
	 * index.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the view makes the updateNowPlaying below write the new track's title.
			trackTitleView = null;

			// If the connection has not come up, binding with the same play intent makes
			// onServiceConnected finish the work.
			if (!serviceBound) {
				bindRequested = true;

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even if the view is missing, so onSaveInstanceState can still save
		// the title.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Resolves the user-facing name of a sound type for error messages, and throws for any value
	 * other than the three SOUNDTYPE constants.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId = 0;

		switch (soundType) {
			case SOUNDTYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case SOUNDTYPE_RINGTONE: 
				nameId = R.string.ringtone;
				break;
			case SOUNDTYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(nameId);
	}

	private void setSound(int item, int soundType) {
		// Refuses with a toast when external storage is not mounted for writing, when the item is
		// missing or a live stream, or when a ringtone is asked for on a device without phone
		// service.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

					return;
				}

				if (!isCellularDevice()) {
					if (soundType == SOUNDTYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}
				}

				// The ringtone service gets the item, the playlist folder and the sound type, and
				// reports back through the broadcasts SetRingtoneReceiver listens to.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);

				return;
			}

			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			return;
		}

		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Shoutcastradio_1621964030_23ecff72a7_playlist.json");

		// The playlist is staged in the manager's static slot before the SAVE intent is sent,
		// since the intent carries only the file name.
		Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Picks the shuffle mode from the playlist first, then from the service, then from the
	 * PLAYLIST_MODE preference with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private void saveListState() {
		if (layoutManager == null)
			return;

		// The first fully visible row is saved; NO_POSITION, for example an empty list, is saved
		// as 0.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putInt("listIndex", position);

		if (playlist != null) {
			// The playback state and current index are stored next to the scroll position under
			// playerState and currentTrack.
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		// commit writes synchronously, so the values are on disk before onPause returns.
		editor.commit();
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		// Scrolls to the saved row, or to row 0 when nothing was saved.
		int position = prefs.getInt("listIndex", 0);

		if (layoutManager != null)
			layoutManager.scrollToPosition(position);
	}

	/**
	 * Stages a playlist built from the settings alone in the manager's static slot, then asks the
	 * manager to fill it from four resource arrays and save it afterwards.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Shoutcastradio_1621964030_23ecff72a7/radio_playlist_86";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();

		Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.setLoadedPlaylist(pe.build());

		i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1621964030_23ecff72a7_track_files);
		i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1621964030_23ecff72a7_track_titles);
		i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1621964030_23ecff72a7_track_descriptions);
		i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1621964030_23ecff72a7_track_types);
		i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Shoutcastradio_1621964030_23ecff72a7_playlist.json");
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
		// again.
		i.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		// The indicator runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or until
		// onStop, stops it.
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// The adapter is created on the first call and only handed the new playlist on later
		// calls, which keeps the view's scroll state.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1621964030_23ecff72a7));
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			boolean sameList;
			// An explicit track wins over the default auto-play of track 0.
			if (autoPlayTrack >= 0) {
				sameList = playlist.isSameAs(audioService.getPlaylist());

				// A stopped service starts the track, as does one paused on another playlist,
				// while one paused on this playlist or still playing is left alone; for example,
				// paused on this list leaves the pause in place.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);
			}
			else
				return;

			// Both auto-play requests are used up here whether or not playback was started, so a
			// later refresh never starts a track again.
			autoPlayPending = false;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request code for the write-settings screen, kept apart from the permission request codes 1
	 * to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Context menu groups and permission request codes for the sound types
	private static final int RINGTONETYPE_CONTACT = 1;
	private static final int RINGTONETYPE_NOTIFICATION = 2;
	private static final int RINGTONETYPE_ALARM = 3;

	// Sound types passed to SetRingtoneService
	private static final int SOUNDTYPE_RINGTONE = 1;
	private static final int SOUNDTYPE_NOTIFICATION = 2;
	private static final int SOUNDTYPE_ALARM = 4;

	/**
	 * Item id of context entries that belong to no track; onContextItemSelected hands these to the
	 * superclass.
	 */
	private static final int NO_TRACK = -1;

	/**
	 * Context menu group ids that onContextItemSelected switches on; they must not clash with the
	 * sound-type groups 1 to 3.
	 */
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_NOW = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REMOVE = 18;
	private static final int CONTEXT_DELETE_CACHED_FILE = 19;

	/**
	 * Ids of the two managed dialogs: the lookup progress dialog and the info dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Handles the control strip: play resumes this playlist at its current index, prev and next go
	 * through the service only when this playlist is playing and otherwise move the local index,
	 * and the indicators cycle shuffle and repeat.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null)
				return;

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			// With no playlist the service is asked to play index 0.
			int curTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", curTrack);
			serviceIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			startService(serviceIntent);

			Analytics.logEvent("Radio", "Play", "Shoutcastradio_1621964030_23ecff72a7");
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				// When this playlist is not playing, only the highlighted row moves, and the list
				// is redrawn to show it.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.pause) {
			if (audioService == null)
				return;

			Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(serviceIntent);
		}
		else if (id == R.id.stop) {
			if (audioService == null)
				return;

			Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

			startService(serviceIntent);
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode nextMode;
			String message;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast states the new
			// setting.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				nextMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				nextMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(nextMode, message);
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode nextMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String message = null;

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value changes
			// nothing.
			switch (nextMode) {
				case OFF:
					nextMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);

					break;

				case ONE_TRACK:
					nextMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);

					break;

				case ALL_TRACKS:
					nextMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);

					break;

				default:
					return;
			}

			setRepeatMode(nextMode, message);
		}
	}

	/**
	 * Writes the mode to both the local and the service playlists and to the PLAYLIST_MODE
	 * preference that getPlaylistMode falls back to.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
			serviceList.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service applies repeat through its own setter, and the local playlist and
		// REPEAT_MODE preference are updated to match.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Looks up the seek bar on first use, then puts it and the time text back to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private String buildNowPlaying(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// With extra details the title is followed by them in brackets, in the order
				// album, artist, year, separated by commas.
				if (item.album != null && item.album.length() > 0 || item.artist != null && item.artist.length() > 0 || item.year != null && item.year.length() > 0) {// Build full title with available info
					boolean hasAlbum = (item.album != null && item.album.length() > 0),
						hasArtist = (item.artist != null && item.artist.length() > 0),
						hasYear = (item.year != null && item.year.length() > 0);

					// For example, title Song with album Hits and year 1999 gives Song (Hits,
					// 1999), and title Song with only artist Band gives Song (Band).
					nowPlaying = item.title + " (";

					if (hasAlbum) {
						nowPlaying += item.album;

						if (hasArtist)
							nowPlaying += ", " + item.artist;
						if (hasYear)
							nowPlaying += ", " + item.year;
					}
					else if (hasArtist) {
						nowPlaying += item.artist;

						if (hasYear)
							nowPlaying += ", " + item.year;
					}
					else if (hasYear)
						nowPlaying += item.year;

					nowPlaying += ")";
				}
				else
					nowPlaying = item.title;

				// Remote items add their URI after a space so the shared text includes the link.
				if (item.isRemote()) {
					String fileName = item.uri;

					if (nowPlaying.length() > 0)
						nowPlaying += " ";

					nowPlaying += fileName;
				}
			}
			else {
				// An item without a title is described by its URI alone, and an item with neither
				// stays empty.
				String url = item.uri;

				if (url != null && url.length() > 0)
					nowPlaying = item.uri;
			}
		}

		// The result is always passed through the listening_to format string, even when nowPlaying
		// is empty.
		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * Shows the service position once, then posts itself again every 1000 ms while the service is
	 * playing, so the chain ends when playback stops or the service goes away.
	 */
	private class ProgressUpdater implements Runnable {
		@Override
		public void run() {
			AudioService service = audioService;

			if (service == null)
				return;

			// The seek bar path also drives the time text; without a seek bar only the time text
			// is updated.
			if (seekBar != null) {
				int pos = service.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}

				if (service.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

				return;
			}

			int pos = service.getPosition();
			if (pos != -1)
				setTimeText(TimeFormatter.format(pos));
			else
				setTimeText("0:00");

			if (service.isPlaying())
				currentTimeView.postDelayed(progressUpdater, 1000);
		}
	}
	/**
	 * One shared Runnable instance is posted from both updateNowPlaying and the updater itself.
	 */
	private Runnable progressUpdater = new ProgressUpdater();

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The request code is the sound type chosen in requestStoragePermission; grantResults is empty
	 * when the request was interrupted, which counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONETYPE_CONTACT: 
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, SOUNDTYPE_RINGTONE);
				}

				break;

			case RINGTONETYPE_NOTIFICATION:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, SOUNDTYPE_NOTIFICATION);
				}

				break;

			case RINGTONETYPE_ALARM:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, SOUNDTYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		pendingRequest = -1;
		pendingPosition = -1;
	}
}
