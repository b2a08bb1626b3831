/*
 * Runs a radio playlist screen. It lists the tracks of a Playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloaded copies, and turns user actions
 * into started-service intents sent to those services. Results come back through local-broadcast
 * receivers that are registered in onStart and removed in onStop: playback state, position and
 * now-playing text update the title, time and play/pause controls, and playlist-manager events
 * swap in a loaded or expanded playlist and hand it to the service. The playlist field is shared
 * by the adapter, the service and the manager, and isPlayingCurrentPlaylist gates most playback UI
 * so that broadcasts about another playlist are ignored. Track info is fetched by a background
 * task behind a progress dialog and then shown in a second dialog, whose text fields survive
 * recreation through the saved instance state.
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
 * The activity is its own click listener for the control buttons, and PlaylistAdapter2 calls back
 * into onItemClick and onCreateItemContextMenu for row taps and long presses.
 */
public class Radio83202 extends MivorioActivity
implements android.view.View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener{

/**
 * Passed as the label argument of every Analytics.logEvent call in this class.
 */
public static final String TAG = "Radio83202";

	/**
	 * The same file name goes to the playlist manager for load, expand and save requests, and into
	 * the reload intent that is attached to a download-then-play request.
	 */
	public static final String PLAYLIST_FILE_NAME = "Radio83202_playlist.json";
	
	private static boolean enabled = true;
	
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * Receives AudioService broadcasts through the LocalBroadcastManager. onStart registers it and
	 * onStop unregisters it, so it only runs while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is dropped while the service holds a different playlist, or while the
			// service or the playlist is null, so these controls only mirror this screen's own
			// playlist.
			if (!isPlayingCurrentPlaylist()) {
				//	We don't care
				return;
			}
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or does not name a
				// PlaybackState constant, so the service must always send a valid name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Stopped:
					// seekBar is looked up lazily because onStop sets it to null; the progress
					// reset is skipped if the layout has no seek bar.
					if (seekBar == null) seekBar =  (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText ("0:00");
					updatePlayPauseButtons(false);
					// Stopping the blinker can leave the time hidden if the last tick hid it, so
					// the view is made visible again right after.
					if (titleBlinker != null) {
						if (currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// A stopped player blanks a real track title but leaves the "no track" message
					// in place, so an empty screen keeps its hint.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				case Playing:
					// updatePlaybackUi refreshes title and time and schedules progressUpdater,
					// which keeps the clock running while playback lasts.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (titleBlinker != null) {
						if (currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					
				// On pause the blinker starts toggling the time view, so the frozen position
				// flashes until play, stop or prepare stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
					
				// The service's now-playing text and the pause button appear before audio starts,
				// and the clock resets to 0:00 because the new track has no position yet.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (titleBlinker != null) {
						if (currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText ("0:00");
					break;
					
				default:
					break;
				}
                // Every state change redraws all rows so per-row play indicators follow the
                // service. recyclerView is assumed to have been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent. Both branches update the clock
				// text, and only the first also moves the seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the "no track" string. Otherwise, when the service
				// is Stopped and a real title is already showing, the new text is replaced by an
				// empty string: with "Song A" shown and "Song B" arriving while stopped, the title
				// becomes blank.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						
						message = "";
					}
				}
				setTrackTitle(message);
			} else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				// An error without a message extra leaves the title unchanged.
				String error = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
		
	}

	/**
	 * Handles the replies that Radio83202_PlaylistManager broadcasts for the load, expand and save
	 * requests sent by refreshPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. It is true only when the service has no
				// playlist or holds the one shown so far, so a service playing some other playlist
				// is not switched over by a background load.
				boolean syncIndex = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist always starts with repeat off; shuffle comes from the saved
				// preference, or falls back through getPlaybackOrder.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Radio83202_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: syncWithService carries the service's current track into the
					// new object, updateList rebinds the adapter (and may auto-play), and
					// savePlaylist writes the merged result back through the manager.
					syncWithService(playlist);
					updateList();
					savePlaylist();
					if (syncIndex) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// updatePlaybackUi does not start the blinker, so a paused service needs it
					// restarted here after the list is swapped.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file could not be used, so the playlist is rebuilt from the resource
				// arrays; that reply arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as for a load, but without savePlaylist, because expandPlaylist
				// already asks the manager to save after expanding. The refresh spinner stops even
				// when no playlist came back.
				boolean syncIndex = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Radio83202_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					updateList();
					if (syncIndex) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, which throws on an unknown name. Only
				// ERROR_EXPANDING has an effect, ending the spinner started by expandPlaylist.
				String statusName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * -1 means not yet set; onCreate fills it from AppLabels.getLabelId, and the share fallbacks
     * pass it to AppLabels.getLabel.
     */
    int accentColor = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions; neither action changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Reconciles the cache service's records for this playlist with the files on disk and with
	 * what the audio service is doing. doInBackground returns true when it changed any record, and
	 * onPostExecute then redraws the list. onStop cancels it through the cacheSyncTask field, and
	 * the loops check isCancelled on each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			// Without a playlist or a bound cache service nothing is checked and the result stays
			// false.
			if (playlist != null && audioCacheService != null) {
				boolean wifiNetworkAvailable = NetworkState.isAvailable();
				if (audioService != null) {
					// When this playlist is not the one the service holds, items are compared
					// against AudioItem.empty() instead of the service's current item, and
					// playlistIsActive also guards the status update below.
					boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
					
					int playlistLength = playlist.size();
					for (int index=0; index<playlistLength && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String sourceUri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							if (audioCacheService.isInCache(sourceUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(sourceUri);
								// A record marked complete whose file has gone is set back to
								// incomplete; a file that is present leaves the record alone and
								// does not count as a change.
								if (cacheItem.complete) {
									//	We believe this is complete
									boolean localFileOk = cachedFileExists(cacheItem.fileName);
									if (!localFileOk) {
										audioCacheService.setComplete(sourceUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									//	We believe this should be there
									boolean localFileOk = cachedFileExists(cacheItem.fileName);
									if (!localFileOk) {
										audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
									} else {
										audioCacheService.setComplete(sourceUri, true);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are only requested while NetworkState reports a
								// network, and only if the item can be downloaded and is not a
								// live stream.
								if (wifiNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
									//	Download it
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.requestDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A record still saying PLAYING or STREAMING for an item the
									// service is not on is corrected to STOPPED.
									if (!playlistIsActive || !itemIsCurrent) {
										//	It is NOT playing so correct the status
										audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// For the service's current item the record is overwritten from the
							// live player: STREAMING or PLAYING depending on isStreaming, PAUSED
							// when paused. A stopped player leaves the record as it was.
							if (playlistIsActive && itemIsCurrent) {
								//	This is the current item so set the status.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the on-disk checks run; playback-related
					// states are left untouched because nothing tells which item is current.
					int playlistLength = playlist.size();
					for (int index=0; index<playlistLength && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String sourceUri = item.uri;
							if (audioCacheService.isInCache(sourceUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(sourceUri);
								if (cacheItem.complete) {
									//	We believe this is complete
									boolean localFileOk = cachedFileExists(cacheItem.fileName);
									if (!localFileOk) {
										audioCacheService.setComplete(sourceUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									//	We believe this should be there
									boolean localFileOk = cachedFileExists(cacheItem.fileName);
									if (!localFileOk) {
										audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
									} else {
										audioCacheService.setComplete(sourceUri, true);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object aResult) {
			if (!isCancelled()) {
				// doInBackground always returns an autoboxed boolean, so the cast cannot fail. A
				// cancelled task never reaches this point, because the check above skips it.
				boolean newStuff = (Boolean)aResult;
				if (newStuff) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Defaults to translucent white until applyToolbarColors replaces it; it tints the play, pause
	 * and stop icons and the title and time text.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int toolbarColor;
	private int secondaryColor = 0xDFFFFFFF;
	
	/**
	 * After the service connects this can become the service's own instance (see
	 * onServiceConnected), so index and state changes made by either side are seen by both.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private CacheListener playlistLoader;
	
	/**
	 * serviceBound becomes true in onServiceConnected; bindRequested stops onStart from binding a
	 * second time while a bind is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * The sound target code (1 to 3) and the track position waiting for a permission; -1 in both
	 * means nothing is pending. pendingRingtoneType holds the track position, not a
	 * RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private boolean showShareAction = true;
	
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Phase of the blink: each tick shows the time when true, hides it when false, then flips the
	 * flag.
	 */
	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether playlists are loaded and saved through the manager and whether the refresh action
	 * exists.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private boolean needRefreshAction;
	/**
	 * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
	 * the animation once the refresh item is there.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Scroll offset of the info dialog's description, kept in the saved state so a recreated
	 * dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	/**
	 * Compared with a live stream's URI by isNewHtml; a stream whose URI equals it gets empty
	 * metadata instead of a network lookup.
	 */
	volatile String lastBadHtml;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra on first creation only, with -1 meaning
	 * none. autoPlayPending asks for track 0 on a fresh launch that did not come from a
	 * notification. Whichever of updateList and onServiceConnected first sees both a playlist and
	 * a service consumes the request.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	//	Toggles the visibility of the current time
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The BlinkTimer runs this on each tick, so visible and invisible alternate until
				// stop() is called.
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	/**
	 * The last text passed to setTrackTitle. It is saved and restored with the instance state and
	 * compared with the "no track" string by the receivers.
	 */
	private String statusText;

	private int displayRotation = -1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// resultCode is ignored because the settings screen does not report the choice;
		// canWriteSettings re-checks the permission instead. If it was granted the stored sound
		// request resumes, and if not it is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestSetSound(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// The service is handed this playlist first so the play intent's track index
				// refers to it. A null playlist starts at index 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(
						"Radio",
			        	"Play",
			        	TAG);
				}
				
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist it performs the step itself; otherwise
				// only the on-screen selection moves and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and saves the choice, so the next loaded
				// playlist starts with the same order.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A null playlist or a null mode
				// counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", TAG);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu group id encodes the action and the item id carries the track position, and
		// onContextItemSelected decodes both. Groups 1 to 4 and 6 are added here, and the ringtone
		// entry also requires a device with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83202_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track position set by onCreateItemContextMenu; -1 is passed on to the
		// base class without looking at the group.
		int position = item.getItemId();
        if (position != -1) {
		switch (item.getGroupId()) {
		
		case 1:
			// Groups 1 to 3 share a pattern: with write-settings access the request goes straight
			// to requestSetSound, which then checks storage permission. Without it the user is
			// first sent to the system settings screen, and the pending fields carry the request
			// through to onActivityResult.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetSound(RINGTONE_SDK22_RESPONSE_CODE, position);
				} else {
					requestWriteSettingsPermission(RINGTONE_SDK22_RESPONSE_CODE, position);
				}
			}
			break;
			
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestSetSound(NOTIFICATION_SOUND_SDK22_RESPONSE_CODE, position);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_SOUND_SDK22_RESPONSE_CODE, position);
				}
			}
			break;
			
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestSetSound(ALARM_SOUND_SDK22_RESPONSE_CODE, position);
				} else {
					requestWriteSettingsPermission(ALARM_SOUND_SDK22_RESPONSE_CODE, position);
				}
			}
			break;
			
		case 4:
			// Shares text describing the long-pressed track; a missing playlist or item shows an
			// error toast instead of starting the chooser.
			if (shareEnabled) {
				
				Intent shareIntent = null;
				int stringId = 0;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String playingText = buildListeningText(audioItem);
						if (playingText.length() == 0) {
							playingText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
					} else {
						stringId = R.string.error_could_not_get_selected_item;
					}
				} else {
					stringId = R.string.error_no_playlist;
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				} else {
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				}
				
			}
			break;
			
		case 11:	//	download, then play
			// Builds a play intent for this track and wraps it in a PendingIntent, together with a
			// nested PendingIntent that reloads the playlist file, so the cache service can start
			// playback once the download completes. Each PendingIntent takes its own request code
			// from RequestCodes.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					PendingIntent pendingIntent = null;
					int requestCode = RequestCodes.next();
	            	Playlist _playlist = playlist;
	            	String itemTitle = audioItem.title;
	                Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
	                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
		            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
		            if (_playlist  != null) {
		            	intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", _playlist .id);
		            }
		            String actionPrefix = Radio83202_PlaylistManager.getActionPrefix();
		            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
	                if (itemTitle != null && !itemTitle.isEmpty()) {
	                	intent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", itemTitle);
	                }
	                Intent loadPlaylistIntent = Radio83202_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
	                PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
	                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
	                // Flags 0 return an existing matching PendingIntent with its old extras. Each
	                // call takes a fresh request code from RequestCodes, so this track index and
	                // playlist are not lost to an earlier intent.
	                pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
	                if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
            				// Without a bound cache service the same request is sent as a DOWNLOAD
            				// intent carrying AUTOPLAY and the prepared play PendingIntent.
            				intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            				intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
            				intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
            				intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
            				startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", TAG);
						
	                } else {
	                	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                }
				}
			}
			break;
			
		case 12:	//	download only
			// A bound cache service queues the download directly; otherwise a DOWNLOAD intent with
			// AUTOPLAY false starts the service.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					Intent intent = null;
					if (audioCacheService == null) {
	        			intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                	intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
	            		intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
					} else {
						audioCacheService.requestDownload(audioItem.uri);
					}
					if (intent != null) {
						startService(intent);
					}
				}
			}
			break;

		case 13:	//	pause download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:	//	stream
		case 15:	//	listen
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", TAG);
			break;

		case 16:	//	pause
			// Pause and stop only act when the long-pressed row is the service's current track of
			// this same playlist; auto-play is turned off so the service does not move on by
			// itself.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	        	audioService.playerType = 3;
	        	audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:	//	stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	        	audioService.playerType = 3;
	        	audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18:	//	stop and reset the position
			// Zeroes the saved progress in the cache record. When the row is the current track the
			// service's position is reset too, and the list redraws only if something was reset.
			if (audioService != null && playlist != null) {
				boolean doRefresh = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		        	audioService.playerType = 3;
		        	audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    doRefresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    doRefresh = true;
                }
                if (doRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
			}
			break;

		case 19:	//	remove from storage
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteDownload(audioItem.uri);
					}
				}
			}
			break;

		case 6:	//	track info
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(position);
            	if (audioItem != null) {
            		pendingTrackInfoItem = audioItem;
            		showDialog(DIALOG_GETTING_TRACK_INFO);
            	}
            }
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed.
		return true;
        }
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager is needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(Radio83202.this);
		setToolbarTitle(R.string.Radio83202_activity_title);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// Replaces the stub with the radio control bar. NO_ID keeps the id declared in the
		// inflated layout, so onToolbarSwatchReady can still find the controls as music_controls.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons exist only after the stub is inflated, which is why they are looked up after
		// it.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is not null-checked here, and later code such as playTrack and the
		// receivers assumes this layout provides it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

		boolean gettingTrackInfo = false;
		// Restored before loading starts so the max-age choice below can see whether a track info
		// dialog is being brought back.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Only a fresh creation honours the extra, so a rotation does not replay the requested
			// track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// maximum age of 86400000 ms, one day; if a track info dialog is showing or being fetched,
		// 0 is passed instead. A non-expandable playlist is built at once from the resource
		// arrays, with no manager round trip.
		if (!Radio83202_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83202_track_types, R.array.Radio83202_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				refreshPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio83202/radio_playlist_8";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio83202_track_files, R.array.Radio83202_track_titles, R.array.Radio83202_track_descriptions, R.array.Radio83202_track_types);
				tracks.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				tracks.shuffleMode = getPlaybackOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				updateList();
			}
		} else {
			// While the manager is busy a new activity only recomputes the refresh flag, and a
			// recreated one keeps its restored flags. The spinner resumes if an expand is running,
			// and its result arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				//	This is a newly created activity while the playlist is loading/expanding
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83202_track_types, R.array.Radio83202_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio83202_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarColors to take the color from the toolbar theme.
		applyToolbarColors(-1);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * backgroundColor -1 means use the toolbar theme's primary color. If no toolbar theme is set,
	 * primaryColor keeps its previous value. The secondary color is derived from the primary one.
	 */
	private void applyToolbarColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = backgroundColor;
            }
        } else {
            primaryColor = backgroundColor;
        }
		secondaryColor = primaryColor;
		int styleThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleThemeId != 0) secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleThemeId), primaryColor);
		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);
		iconView = (ImageView)findViewById(R.id.stop);
		if (iconView != null) iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to its label for error messages; any other value throws
		// IllegalArgumentException.
		String result;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return result;
	}

	private void expandPlaylist() {

		// Seeds the manager with an empty playlist that already carries the path and play modes,
		// then asks it to fill that playlist from the resource arrays and save it afterwards. The
		// spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83202_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83202/radio_playlist_8";
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		
		Radio83202_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83202_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83202_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83202_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83202_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	private void updateList() {
		
		// Rebinds the list and then consumes any pending auto-play; without the RecyclerView
		// nothing happens.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only told about the new playlist, which keeps row
		// views and the listeners.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter2 adapter = new PlaylistAdapter2(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio83202);

			recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
		}
		restoreScrollPosition();
		
		// Auto-play needs both the playlist and a bound service; onServiceConnected repeats the
		// same check when the service arrives later.
		if (playlist == null || audioService == null) {
			//	Wait for now
			return;
		}
		
		// An explicit track wins over the default auto-play. It only plays when the service is
		// stopped, or paused on another playlist; either way the request is consumed. With
		// autoPlayTrack 2 and a stopped service, track 2 starts; with the service paused on this
		// playlist nothing plays.
		if (autoPlayTrack >= 0) {
			boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
			return;
		}
		if (!autoPlayPending) return;
		boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
		if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
			playTrack(0);
		}
		autoPlayPending = false;
	}

	private SharedPreferences getPrefs() {
		// The shuffle setting under "PLAYLIST_MODE" and the repeat setting under "REPEAT_MODE"
		// live in this named file, separate from the activity's own preferences used for the
		// scroll position.
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		// A saved preference wins; otherwise the playlist, then the service, then SEQUENTIAL.
		// valueOf throws if the stored name matches no ShuffleMode constant.
		SharedPreferences prefs = getPrefs();
		String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode result = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	private void restoreScrollPosition() {
		
		// Reads the index written by saveListPosition from the activity's private preferences; 0
		// when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is remembered; -1, meaning no row is fully visible, is
			// stored as 0. The playback state and current index are saved too, and commit writes
			// synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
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

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean cachedFileExists(String path) {
		// False without a cache service or with an empty name; otherwise the name is resolved to a
		// path by the cache service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	//	Hands a newly loaded playlist to the service, keeping the service's current track selected
	private void syncWithService(Playlist newPlaylist) {
		// Both callers assign the field before calling, so here playlist and newPlaylist are the
		// same object.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// If the service's playlist is not equal to the new one but has the same identity,
				// the selected index is carried over; with a different identity the method returns
				// and the service keeps its own playlist.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only if that slot still holds the item the
					// service is playing. Otherwise the item is looked up in the new playlist,
					// first as an item and then by URI; if it is still not found the index is left
					// unset.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's live state, so list rows show the right
				// playing or paused status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * These values serve both as permission request codes and as the choice of sound type in
	 * requestSetSound and onRequestPermissionsResult.
	 */
	private static final int RINGTONE_SDK22_RESPONSE_CODE = 1;
	private static final int NOTIFICATION_SOUND_SDK22_RESPONSE_CODE = 2;
	private static final int ALARM_SOUND_SDK22_RESPONSE_CODE = 3;

	private void requestSetSound(int requestCode, int position) {

		// The request is stored before any dialog so the rationale dialog, onActivityResult and
		// onRequestPermissionsResult can all finish or cancel it.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// The rationale dialog requests the permission only on OK; cancel or dismiss drops the
			// pending request. The grant result comes back to onRequestPermissionsResult under the
			// same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio83202.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With storage permission already granted the sound is set at once and the pending
			// request is cleared.
			switch (requestCode) {
				case RINGTONE_SDK22_RESPONSE_CODE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_SDK22_RESPONSE_CODE:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_SDK22_RESPONSE_CODE:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Kept distinct from codes 1 to 3 so onActivityResult can tell the settings screen's return
	 * apart.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private void requestWriteSettingsPermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page for changing system settings for this
								// app's package; its return is handled in onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.mivorio.dev278432.app416902");
								intent.setData(uri);
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}
	
	private boolean canWriteSettings () {
        boolean result;
        // API 23 and later need the runtime check; below that, writing settings is granted at
        // install, so the result is true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
		return result;
	}
	
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules the
		// ringtone entry out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setPlaybackOrder(Playlist.ShuffleMode order, String toastMessage) {
		// Both the screen's playlist and the service's are updated, and they may be one object, so
		// the service picks up the change without a new playlist.
		if (playlist != null) playlist.shuffleMode = order;
		Playlist current = audioService != null ? audioService.getPlaylist() : null;
		if (current != null)
			current.shuffleMode = order;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", order.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
		
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Repeat is set through the service's setter, and the on-screen playlist field is set as
		// well.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused so rapid taps replace its text instead of queueing several
			// toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons, and its switch on which tells OK apart from Cancel.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing request is honoured only while the service holds this playlist, so another
		// playlist's playback never shows the pause button here. Exactly one of play and pause
		// stays visible.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}

    private void playTrack(int index) {
    	
        // The index is set before the service gets the playlist so both agree on the track; the
        // item comes from the adapter, and nothing starts without it or without a service.
        if (playlist != null) {
        	playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
        	
        	audioService.setPlaylist(playlist);
        	audioService.playerType = 3;
        	audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi set the title again, because it only
			// writes the title while this view is null.
			trackTitleView = null;
	        // When the service is not yet bound, the bind result lands in onServiceConnected,
	        // which refreshes the UI.
	        if (!serviceBound) {
	        	bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
	        }
	        updatePlaybackUi();
        }
    }

	private void setTrackTitle(String trackTitleText) {
		// statusText is recorded even when the view is missing, so the saved state still carries
		// the title.
		statusText = trackTitleText;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitleText);
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Points the cache at the shared data file and merges in this screen's own cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
        	cacheServiceBound = true;
        	audioCacheService.switchFile("audio_cache.dat");
        	audioCacheService.mergeAndDelete("Radio83202_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Clears playlistLoader together with the bound flag.
			playlistLoader = null;
		}
	};
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			
			// The binder is a ServiceBinder and the service instance is read from its serviceRef.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			
        	serviceBound = true;
        	
        	updatePlaybackUi();
			// A service that is already paused on this playlist gets the blinking clock right
			// away.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist == null || audioService == null) {
				//	We have no playlist or no service. Wait now.
				return;
			}

            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty or missing service playlist is replaced by this screen's playlist without
            // changing its playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                //	The service has no playlist, or it has an empty one.
                //	In any case, tell the service what our playlist is.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
				//	Service has one, sync the list we are showing with it
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				// For the same playlist the screen adopts the service's instance, so the current
				// index and state shown come from the player. A different playlist is left playing
				// in the service, and this screen keeps its own.
				if (samePlaylist) {
					//	Use the service's instance of the same playlist
					playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

					PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
			}
			
			// Same auto-play rules as in updateList, for the case where the playlist was ready
			// before the service connected.
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}
			if (autoPlayPending) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private void setTimeText(String aText) {
		// Lazily looks up the time view; onStop does not clear this view, so the lookup normally
		// happens once.
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(aText);
	}

	private void setRingtone(int selected, int ringtoneType) {
		// Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
		// phone capability for ringtones. Only then is SetRingtoneService started with the item,
		// the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(selected)) item = playlist.getItem(selected);
				if (item != null) {
					String errorMessage = "";
					if (item.type.isLiveStream()) {
						//	We are a stream and only files will do
						errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					if (errorMessage.length() > 0) {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
						this, 
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(
					this, 
					R.string.error_no_playlist,
					Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG)
				.show();
		}
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		// Managed dialogs are created once per id. The track info view is kept in trackInfoView so
		// onPrepareDialog can fill it each time the dialog is shown.
		switch (id) {
		case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag when the dialog closes keeps it from being reshown
							// after a rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
	                .create();
			}
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the running lookup and drops the dialog, so the next
						// showDialog builds a fresh one that starts a new lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
						
					}
				});
			}
			break;
			
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is duplicated as an always-visible action.
		if (showShareAction) {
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
		// The refresh item exists only for expandable playlists. A refresh that began before the
		// menu existed starts its animation now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancels any running lookup so its callback does not touch this destroyed activity, and
		// drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
		    case R.id.refresh:
		    	// The scroll position is saved before expanding so the rebuilt list can scroll
		    	// back to it.
		    	saveListPosition();
		    	expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(
					"Radio",
		        	"Refresh",
		        	TAG);
		    	return true;

		    case R.id.stop:
		    	if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
		    	}
		    	return true;

		    case R.id.share:
	    		String playingText = "";
		    	// Prefers the service's now-playing text plus the item's URI when it is remote:
		    	// with text "Song" and URI u this gives listening_to("Song") + " " + u. With
		    	// nothing from the service, the playlist's current item is described instead.
		    	if (audioService != null && audioService.hasTrack()) {
	    			String currentTitle = audioService.getNowPlayingText();
	    			if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
		    			playingText = getString(R.string.listening_to, currentTitle);
	    			}
	    			AudioItem currentItem = audioService.getCurrentItem();
	    			if (currentItem != null && currentItem.isRemote()) {
	    				if (playingText.length() > 0) playingText += " ";
	        			playingText += currentItem.uri;
	    			}
	    		} else {
	    			if (playlist != null && playlist.getCurrentIndex() != -1) {
	        			playingText = buildListeningText(playlist.getCurrentItem());
	        		}
	        	}
	    		// Empty text falls back to a generic "listening to" line naming the app label.
	    		if (playingText.length() == 0) {
					playingText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
	    		}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
				startActivity(shareIntent);
		    	return true;

		    case R.id.shuffle_mode_off:
				// The play order is saved without a toast, and the base class also handles the
				// item.
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(item);

		    case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(item);

		    case R.id.repeat_mode_off:
		    	// Repeat items are consumed only when a playlist exists; otherwise the base class
		    	// handles them.
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.OFF, null);
		    		return true;
		    	}
				return super.onOptionsItemSelected(item);

		    case R.id.repeat_mode_all:
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    		return true;
		    	}
				return super.onOptionsItemSelected(item);

		    case R.id.repeat_mode_single:
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    		return true;
		    	}
				return super.onOptionsItemSelected(item);
				
		    case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
				
		    default:
			    return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Each pause remembers the list position for restoreScrollPosition.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each optional section (artist, album, year, stream stats, description) shows its
			// heading, rule and text only when its field is non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

                View titleView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

                titleView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

                titleView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

                titleView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out; a scroll made before layout would be lost.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Starts the lookup for the item recorded by the context menu or the restored state.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is queried only when its URI differs from lastBadHtml;
					// otherwise the dialog shows the item's own data with empty metadata.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onMetadata(StreamMetadata trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onMetadata(StreamMetadata trackInfo)
						{
							showTrackInfo(item, trackInfo);
						}
					};
					// Asset files are opened under the playlist's folder when it has one. If
					// opening fails, empty metadata is posted, so the progress dialog still gets
					// replaced.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask fileTask = new RemoteInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			} else {
				// With nothing to look up the progress dialog is removed, posted so it runs after
				// the dialog has finished showing.
				if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 set the sound for the stored track position when the first result is
		// granted. The pending request is cleared whatever the outcome.
		switch (requestCode) {
			case RINGTONE_SDK22_RESPONSE_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_SDK22_RESPONSE_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_SDK22_RESPONSE_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, status EXPANDED triggers a new expand, and SAVED reloads the
		// file if it is at most one day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio83202_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000);	//	at most one day old
			}
		}
	}
	
	private void refreshPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.action.LOAD", null, this, Radio83202_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved so a recreated activity can restart the lookup. The dialog's
		// scroll is captured only while it is showing.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is guarded so a bind that is still pending is not repeated. The cache service is
		// bound when it is not connected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when null; onStop unregisters it and sets
		// it back to null, so registrations never pile up.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Brings the controls up to date with a service that is already bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		
		super.onStop();

		// An expandable playlist is saved on leaving unless the manager is already saving it.
		if (playlistExpandable && !Radio83202_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding resets bindRequested too, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A real background color tints the control bar; the swatch's text color then becomes the
		// icon and text tint, and -1 there falls back to the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's static slot before the SAVE intent
		// starts, and the manager saves it from there.
		Intent intent = new Intent(
				"com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.action.SAVE",
				null,
				this,
				Radio83202_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio83202_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private String buildListeningText(AudioItem item) {
		// Describes a track for sharing. With title "T", artist "A" and year "Y" but no album this
		// gives "T (A, Y)", then " " and the URI for remote items. With no title only the URI is
		// used, and the result is wrapped in the listening_to string.
		String body = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				String details = "";
				if (haveArtist || haveAlbum || haveYear) {
					details += title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveAlbum) {
						details += album;
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveYear) {
						details += year;
					}
					details += ")";
				} else {
					details = title;
				}
				if (item.isRemote()) {
					if (details.length() > 0) details += " ";
					details += item.uri;
				}
				body = details;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					body = item.uri;
				}
			}
		}
		String listeningText = getString(R.string.listening_to, body);
		return listeningText;
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The lookup is over, as at the start of showTrackInfo.
	 */
	void cancelShowProgress() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
	 */
	void setTrackInfoText() {
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void cancelShowTrackInfo() {
		trackInfoScrollY = 0;
	}

	private void showTrackInfo(AudioItem item, StreamMetadata trackInfo) {
			
		// Called from the lookup tasks' callbacks. The task fields are cleared at once, and all
		// dialog work is posted to the handler, which was created with the activity.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	
		if (handler != null) {
			final AudioItem taskItem = item;
			final StreamMetadata task_trackInfo = trackInfo;
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Only the StreamMetadata.empty() instance itself, or null, counts as no
					// metadata; the dialog then shows just the item's title and blank stream
					// stats.
					if (task_trackInfo == null || task_trackInfo == StreamMetadata.empty()) {
						
						trackInfoTitle = taskItem.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						// A song title from the stream is shown below the item title after a blank
						// line. The stats list online status (status 0 means offline), current and
						// unique listeners, peak, maximum and bitrate.
						if (task_trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = taskItem.title + newline + newline + task_trackInfo.getSongTitle();
						} else {
							trackInfoTitle = taskItem.title;
						}
						trackInfoShoutcast = getString(task_trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
							+ newline
							+ getString(R.string.metadata_current_listeners, task_trackInfo.currentListeners, task_trackInfo.uniqueListeners)
							+ newline
							+ getString(R.string.metadata_peak_listeners, task_trackInfo.peakListeners)
							+ newline
							+ getString(R.string.metadata_max_listeners, task_trackInfo.maxListeners)
							+ newline
							+ getString(R.string.metadata_bitrate, task_trackInfo.bitrate);
					}
					// Artist, album and year are cleared so no earlier lookup shows through; the
					// description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = taskItem.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(taskItem.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html) {
		// True for any non-null URI that differs from lastBadHtml.
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	private void startRefreshAnimation() {
		// The refresh item's expanded action view acts as the spinner. Without the menu the
		// request is remembered in progressWhenReady.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		progressWhenReady = false;
	}

    private void updatePlaybackUi() {
        // Only acts while the service holds this playlist. A position of -1 shows 0:00, and a
        // playing service schedules progressUpdater one second later.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the bar and the clock from the service, then reposts itself every 1000 ms
            // while the service keeps playing; once it stops, the chain ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the clock alone is updated, and the next tick is
                        // posted on the time view.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
