/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and
 * context and options menus, all backed by a bound AudioService for playback and a bound
 * AudioCacheService for downloads. The playlist is built in one of two ways. It can be built
 * straight from resource arrays. It can also be loaded or expanded by the
 * Radio83200_PlaylistManager service, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, time, button
 * and blink updates. onStart binds both services and registers all receivers, and onStop undoes
 * each of these. The autoplay request set up in onCreate is used by refreshList or the player
 * connection, whichever first has both a playlist and a service.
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

public class Radio83200 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the string "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet set. onCreate fills it from AppLabels.getLabelId, and both share paths pass
	 * it to AppLabels.getLabel to build the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Together with pendingItemId, this carries a context-menu choice through the permission
	 * dialogs and the system settings screen. The value is the menu group (1 ringtone, 2
	 * notification, 3 alarm), and the item id is the track position. -1 in either field means
	 * nothing is pending, and every flow resets both to -1 when it ends.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;

	private AudioService audioService;

	/**
	 * Set only by the player connection callback, and cleared on disconnect or in onStop. It
	 * decides whether playTrack must bind again and whether onStop must unbind.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as a bind is issued, so that onStart does not bind a second time while the
	 * connection callback is still pending. onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * This Handler is created with the activity, so it runs on the main thread. Task callbacks
	 * post dialog and field updates through it so that those updates run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private LocalBroadcastManager localBroadcastManager;

	private Radio83200.AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;

	private boolean audioCacheBound;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
	 * creation. -1 means no explicit track, and it is reset to -1 once it has been acted on.
	 */
	private int autoPlayTrack = -1;
	private Radio83200.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingAudioItem;
	TrackInfoTask pendingTask;
	/**
	 * Restored from the "LastBad7Html" bundle key and compared against stream URIs by
	 * isNewBadHtml. A live stream whose URI equals it gets empty metadata instead of a fetch.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. When no explicit track is
	 * given, it asks for track 0 to start as soon as both the playlist and the service are
	 * available.
	 */
	private boolean autoPlayPending;
	private boolean configChangeRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that came before the options menu existed.
	 * onCreateOptionsMenu replays it, and it is saved in the bundle across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is meant to be on screen. The dialog's OK and cancel
	 * handlers clear it, and onSaveInstanceState stores it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener pendingTrackInfoTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text passed to setTrackTitle. It is recorded even when the title view is missing,
	 * so that it can be saved and restored across recreation.
	 */
	private String statusText;

	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder is cast to ServiceBinder and the service is read from its serviceRef.
			// Every use below is guarded against audioService being null.
			Radio83200.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Radio83200.this.serviceBound = true;
			Radio83200.this.syncPlaybackUi();
			// If the service is paused on this same list, the elapsed-time text starts blinking
			// again, just as the Paused broadcast does.
			if (Radio83200.this.audioService != null && Radio83200.this.isPlayingThisPlaylist()
					&& Radio83200.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Radio83200.this.blinker != null) {
					Radio83200.this.blinker.start();
				}
			}


			// If the service holds a non-empty list that is the same as ours, this activity adopts
			// the service's instance, so both refer to one object. If the service holds an empty
			// list or none, it is given ours instead. If it holds a different non-empty list, that
			// list is left alone.
			if (Radio83200.this.playlist != null && Radio83200.this.audioService != null) {
				Playlist playlist = Radio83200.this.audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Radio83200.this.playlist.isSameAs(playlist)) {
						Radio83200.this.playlist = playlist;
						Radio83200.this.audioService.playerType = 3;
						Radio83200.this.audioService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) Radio83200.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					Radio83200.this.audioService.setPlaylist(Radio83200.this.playlist);
					Radio83200.this.audioService.playerType = 3;
					Radio83200.this.audioService.setAutoPlay(false);
				}

				// This uses the same precedence and the same start condition as refreshList.
				// Whichever path runs first clears the flags, so the other one does nothing.
				boolean sameList = Radio83200.this.playlist.isSameAs(Radio83200.this.audioService.getPlaylist());
				// Starting is allowed when the service is stopped, or when it is paused on some
				// other list. For example, paused on this same list gives false, so a paused track
				// is not replaced; paused on another list gives true; playing gives false.
				boolean canStart = Radio83200.this.audioService.isStopped()
						|| Radio83200.this.audioService.isPaused() && !sameList;
				// An explicit track index takes precedence over the generic pending request, which
				// would start track 0.
				if (Radio83200.this.autoPlayTrack >= 0) {
					if (canStart) {
						Radio83200.this.playTrack(Radio83200.this.autoPlayTrack);
					}
					Radio83200.this.autoPlayTrack = -1;
					Radio83200.this.autoPlayPending = false;
				} else if (Radio83200.this.autoPlayPending) {
					if (canStart) {
						Radio83200.this.playTrack(0);
					}
					Radio83200.this.autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared. audioService keeps its reference until onDestroy sets it to
		// null.
		public final void onServiceDisconnected(ComponentName name) {
			Radio83200.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Radio83200.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Radio83200.this.audioCacheBound = true;
			// Points the cache service at the file "audio_cache.dat", then passes this activity's
			// own cache file name to mergeAndDelete.
			Radio83200.this.audioCacheService.switchFile("audio_cache.dat");
			Radio83200.this.audioCacheService.mergeAndDelete("Radio83200_cache.dat");

		}

		public final void onServiceDisconnected(ComponentName name) {
			Radio83200.this.audioCacheBound = false;
			// A disconnect also drops any pending track-info cache listener.
			pendingTrackInfoTask = null;
		}
	};

	// Toggles the visibility of the elapsed time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (Radio83200.this.timeCurrentView != null) {
				TextView view;
				int visibility;
				// Each tick shows the view if it was hidden and hides it if it was shown, then
				// flips blinkVisible for the next tick.
				if (Radio83200.this.blinkVisible) {
					view = Radio83200.this.timeCurrentView;
					visibility = View.VISIBLE;
				} else {
					view = Radio83200.this.timeCurrentView;
					visibility = View.INVISIBLE;
				}

				view.setVisibility(visibility);
				Radio83200.this.blinkVisible = !Radio83200.this.blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed time, and schedules itself again after 1000 ms for as
	 * long as the service reports that it is playing. Once playback stops, the chain ends until
	 * syncPlaybackUi posts it again. A position of -1 means there is no position, and it is shown
	 * as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// With no seek bar, the repost is made on the time view instead, so the
						// once-a-second update carries on.
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds a share line from a track's details. Album, artist and year go in parentheses after
	 * the title, and only the non-empty ones appear. For example, title "Song", album "A", no
	 * artist and year "1999" give "Song (A, 1999)". Title "Song" with only artist "B" gives "Song
	 * (B)". Remote items get a space and their URI appended. An item with no title falls back to
	 * its URI alone. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				int hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = 1;
				} else {
					hasAlbum = 0;
				}

				int hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = 1;
				} else {
					hasArtist = 0;
				}

				int hasYear;
				if (year != null && year.length() > 0) {
					hasYear = 1;
				} else {
					hasYear = 0;
				}

				if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
					String label = title + " (";
					StringBuilder builder;
					if (hasAlbum != 0) {
						String withAlbum = label + album;
						label = hasArtist != 0 ? withAlbum + ", " + artist : withAlbum;
						if (hasYear != 0) {
							builder = new StringBuilder();
							builder.append(label);
							label = ", ";
							label = builder.append(label).append(year).toString();
						}
					} else if (hasArtist == 0) {
						if (hasYear != 0) {
							builder = new StringBuilder();
							label = builder.append(label).append(year).toString();
						}
					} else {
						label = label + artist;
						if (hasYear != 0) {
							builder = new StringBuilder();
							builder.append(label);
							label = ", ";
							label = builder.append(label).append(year).toString();
						}
					}

					title = label + ")";
				}

				// For a remote item, the URI is appended after a space, but the space is added
				// only when the title text is not empty.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks for storage write permission before setting a ring, notification or alarm tone. The
	 * request code is the menu type itself, so onRequestPermissionsResult can map it back. When
	 * the permission is already held, types 1, 2 and 3 become RingtoneManager types 1, 2 and 4,
	 * and the pending fields are cleared at once.
	 */
	private void checkPermissionAndSetRingtone(int type, int itemId) {
		pendingPermissionType = type;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								// -1 is the positive button and -2 the negative one. The positive
								// path keeps the pending fields, so onRequestPermissionsResult can
								// still read the item id.
								switch (which) {
								case -2:
									Radio83200.this.pendingPermissionType = -1;
									Radio83200.this.pendingItemId = -1;
									break;
								case -1:
									ActivityCompat.requestPermissions(Radio83200.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											Radio83200.this.pendingPermissionType);
									break;
								default:
									Radio83200.this.pendingPermissionType = -1;
									Radio83200.this.pendingItemId = -1;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								Radio83200.this.pendingPermissionType = -1;
								Radio83200.this.pendingItemId = -1;
							}
						});
			} else {
				// No rationale is needed, so the system prompt is shown directly. It uses the same
				// request-code convention as the dialog path.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		} else {
			int i;
			switch (type) {
			case 1:
				setAsRingtone(itemId, 1);
				break;
			case 2:
				i = 2;
				setAsRingtone(itemId, i);
				break;
			case 3:
				i = 4;
				setAsRingtone(itemId, i);
				break;
			default:

			}


			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, if it is no older than
	 * maxAgeMillis. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.action.LOAD", null,
				this, Radio83200_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83200_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Receives live-stream metadata, possibly from a background callback. It clears the pending
	 * fetch state right away, then posts to the main thread to close the progress dialog (id 3)
	 * and open the track-info dialog (id 2) with the new fields.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata info) {
		this.pendingTask = null;
		this.pendingAudioItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Radio83200.this.removeDialog(3);
					String infoText;
					// The comparison with StreamMetadata.empty() is by reference, so only that
					// exact object, or null, takes the no-metadata branch.
					if (info != null && info != StreamMetadata.empty()) {
						String property = System.getProperty("line.separator");
						// A non-empty song title is placed under the station title after a blank
						// line, giving for example "Station", an empty line, then "Song".
						Radio83200.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property
								+ property + info.getSongTitle() : item.title;
						infoText = new StringBuilder()
								.append(Radio83200.this
										.getString(info.status != 0 ? R.string.metadata_status_online
												: R.string.metadata_status_offline))
								.append(property).append(Radio83200.this.getString(
										R.string.metadata_current_listeners, new Object[]{
												Integer.valueOf(info.currentListeners),
												Integer.valueOf(info.uniqueListeners)}))
								.append(property).append(Radio83200.this.getString(R.string.metadata_peak_listeners,
										new Object[]{Integer.valueOf(info.peakListeners)}))
								.append(property).append(Radio83200.this.getString(R.string.metadata_max_listeners,
										new Object[]{Integer.valueOf(info.maxListeners)}))
								.append(property).append(Radio83200.this.getString(R.string.metadata_bitrate,
										new Object[]{Integer.valueOf(info.bitrate)}))
								.toString();
					} else {
						Radio83200.this.trackInfoTitle = item.title;
						infoText = "";
					}

					// Artist, album and year are blanked so that onPrepareDialog hides those rows
					// for streams. The metadata summary goes into the shoutcast row instead.
					Radio83200.this.trackInfoShoutcast = infoText;
					Radio83200.this.trackInfoArtist = "";
					Radio83200.this.trackInfoAlbum = "";
					Radio83200.this.trackInfoYear = "";
					Radio83200.this.trackInfoDescription = item.description;
					Radio83200.this.trackInfoScrollY = 0;
					Radio83200.this.showingTrackInfo = true;
					Radio83200.this.showDialog(2);
					Radio83200.this.isNewBadHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Writes the mode both to this activity's list and to the service's current list, because
	 * these can be different objects. It then stores the mode's name under PLAYLIST_MODE, which
	 * getPlaylistMode reads first. A toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Sends the mode to the service and to this activity's list, then stores its name under
	 * REPEAT_MODE. Menu callers pass null, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// The same listener is attached to both buttons, so each caller tells them apart by the
		// which argument.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button is shown only while playing and while the service holds this activity's
	 * list. Otherwise the play button is shown. The button views are looked up lazily and cached
	 * in their fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		int visible;
		if (playing && this.isPlayingThisPlaylist()) {
			visible = 1;
		} else {
			visible = 0;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (visible != 0) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (visible != 0) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private boolean isNewBadHtml(String html) {
		// A null lastBadHtml makes any non-null URI count as new. A null URI never counts.
		return html != null && !html.equals(this.lastBadHtml);
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is empty. Otherwise the path comes
		// from getCachedPath and existence is checked on disk.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getCachedPath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void setPlaylistOnService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			// If the service has no list yet, the new one is handed over with no index work.
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list is already the same as this activity's list, the index
				// carried by newPlaylist is kept. When the service is on some unrelated list, the
				// method returns without touching the service at all.
				if (!currentPlaylist.isSameAs(this.playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own current index is used only if the item at that index is
					// the item the service is actually on. Otherwise the new list is searched,
					// first by item and then by URI. For example, if the service is on URI X and X
					// sits at index 5 in the new list, index 5 is selected.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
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

				// The service's playback state is copied into the new list, so views built from it
				// show the correct state.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is reused and only its text is changed, so a new message replaces the one
	 * on screen instead of queueing behind it.
	 */
	private void showToast(String message) {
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

	/**
	 * On Android versions that require it, opens the system screen where this package can be
	 * granted permission to change system settings. The result comes back to onActivityResult with
	 * request code 50, and if the grant was given, the storage check continues from there.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingPermissionType = type;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case -2:
							Radio83200.this.pendingPermissionType = -1;
							Radio83200.this.pendingItemId = -1;
							break;
						case -1:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
							Radio83200.this.startActivityForResult(intent, 50);
							break;
						default:
							Radio83200.this.pendingPermissionType = -1;
							Radio83200.this.pendingItemId = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Radio83200.this.pendingPermissionType = -1;
						Radio83200.this.pendingItemId = -1;
					}
				});
	}

	private void applyToolbarColor(int color) {
		// -1 means the color should be derived from the toolbar_theme attribute. If that attribute
		// is missing, primaryColor keeps its earlier value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}

		// The secondary color defaults to the primary and is replaced only when a toolbar theme
		// exists. Only primaryColor is used to tint the controls below.
		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					this.primaryColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}

		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.primaryColor);
		}

		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Each check ends with a toast and stops the flow, in this order: external storage mounted,
	 * playlist present, valid index, not a live stream, and, for ringtones only (type 1), a device
	 * with telephony. After that, SetRingtoneService is given the item, the playlist folder and
	 * the type. Its result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int i, int type) {
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(i)) {
					item = this.playlist.getItem(i);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream,
								new Object[]{this.getRingtoneTypeName(type)});
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (!this.hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getString(R.string.unable_to_set_no_external_storage,
					new Object[]{this.getRingtoneTypeName(type)});
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Records the text first, so that it can be saved even when the view cannot be found yet.
	 */
	private void setTrackTitle(String s) {
		this.statusText = s;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(s);
		}

	}

	private void setTimeText(String s) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(s);
		}

	}

	/**
	 * Starts a track by position. The item is taken from the adapter, and nothing happens if there
	 * is no item or no service. The playlist and index go to the service, and a play intent is
	 * sent with TRACK_INDEX. trackTitleView is cleared so that the next syncPlaybackUi fetches the
	 * now-playing text again. If the player is not bound, a bind is issued and the UI syncs when
	 * the connection arrives.
	 */
	private void playTrack(int i) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(i);
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(i);
		} else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);

			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", i);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.syncPlaybackUi();
			}
		}

	}

	/**
	 * Accepts only RingtoneManager types 1, 2 and 4, which are the values setAsRingtone receives
	 * from both permission paths. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return this.getString(resId);
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * Expands the playlist from the resource arrays through the manager service. An empty playlist
	 * carrying the current shuffle mode is first registered as the manager's current list.
	 * SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file. Refresh progress is
	 * shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio83200_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83200/radio_playlist_20";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio83200_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83200_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83200_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83200_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83200_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83200_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}

	/**
	 * Creates the adapter on first use, and otherwise gives the existing adapter the current list.
	 * It then restores the saved scroll position. If both a playlist and a service are present, it
	 * also acts on the autoplay request, using the same rules as the player connection. Without
	 * both, the flags are left for the connection to handle.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83200));
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		this.restoreListScroll();
		if (playlist != null && audioService != null) {
			int index;
			boolean sameList;
			if (autoPlayTrack >= 0) {
				index = autoPlayTrack;
				sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(index);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}

	}

	private SharedPreferences getAudioPreferences() {
		// This preferences file is named after AudioActivity, not after this class, and it holds
		// the shuffle and repeat modes written by setShuffleMode and setRepeatMode.
		return this.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getAudioPreferences();
		// A stored mode name takes precedence. Enum.valueOf throws on a name that matches no
		// ShuffleMode constant.
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		// With nothing stored, the mode comes from this activity's list, then from the service,
		// and otherwise defaults to SEQUENTIAL.
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void restoreListScroll() {
		// Reads the per-activity preferences written by saveListPosition. The position defaults to
		// 0.
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			// Saves the first fully visible row. -1, meaning no row is fully visible, is stored as
			// 0. The list's playback state and current index are stored alongside it.
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service's current list is the same as this activity's list, whether it
		// is playing, paused or stopped.
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for writing settings, so the answer is true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) this.getSystemService("phone");
		// Any phone type other than PHONE_TYPE_NONE counts. The context menu uses this to hide the
		// ringtone option, and setAsRingtone uses it to refuse a ringtone.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been created
	 * yet, it sets startProgressWhenReady so that onCreateOptionsMenu can do this later.
	 */
	private void showRefreshButton() {
		boolean value;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			value = false;
		} else {
			value = true;
		}

		this.startProgressWhenReady = value;
	}

	private void hideRefreshButton() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		// Also drops any deferred request, so a menu created later does not show progress again.
		this.startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this activity's list. The title is fetched only while
	 * trackTitleView is null, which is the state playTrack and onStop leave it in. While the
	 * service is playing, progressRunnable is started for the once-a-second updates.
	 */
	private void syncPlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * The manager saves whatever list is registered as current, so this activity's list is
	 * registered before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.action.SAVE",
				null, this, Radio83200_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83200_playlist.json");
		Radio83200_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		this.playTrack(position);
		// Only the Analytics call has an effect here. The two calls above it return values that
		// are discarded.
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83200");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The item id of each menu entry carries the row position, and the group id selects the
		// action in onContextItemSelected. Group 6 opens track info; groups 1 to 3 set ringtone,
		// notification or alarm sounds; group 4 shares.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check setAsRingtone makes
			// later.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio83200_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the string "material".
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsPermission. If the grant was given, the same pending choice
		// continues to the storage-permission check. Otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
					this.checkPermissionAndSetRingtone(this.pendingPermissionType, this.pendingItemId);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands this activity's list to the service and plays the
	 * list's current index, or 0 if there is no list. Prev and next go through the service when it
	 * holds this list; otherwise they only move the selection in the local list and redraw the
	 * rows. Shuffle toggles between two modes, and repeat cycles OFF, then ONE_TRACK, then
	 * ALL_TRACKS, then back to OFF.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			int index;
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);

					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					} else {
						index = 0;
					}

					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio83200");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else {
				if (id == R.id.prev) {
					// When another list is on the service, only the local selection moves, so
					// nothing playing elsewhere is interrupted.
					if (this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
								this.audioService.getClass()));
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					return;
				}

				if (id == R.id.next) {
					if (this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.getNextAction(), null, this,
								this.audioService.getClass()));
					} else if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					return;
				}

				if (id == R.id.indicator_shuffle) {
					// Reads the effective mode through getPlaylistMode, so a stored preference
					// decides the toggle even when the list says otherwise.
					if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								this.getString(R.string.audio_shuffle_is_off));
					}

					return;
				}

				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode
							: Playlist.RepeatMode.OFF;
					switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:

					}

					return;
				}
			}
		}

	}

	/**
	 * Dispatches on the menu group and uses the item id as the track position. Group 6 (track
	 * info) is handled at the bottom. Groups 1 to 4 are ringtone types and sharing. Groups 11 to
	 * 19 are download and playback actions handled in the labelled inner block. Unknown groups and
	 * item id -1 go to super.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				int changed = 0;
				menuSwitch:
				switch (groupId) {
				case 1:
					if (this.ringtoneEnabled) {
						// Without permission to write settings, that grant is requested first, and
						// the storage-permission check follows later in onActivityResult.
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetRingtone(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetRingtone(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetRingtone(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (this.shareEnabled) {
						int messageResId;
						if (this.playlist != null) {
							AudioItem trackItem = this.playlist.getItem(itemId);
							if (trackItem != null) {
								// buildNowPlayingText always wraps its result in listening_to, and
								// the fallback to the app label applies when that result is empty.
								String text = this.buildNowPlayingText(trackItem);
								if (text.length() == 0) {
									text = this.getString(R.string.listening_to,
											new Object[]{AppLabels.getLabel(this, this.accentColor)});
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								messageResId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
							}
						} else {
							messageResId = R.string.error_no_playlist;
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				default:
					// Cases that start a track break to trackStarted and are logged; the ones that set
					// an intent leave the inner switch and have it started.
					trackStarted:
					{
						switch (groupId) {
						// Download, then play. A PendingIntent wraps a PLAY intent for
						// AudioService carrying the track index, playlist id, manager prefs name,
						// optional title and a nested PendingIntent that reloads the saved
						// playlist. It goes to the cache service directly when that service is
						// bound, or otherwise through a DOWNLOAD intent with AUTOPLAY set. Both
						// paths reach the analytics log.
						case 11:
							if (this.playlist != null) {
								AudioItem trackItem = this.playlist.getItem(itemId);
								if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
									// Each PendingIntent gets its own request code from
									// RequestCodes.next().
									int requestCode = RequestCodes.next();
									Playlist currentPlaylist = this.playlist;
									String title = trackItem.title;
									Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
											null, this, AudioService.class);
									playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
									playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
									if (currentPlaylist != null) {
										playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
												currentPlaylist.id);
									}

									playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
											Radio83200_PlaylistManager.getPrefsName());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
									}

									Intent loadIntent = Radio83200_PlaylistManager.createLoadIntent(this,
											"Radio83200_playlist.json");
									playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
									PendingIntent service = PendingIntent.getService(this, requestCode, playIntent,
											0);
									if (service != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.download(trackItem.uri, false, true, service);
											break trackStarted;
										}

										Intent downloadIntent = new Intent(
												"com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
												trackItem.uri);
										downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
										downloadIntent.putExtra(
												"com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", service);
										this.startService(downloadIntent);
										break trackStarted;
									}

									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
							break menuSwitch;
						case 12:
							if (this.playlist != null) {
								AudioItem trackItem = this.playlist.getItem(itemId);
								if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
									if (this.audioCacheService == null) {
										intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
										intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
										break;
									}

									this.audioCacheService.requestDownload(trackItem.uri);
								}
							}
							break menuSwitch;
						case 13:
							// Cancelling a download needs the bound cache service; there is no
							// intent fallback.
							if (this.playlist != null && this.audioCacheService != null) {
								AudioItem trackItem = this.playlist.getItem(itemId);
								if (trackItem != null) {
									this.audioCacheService.cancelDownload(trackItem.uri);
								}
							}
							break menuSwitch;
						case 14:
						case 15:
							this.playTrack(itemId);
							break trackStarted;
						case 16:
							// Pause (16) and stop (17) act only when the chosen row is the current
							// track of the list the service holds. Otherwise nothing is sent.
							if (this.audioService != null && this.playlist != null
									&& (this.playlist.isSameAs(this.audioService.getPlaylist())
									&& this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								intent = new Intent(this.audioService.getPauseAction(), null, this,
										this.audioService.getClass());
								break;
							}
							break menuSwitch;
						case 17:
							if (this.audioService != null && this.playlist != null
									&& (this.playlist.isSameAs(this.audioService.getPlaylist())
									&& this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								intent = new Intent(this.audioService.getStopAction(), null, this,
										this.audioService.getClass());
								break;
							}
							break menuSwitch;
						// Restart from the beginning. For the current track of the service's list,
						// the service position is reset. In both cases, if the cache is bound, the
						// stored progress for that URI is set to 0. The rows are redrawn only if
						// something changed.
						case 18:
							if (this.audioService != null && this.playlist != null) {
								if ((this.playlist.isSameAs(this.audioService.getPlaylist())
										&& this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
									this.audioService.playerType = 3;
									this.audioService.setAutoPlay(false);
									this.audioService.resetPosition();
									if (this.audioCacheService != null) {
										this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
									}

									changed = 1;
								} else if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
									changed = 1;
								}

								if (changed != 0) {
									RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							break menuSwitch;
						case 19:
							if (this.playlist != null) {
								AudioItem trackItem = this.playlist.getItem(itemId);
								if (trackItem != null) {
									if (this.audioCacheService == null) {
										intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
												null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
										break;
									}

									this.audioCacheService.deleteDownload(trackItem.uri);
								}
							}
							break menuSwitch;
						default:
							return super.onContextItemSelected(menuItem);
						}

						// Reached only from the plain breaks in groups 12, 16, 17 and 19, each of
						// which has set intent just before.
						this.startService(intent);
						break menuSwitch;
					}

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio83200");
					break;
				}
			} else if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(itemId);
				if (trackItem != null) {
					this.pendingAudioItem = trackItem;
					this.showDialog(3);
				}
			}

			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, works out the
	 * autoplay request, and then chooses where the playlist comes from.
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio83200_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated root with the id given in its own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppLabels.getLabelId(this);
		}

		boolean autoPlayDefault = false;
		boolean trackInfoShown;
		if (bundle != null) {
			// trackInfoShown is also set when an info fetch was interrupted. This makes a load
			// below use a maximum age of 0.
			trackInfoShown = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShown;

			lastBadHtml = bundle.getString("LastBad7Html");

			pendingAudioItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				trackInfoShown = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoShown = false;
		}

		Intent intent = this.getIntent();
		boolean booleanExtra;
		if (intent != null) {
			// The extra is ignored when restoring from a bundle, so recreating the activity does
			// not start the track again.
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			booleanExtra = intent.getBooleanExtra("fromNotification", false);
		} else {
			booleanExtra = false;
		}

		// For example, a fresh launch from a notification gives false, so whatever is playing is
		// not replaced by track 0.
		autoPlayPending = (bundle == null && !booleanExtra ? true : autoPlayDefault);

		// Skipped while the manager is mid-expansion, because its broadcast will deliver the list.
		// An expandable list is loaded from its saved file, no older than 86400000 ms (24 hours),
		// or with a maximum age of 0 when a track-info dialog is being restored. Any other list is
		// built directly from the resource arrays and shown at once.
		if (!Radio83200_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83200_track_types,
					R.array.Radio83200_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoShown ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio83200/radio_playlist_20";
				Playlist.PlaylistExpander expanderWithFiles = expander.addTracks(this, R.array.Radio83200_track_files,
						R.array.Radio83200_track_titles, R.array.Radio83200_track_descriptions,
						R.array.Radio83200_track_types);
				expanderWithFiles.source = Playlist.PlaylistSource.AUTOMATIC;
				expanderWithFiles.shuffleMode = this.getPlaylistMode();
				expanderWithFiles.repeatMode = Playlist.RepeatMode.OFF;
				expanderWithFiles.ownerClassName = this.getClass().getName();
				playlist = expanderWithFiles.build();
				refreshList();
			}
		} else {
			// During an ongoing expansion, the flags are recomputed only on a fresh launch,
			// because a restore already read them from the bundle.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83200_track_types,
						R.array.Radio83200_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio83200_PlaylistManager.isLoading(this)) {
				this.showRefreshButton();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		this.applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track-info view, whose OK and cancel both clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog; cancelling it cancels the running fetch task and
	 * removes the dialog, so the next showDialog(3) builds it again.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface di, int which) {
							Radio83200.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface di) {
							Radio83200.this.showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface di) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingAudioItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the action bar. Otherwise it is removed from the menu.
		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the list can be refreshed. A progress request that
		// came earlier is replayed now that the item exists.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				this.showRefreshButton();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running info fetch is cancelled so that it cannot deliver into a destroyed activity.
	 */
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for the items it fully handles. Anything else, including the two shuffle items
	 * after they have been applied, also goes to super.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the list is rebuilt, so restoreListScroll can
			// return to it when PLAYLIST_EXPANDED arrives.
			this.saveListPosition();
			this.reloadPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio83200");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String text = "";
			// The service's now-playing text is preferred unless it equals the no_track string. A
			// remote current item adds its URI after a space. Without a service track, the list's
			// current item is used. An empty result falls back to the app label.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, new Object[]{title});
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = this.getString(R.string.listening_to,
						new Object[]{AppLabels.getLabel(this, this.accentColor)});
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			// handled stays false here, so super also receives the item after the mode is applied.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}

			handled = true;
			break;
		default:
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		this.saveListPosition();
		// Paired with onRetainCustomNonConfigurationInstance, which sets the flag.
		this.configChangeRetained = false;
	}

	/**
	 * For dialog 2, each optional row (artist, album, year, stream summary, description) shows its
	 * heading, divider and text only when the value is non-empty. For dialog 3, it starts the
	 * fetch for pendingAudioItem. Live streams use StreamInfoTask, assets use AssetInfoTask, and
	 * other items use RemoteInfoTask. The running task is kept in pendingTask so that it can be
	 * cancelled.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
						: this.getString(R.string.track_has_no_title));
			}

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so that it runs after layout, once the text has a
						// height to scroll within. The saved offset is then applied.
						scrollView.post(new Runnable() {
							public final void run() {
								scrollView.scrollTo(0, Radio83200.this.trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem pending = this.pendingAudioItem;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					// A stream whose URI matches lastBadHtml is not fetched again. Its dialog
					// opens with empty metadata.
					if (this.isNewBadHtml(pending.uri)) {
						this.pendingAudioItem = pending;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
							@Override
							public void onMetadata(StreamMetadata metadata) {
								Radio83200.this.showTrackInfo(pending, metadata);
							}
						});
						this.pendingTask = streamTask;
						streamTask.execute(new String[]{pending.uri});
					} else {
						this.showTrackInfo(pending, StreamMetadata.empty());
					}
				} else {
					this.pendingAudioItem = pending;
					// On success, the pending state is cleared, and the dialog fields are filled
					// and the dialog opened on the main thread. The stream summary is blanked and
					// the description is taken from the item.
					TrackInfoListener.EmptyOnFailure callback = new TrackInfoListener.EmptyOnFailure() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							Radio83200.this.pendingTask = null;
							Radio83200.this.pendingAudioItem = null;
							if (Radio83200.this.handler != null) {
								Radio83200.this.handler.post(new Runnable() {
									public final void run() {
										Radio83200.this.removeDialog(3);
										Radio83200.this.trackInfoTitle = info.title;
										Radio83200.this.trackInfoAlbum = info.album;
										Radio83200.this.trackInfoArtist = info.artist;
										Radio83200.this.trackInfoYear = info.year;
										Radio83200.this.trackInfoShoutcast = "";
										Radio83200.this.trackInfoDescription = pending.description;
										Radio83200.this.trackInfoScrollY = 0;
										Radio83200.this.showingTrackInfo = true;
										Radio83200.this.showDialog(2);
									}
								});
							}
						}
					};
					if (pending.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.pendingTask = assetTask;

						try {
							String uri = pending.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String path;
							// The asset path is the item URI, prefixed by the playlist folder when
							// there is one. For example, folder "music" and URI "a.mp3" give
							// "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + uri;
							} else {
								path = uri;
							}

							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingAudioItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public final void run() {
										Radio83200.this.removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						this.pendingTask = remoteTask;
						remoteTask.execute(new String[]{pending.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					public final void run() {
						Radio83200.this.removeDialog(3);
					}
				});
			}
		}

	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu type stored by checkPermissionAndSetRingtone. Types 1, 2 and 3
	 * become the ringtone, notification and alarm types. The pending fields are cleared in every
	 * case, whether or not the permission was granted.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionType = -1;
		this.pendingItemId = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are checked against the manager's stored status. EXPANDED triggers
		// a new expansion, and SAVED loads the file if it is no older than 24 hours.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio83200_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.reloadPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	public void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// This marks that the activity is being kept across a configuration change. onPause clears
		// the mark.
		this.configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads. The scroll offset of the open track-info dialog is read
	 * live from its view before it is stored.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingAudioItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}

		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binding and registration are each guarded by their own flag or field, so repeated starts do
	 * not bind or register twice. The player bind sends a START action. The final sync updates the
	 * controls for whatever the service is already doing.
	 */
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.audioCacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Radio83200.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Radio83200.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Radio83200.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		this.syncPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving it, cancels the cache sync,
	 * unbinds both services and unregisters every receiver. Cached views are cleared so that they
	 * are looked up again, and refresh progress is hidden, which also drops any deferred request.
	 */
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio83200_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(this.cacheConnection);
			this.audioCacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshButton();
	}

	protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
		// -1 means there is no swatch color, and only then is the controls background left as it
		// is. The fallback color is applied to the controls either way.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColor(fallbackColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates. Broadcasts are ignored while the service
	 * holds another list or is not bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio83200.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String stringExtra = intent
						.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

				// The STATE extra carries a PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(stringExtra)) {
				case Stopped:
					if (Radio83200.this.seekBar == null) {
						Radio83200.this.seekBar = (SeekBar) Radio83200.this
								.findViewById(R.id.seekbar);
					}

					if (Radio83200.this.seekBar != null) {
						Radio83200.this.seekBar.setProgress(0);
					}

					Radio83200.this.setTimeText("0:00");
					Radio83200.this.updatePlayPauseButtons(false);
					if (Radio83200.this.blinker != null
							&& Radio83200.this.timeCurrentView != null) {
						Radio83200.this.blinker.stop();
						Radio83200.this.timeCurrentView.setVisibility(View.VISIBLE);
					}

					// The title is cleared on stop, unless it already shows the no_track text.
					if (Radio83200.this.statusText != null
							&& !Radio83200.this.statusText.equals(Radio83200.this
							.getString(R.string.no_track))) {
						Radio83200.this.setTrackTitle("");
					}
					break;
				// The pause button appears as soon as preparation starts, and the time is reset to
				// "0:00".
				case Preparing:
					if (Radio83200.this.audioService != null) {
						Radio83200.this
								.setTrackTitle(Radio83200.this.audioService.getNowPlayingText());
					}

					Radio83200.this.updatePlayPauseButtons(true);
					if (Radio83200.this.blinker != null
							&& Radio83200.this.timeCurrentView != null) {
						Radio83200.this.blinker.stop();
						Radio83200.this.timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (Radio83200.this.seekBar != null) {
						Radio83200.this.seekBar.setProgress(0);
					}

					Radio83200.this.setTimeText("0:00");
					break;
				case Playing:
					Radio83200.this.syncPlaybackUi();
					Radio83200.this.updatePlayPauseButtons(true);
					if (Radio83200.this.blinker != null
							&& Radio83200.this.timeCurrentView != null) {
						Radio83200.this.blinker.stop();
						Radio83200.this.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused starts the blinking elapsed time, and the other states stop it and make
				// the time visible again.
				case Paused:
					Radio83200.this.updatePlayPauseButtons(false);
					if (Radio83200.this.blinker != null) {
						Radio83200.this.blinker.start();
					}
				}

				// The rows are redrawn after every state change, so that each row's state marker
				// is updated.
				RecyclerView.Adapter adapter = Radio83200.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (Radio83200.this.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					Radio83200.this.seekBar.setProgress(seekPosition);
					Radio83200.this.setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					Radio83200.this.setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String stringExtra = intent
						.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// the service is stopped blanks the title instead, unless the title already shows
				// no_track.
				if (stringExtra == null || stringExtra.length() == 0) {
					stringExtra = Radio83200.this.getString(R.string.no_track);
				} else if (Radio83200.this.audioService != null
						&& Radio83200.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio83200.this.statusText != null
						&& !Radio83200.this.statusText.equals(Radio83200.this
						.getString(R.string.no_track))) {
					stringExtra = "";
				}

				Radio83200.this.setTrackTitle(stringExtra);
			} else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				String stringExtra = intent
						.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (stringExtra != null) {
					Radio83200.this.setTrackTitle(stringExtra);
				}
			}

		}
	}

	// Brings the cache state of every track in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's fields from a
		 * background thread.
		 */
		Radio83200 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				// Read once per run; it decides whether QUEUED entries are started.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				int count;
				AudioItem item;
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service holds another list, an empty item is used for the
					// comparison in place of a current item.
					AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					count = this.activity.playlist.size();

					for (int index = 0; index < count && !this.isCancelled(); ++index) {
						item = this.activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								// Complete entries are demoted when the file is gone. DOWNLOADED entries become complete when the file
								// exists, and otherwise go back to NONE.
								if (cacheItem.complete) {
									if (!this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setComplete(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are started only when downloading is allowed and
								// the item is a downloadable non-stream. PLAYING or STREAMING
								// entries that are not the current track of this list are set to
								// STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the player: STREAMING or PLAYING
							// while it is playing, and PAUSED while it is paused. A stopped player
							// leaves the entry unchanged.
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService cacheService;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										cacheService = this.activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = this.activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}

									cacheService.setStatus(uri, newState);
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the file checks run, and the play states are
					// left as they are.
					count = this.activity.playlist.size();

					for (int index = 0; index < count && !this.isCancelled(); ++index) {
						item = this.activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									if (!this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setComplete(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			// Reports whether any entry changed, so that onPostExecute knows whether to redraw.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changedResult = (Boolean) o;
			// Rows are redrawn only for a run that was not cancelled and changed something.
			if (!this.isCancelled() && changedResult) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		}
	}

	/**
	 * Applies results from the playlist manager service. LOADED and EXPANDED replace this
	 * activity's list with the manager's current list, reset repeat to OFF, take the stored
	 * shuffle mode, pass the list to the service and redraw. NOT_LOADED starts an expansion, and
	 * an ERROR with status ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean startPlayback;
			Playlist playlist2;
			if ("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// startPlayback is true when the service exists and either has no list or holds
				// one matching the old list. For example, a null service gives false, an empty
				// service gives true, and a service on another list gives false.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					startPlayback = false;
				} else {
					startPlayback = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				playlist2 = Radio83200_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistOnService(playlist);
					refreshList();
					// A loaded list is saved again right away. The expanded branch skips this,
					// because the expansion itself was asked to save.
					savePlaylist();
					if (startPlayback) {
						// When the service was free or on this list, the list is handed to it
						// directly, after setPlaylistOnService has already done its
						// index-preserving handover.
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}

					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

				return;
			}

			if ("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				reloadPlaylist();
				return;
			}

			if ("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					startPlayback = false;
				} else {
					startPlayback = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				playlist2 = Radio83200_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistOnService(playlist);
					refreshList();
					if (startPlayback) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}
				}

				// The expansion is finished, so the refresh progress started by reloadPlaylist is
				// hidden.
				hideRefreshButton();
				return;
			}

			if (!"com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				if ("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
					String string = intent.getStringExtra(
							"com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
					if (string != null) {

						switch (PlaylistStatus.valueOf(string)) {
						case ERROR_EXPANDING:
							hideRefreshButton();
						}

					}
				}

			}
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. Neither action leads
	 * to any further work here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {


		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}
}
