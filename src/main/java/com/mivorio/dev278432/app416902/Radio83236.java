/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads. The playlist is built from resource
 * arrays or obtained from Radio83236_PlaylistManager, which takes LOAD, EXPAND and SAVE intents
 * and answers with local broadcasts that PlaylistManagerReceiver turns into a playlist for the
 * adapter and the service. AudioServiceReceiver mirrors playback state into the buttons, title and
 * time text, but only while the service holds this playlist. onStart binds both services and
 * registers three receivers, and onStop undoes each. Track info flows through progress dialog 3,
 * then a background task, then dialog 2.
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

public class Radio83236 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener,
		PlaylistAdapter2.ContextMenuListener {
	/**
	 * Shared helper that isParentReachable asks, using the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private static boolean defaultEnabled = true;
	/**
	 * -1 until onCreate fills it from AppLabels.getLabelId. The share paths pass it to
	 * AppLabels.getLabel for their fallback text.
	 */
	int appLabelIndex = -1;
	/**
	 * Sound request waiting on a permission step, or -1 for none. pendingSoundType is also the
	 * request code for the storage permission, so onRequestPermissionsResult gets 1, 2 or 3 back
	 * and maps it to a ringtone type.
	 */
	private int pendingSoundType = -1;
	/**
	 * Track index for pendingSoundType. Both are reset to -1 together on every cancel, deny or
	 * finish path.
	 */
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Null until serviceConnection connects, and null again after onDestroy. Callers therefore
	 * null-check it or go through isPlayingPlaylist, which returns false while it is null.
	 */
	private AudioService audioService;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the last one.
	 */
	private Toast toast = null;
	private int toolbarColor;
	private int iconColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. bindPending stops
	 * onStart from binding a second time while a bind is still outstanding. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Each flag gates both the entry in onCreateItemContextMenu and the matching branch in
	 * onContextItemSelected. An action is therefore offered and acted on only while its flag is
	 * true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item as an action. Otherwise it removes the
	 * item.
	 */
	private boolean shareMenuEnabled = true;
	private CacheListener cacheListener;
	private Radio83236.PlaylistCacheTask cacheSyncTask;
	/**
	 * The blinker's runnable flips this on each tick, so the time text flashes while paused. The
	 * Preparing, Playing and Stopped handlers stop the blinker and set the text visible again, so
	 * it is not left hidden.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Content view of dialog 2. It is kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. onSaveInstanceState writes these fields to the bundle and
	 * onCreate reads them back, so the dialog's text survives recreation. showingTrackInfo is
	 * cleared when the dialog is closed with OK or cancelled.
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
	 * Item whose info is being fetched for dialog 3. It is saved under GettingTrackInfo while
	 * non-null, and onCreate treats a restored value as a fetch that was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * URI compared by isNewHtml. A live stream whose URI equals it skips the fetch and shows empty
	 * metadata. The value is kept across recreation under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Running info task. The progress dialog's cancel listener and onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh starts before refreshItem exists. onCreateOptionsMenu sees the flag and
	 * starts the animation once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist. When it is false, onCreateOptionsMenu removes the
	 * refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle, recorded even when the view is absent. It is saved under
	 * StatusText, and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	private final Handler handler = new Handler();
	private boolean playlistExpandable;
	/**
	 * autoPlay starts track 0, and autoPlayTrack (from the AutoPlayTrack extra, -1 for none)
	 * starts a given track. Either runs once, when both the service and the playlist are ready;
	 * see updateList and onServiceConnected.
	 */
	private boolean autoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Display rotation read in onCreate, and -1 until then.
	 */
	private int rotation = -1;
	private int autoPlayTrack = -1;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Runs when the audio service connects. It adopts or hands over the playlist, refreshes the
	 * controls and performs any one-time autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, and the checks below allow for a null
			// result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A rebind while this playlist is paused restarts the blinking time text, as a Paused
			// broadcast would.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of the same playlist, the activity
				// switches to the service's instance and points the adapter at it. Both then share
				// one current index and one state. A different non-empty playlist in the service
				// is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so this activity's playlist
					// becomes the service's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack from the launch intent wins over plain autoPlay. As in
				// refreshPlaylist, playback starts only when the service is stopped, or paused on
				// another playlist. Both are cleared after one use, so a later rebind does not
				// restart playback.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && not the same
				// playlist). Example: a service paused on this same playlist gives false, so the
				// paused track is not restarted from the start.
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect it first selects audio_cache.dat, then passes
	 * the activity's own Radio83236_cache.dat to mergeAndDelete.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio83236_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};
	/**
	 * Updates the seek bar and time text from the service position. It reposts itself every 1000
	 * ms while the service is playing, and once playback stops the chain ends with the last
	 * position shown. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// When the seek bar exists, it also carries the next tick. Without it, the time
				// view posts the repost instead.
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
						seekBar.postDelayed(Radio83236.this.progressRunnable, 1000L);
					}
					return;
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio83236.this.progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share line for an item. With a title, the artist, album and year go in brackets,
	 * comma-separated, and empty ones are skipped: title Song, artist A, empty album, year 1999
	 * gives Song (A, 1999). Without a title the URI alone is used, and with neither the text is
	 * empty. The result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String text = "";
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
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// Remote items also get their URI appended after one space.
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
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
	 * Entry point for ringtone (1), notification (2) and alarm (3) requests once write-settings
	 * access is present. It stores the request, then asks for storage permission if that is not
	 * granted, either directly or after a rationale dialog. With permission already granted it
	 * maps the type and calls setSystemSound, then clears the pending values.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex) {
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = trackIndex;
		// A result other than PERMISSION_GRANTED means storage access has not been granted.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The rationale dialog leads to the same permission request as the direct path
				// below. Cancel, dismissal or any other button drops the pending request.
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// which is DialogInterface.BUTTON_POSITIVE (-1) for OK and
								// BUTTON_NEGATIVE (-2) for Cancel.
								switch (which) {
									case -2:
										Radio83236.this.pendingSoundType = -1;
										Radio83236.this.pendingTrackIndex = -1;
										break;
									case -1:
										// The request code is the sound type, which
										// onRequestPermissionsResult maps back to a ringtone type.
										ActivityCompat.requestPermissions(
												Radio83236.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio83236.this.pendingSoundType);
										break;
									default:
										Radio83236.this.pendingSoundType = -1;
										Radio83236.this.pendingTrackIndex = -1;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio83236.this.pendingSoundType = -1;
								Radio83236.this.pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
		} else {
			int ringtoneType;
			// Sound type to ringtone type: 1 stays 1, 2 stays 2, and 3 becomes 4, the value
			// getSoundTypeName names alarm sound. Any other value sets nothing, but the pending
			// request is still cleared.
			switch (soundType) {
				case 1:
					ringtoneType = 1;
					this.setSystemSound(trackIndex, ringtoneType);
					break;
				case 2:
					ringtoneType = 2;
					this.setSystemSound(trackIndex, ringtoneType);
					break;
				case 3:
					ringtoneType = 4;
					this.setSystemSound(trackIndex, ringtoneType);
			}

			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved Radio83236_playlist.json and passes the
	 * age limit through. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which makes PlaylistManagerReceiver fall back to refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.LOAD",
				null, this, Radio83236_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83236_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	// The track-info steps TrackInfoResultHandler and ApplyTrackInfoRunnable call by name.
	void clearPendingState() {
		this.trackInfoTask = null;
		this.pendingItem = null;
	}

	void refreshTrackInfo() {
		this.trackInfoScrollY = 0;
	}

	void resetTrackView() {
		// The station's own track-info code has no step here.
	}

	/**
	 * Final step of the track-info flow. Task state is cleared at once, but the dialog work is
	 * posted to the handler, created with the activity, so it runs on that thread. The posted code
	 * drops progress dialog 3, fills the info fields and shows dialog 2, whose onPrepareDialog
	 * reads those fields.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio83236.this.removeDialog(3);
					String shoutcastText;
					// Null metadata and the shared empty instance are treated alike: only the
					// title is set, with no listener section. With metadata, a non-empty song
					// title goes under the item title after a blank line, for example Station, an
					// empty line, then Song.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							Radio83236.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							Radio83236.this.trackInfoTitle = item.title;
						}

						// Status 0 reads as offline and any other value as online. The remaining
						// lines show listener counts and bitrate, one per line.
						shoutcastText = Radio83236.this.getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ Radio83236.this.getString(R.string.metadata_current_listeners,
								Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
								+ lineSeparator
								+ Radio83236.this.getString(R.string.metadata_peak_listeners,
								Integer.valueOf(metadata.peakListeners))
								+ lineSeparator
								+ Radio83236.this.getString(R.string.metadata_max_listeners,
								Integer.valueOf(metadata.maxListeners))
								+ lineSeparator
								+ Radio83236.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						Radio83236.this.trackInfoTitle = item.title;
						shoutcastText = "";
					}

					Radio83236.this.trackInfoShoutcast = shoutcastText;
					// Stream info has no artist, album or year, so those fields are emptied and
					// onPrepareDialog hides their sections.
					Radio83236.this.trackInfoArtist = "";
					Radio83236.this.trackInfoAlbum = "";
					Radio83236.this.trackInfoYear = "";
					Radio83236.this.trackInfoDescription = item.description;
					Radio83236.this.trackInfoScrollY = 0;
					Radio83236.this.showingTrackInfo = true;
					Radio83236.this.showDialog(2);
					Radio83236.this.isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, which can be different
	 * objects. It then stores the mode under PLAYLIST_MODE, the key getShuffleMode reads first. A
	 * null or empty message, as the menu paths pass, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Same pattern as setShuffleMode for the repeat mode, stored under REPEAT_MODE. The service
	 * receives it through setRepeatMode rather than through a playlist field.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. Back or
	 * a touch outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Play and pause are mutually exclusive. Pause shows only while this
	 * activity's playlist is the one playing.
	 */
	private void updateControls(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		// The buttons live in the layout inflated from the controls stub, so each is looked up on
		// first use and then cached.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so a
	 * live stream without a URI goes straight to showTrackInfo with empty metadata.
	 */
	private boolean isNewHtml(String url) {
		boolean isNew;
		if (url != null && !url.equals(this.lastBadHtml)) {
			isNew = true;
		} else {
			isNew = false;
		}

		return isNew;
	}

	/**
	 * Shows a confirm dialog before sending the user to the system write-settings screen for this
	 * package. Request code 50 ties the return to onActivityResult, which resumes the stored
	 * request through setSoundWithPermission if access was given. Cancel or dismissal drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2:
								Radio83236.this.pendingSoundType = -1;
								Radio83236.this.pendingTrackIndex = -1;
								break;
							case -1:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
								Radio83236.this.startActivityForResult(intent, 50);
								break;
							default:
								Radio83236.this.pendingSoundType = -1;
								Radio83236.this.pendingTrackIndex = -1;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio83236.this.pendingSoundType = -1;
						Radio83236.this.pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Nothing is shown for a null or empty message.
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
	 * -1 means take the primary color of the toolbar theme; if no theme is found, iconColor keeps
	 * its previous value. secondaryColor is derived from the same theme with iconColor as input,
	 * or equals iconColor when there is no theme. Play, pause, stop, title and time views are then
	 * tinted with iconColor.
	 */
	private void applyIconColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				this.iconColor = color;
			}
		} else {
			this.iconColor = color;
		}

		this.secondaryColor = this.iconColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.iconColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.iconColor);
		}

		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.iconColor);
		}

		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, an item at the
	 * index, not a live stream, and for ringtones (type 1) a voice radio. Each failure shows its
	 * own long toast. On success SetRingtoneService receives the item, folder and type, and
	 * reports through the RINGTONE_SET or ERROR broadcasts registered in onStart.
	 */
	private void setSystemSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The time view is looked up on first use. If there is no view, the text is dropped.
	 */
	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}

	}

	/**
	 * Plays a track by index. It marks the track current, checks that the adapter holds an item
	 * there, hands the playlist to the service and starts the play action. trackTitleView is
	 * cleared so that updatePlaybackUi, which sets the title only when that view is null, reads
	 * the new now-playing text. Nothing happens without an item or a service.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		} else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindPending = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}

	}

	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Names ringtone types 1, 2 and 4 as setSoundWithPermission produces them. 3 or any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case 1:
				name = this.getString(R.string.ringtone);
				break;
			case 2:
				name = this.getString(R.string.notification_sound);
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			case 4:
				name = this.getString(R.string.alarm_sound);
		}

		return name;
	}

	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Starts a full expansion. It stores a descriptor with the path, the stored shuffle mode,
	 * repeat OFF and this class as owner, then sends EXPAND with the four resource arrays and asks
	 * for a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio83236_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83236/radio_playlist_73";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		// The descriptor reaches the manager through its static current-playlist slot, not through
		// the intent, so it is set before the intent is sent.
		Radio83236_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83236_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83236_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83236_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83236_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83236_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Points the list at the current playlist, creating the adapter on the first call, and
	 * restores the saved scroll. Autoplay runs only when both the playlist and the service are
	 * present, so whichever of onServiceConnected and a playlist broadcast comes last performs it.
	 * autoPlayTrack wins over autoPlay, and both are spent after one attempt.
	 */
	private void updateList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter2 newAdapter = new PlaylistAdapter2(this, this, this,
					this.playlist, R.layout.audio_list_row_radio83236);
			this.recyclerView.setAdapter(newAdapter);
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// Plain autoPlay starts track 0 under the same rule: the service is stopped, or
				// paused on another playlist.
				if (!this.autoPlay) {
					return;
				}

				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			this.autoPlay = false;
		}

	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * getPreferences file that saveListPosition uses.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of lookup: the stored PLAYLIST_MODE, then the activity's playlist, then the service,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			String savedMode = preferences.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the index saveListPosition stored, or 0 if none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	/**
	 * Stores the first fully visible row, writing -1 (no row fully visible) as 0. It also stores
	 * the playlist's playback state and current index. Called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = firstVisible;
			if (firstVisible == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True whenever the service holds this same playlist, whatever its playback state. False while
	 * either side is null. AudioServiceReceiver and most UI updates are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing;
		if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
			playing = true;
		} else {
			playing = false;
		}

		return playing;
	}

	/**
	 * Settings.System.canWrite exists from API 23. Earlier versions have no runtime check for
	 * this, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A null TelephonyManager counts as telephony present. PHONE_TYPE_NONE
	 * means the device has no voice radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			mounted = true;
		} else {
			mounted = false;
		}

		return mounted;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * replays it.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		} else {
			pending = true;
		}

		this.startProgressWhenReady = pending;
	}

	/**
	 * Collapsing also clears the remembered request, so a later menu creation will not restart the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The title is set only while trackTitleView
	 * is null, so it is filled once after playTrack or onStop clears the view; later changes
	 * arrive through NOW_PLAYING_TEXT_CHANGED. A playing service starts the one-second progress
	 * chain.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && this.isPlayingPlaylist()) {
			if (this.audioService.isActive()) {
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

			this.updateControls(this.audioService.isPlaying());
		}

	}

	/**
	 * Puts this playlist in the manager's static slot and only then sends SAVE for
	 * Radio83236_playlist.json. The result arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.SAVE",
				null, this, Radio83236_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83236_playlist.json");
		Radio83236_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * False without a bound cache service, or with a null or empty name. Otherwise it checks
	 * whether the file exists at the path the cache returns for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getCachedPath(fileName)).exists();
	}

	// Carries the service's current track position over to a freshly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist equals the activity's current one, the index is left
				// as is. Otherwise the service's playlist must be the same list as the new one, or
				// nothing is handed over.
				if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the item the service
					// plays. Otherwise the new playlist is searched for that item, then for its
					// URI. Example: the service sits at index 4 but the playing item is now at 2
					// in the new list, so the index becomes 2. If nothing is found, it stays -1
					// and the new index is untouched.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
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

				// The new playlist takes the service's playback state. The service then gets the
				// new playlist, even when it held none.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Negative indices are ignored. Otherwise the track plays and a Play event is logged.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		this.playTrack(trackIndex);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83236");
	}

	/**
	 * The group id names the action and the item id carries the track index; onContextItemSelected
	 * reads both back. Track info (group 6) is offered only when the item exists, and the ringtone
	 * entry only on devices with a voice radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio83236_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the write-settings screen started with code 50. If access was granted, a stored
	 * request is resumed; if not, the request is dropped. Every code is still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
					this.setSoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
				}
			} else {
				this.pendingSoundType = -1;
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
	 * Handles the control buttons. Play gives the service this playlist and resumes at its current
	 * index. Prev and next go to the service when it holds this playlist; otherwise they only move
	 * the local current index and redraw the rows. Shuffle toggles between two modes, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					Playlist currentPlaylist = this.playlist;
					// 0 when there is no playlist. Otherwise the playlist's own current index is
					// used.
					int trackIndex = 0;
					if (currentPlaylist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio83236");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingPlaylist()) {
					intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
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
				if (this.isPlayingPlaylist()) {
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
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
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// No playlist or no mode counts as OFF, so the first tap turns on ONE_TRACK.
				Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Dispatches on the group id, with the item id as the track index; an item id of -1 goes
	 * straight to super. Groups 1 to 3 first need write-settings access, then pass through
	 * setSoundWithPermission. Group 6 stores the item and shows dialog 3, whose onPrepareDialog
	 * starts the fetch. Handled groups return true, and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (this.ringtoneEnabled) {
							if (this.canWriteSettings()) {
								this.setSoundWithPermission(1, itemId);
							} else {
								this.requestWriteSettingsPermission(1, itemId);
							}
						}
						break;
					case 2:
						if (this.notificationEnabled) {
							if (this.canWriteSettings()) {
								this.setSoundWithPermission(2, itemId);
							} else {
								this.requestWriteSettingsPermission(2, itemId);
							}
						}
						break;
					case 3:
						if (this.alarmEnabled) {
							if (this.canWriteSettings()) {
								this.setSoundWithPermission(3, itemId);
							} else {
								this.requestWriteSettingsPermission(3, itemId);
							}
						}
						break;
					case 4:
						if (this.shareEnabled) {
							// Shares the item's description, or the app label line when the
							// description is empty. If there is no playlist or no item, a toast is
							// shown instead.
							Intent shareIntent = null;
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									String description = this.describeNowPlaying(audioItem);
									String shareText = description.length() == 0
											? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelIndex))
											: description;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this,
										R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								this.startActivity(shareIntent);
							}
						}
						break;
					// Download then play. It builds a PLAY intent for AudioService with the track,
					// player type, playlist id, manager prefix, title and a pending LOAD intent,
					// then hands the download that PLAY intent as its autoplay intent.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Separate RequestCodes.next() values keep the play and load
								// PendingIntents distinct. Intents that differ only in their
								// extras would otherwise resolve to one PendingIntent.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}

								playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
										Radio83236_PlaylistManager.getNamePrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
								}

								Intent loadIntent = Radio83236_PlaylistManager.createLoadIntent(this,
										"Radio83236_playlist.json");
								playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// With the cache service bound it is called directly.
									// Otherwise a DOWNLOAD intent with AUTOPLAY true carries the
									// same PendingIntent.
									if (this.audioCacheService != null) {
										this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
												playPendingIntent);
										this.startService(downloadIntent);
									}

									getEventName();
									this.getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio83236");
									// The break skips the error toast below, which is reached only
									// when the play PendingIntent is null.
									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
						break;
					// Download only. When the cache service is not bound, the intent sets AUTOPLAY
					// to false.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (this.audioCacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
									this.startService(downloadIntent);
									break;
								}

								this.audioCacheService.requestDownload(audioItem.uri);
							}
						}
						break;
					// Cancelling needs the bound cache service; without it the request is ignored.
					case 13:
						if (this.playlist != null && this.audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
					case 15:
						this.playTrack(itemId);
						getEventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio83236");
						break;
					// Pause (16) and stop (17) act only on the track the service is currently
					// playing from this playlist.
					case 16:
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this,
									this.audioService.getClass()));
						}
						break;
					case 17:
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this,
									this.audioService.getClass()));
						}
						break;
					// Rewind to 0. For the service's current track, both the player position and
					// the cached progress reset. For other tracks only the cached progress resets,
					// which needs the cache service. The rows redraw only when something changed.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							boolean changed = false;
							if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								this.audioService.resetPosition();
								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
								}

								changed = true;
							} else if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
								changed = true;
							}

							if (changed) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached copy, either directly or through a DELETE intent when the
					// cache service is not bound.
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								if (this.audioCacheService == null) {
									Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
											null, this.getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
									this.startService(deleteIntent);
									break;
								}

								this.audioCacheService.deleteDownload(audioItem.uri);
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters here. The controls stub is inflated before play, pause and stop are looked up,
	 * since those buttons live in radio_controls. Saved state is restored next. Then the playlist
	 * is loaded, built or awaited, depending on the manager's state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio83236_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appLabelIndex == -1) {
			this.appLabelIndex = AppLabels.getLabelId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the track-info dialog state. A restored pendingItem marks a fetch that was
			// in progress.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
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

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh launch, never after recreation.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// Plain autoplay also needs a fresh launch that does not come from the notification.
		this.autoPlay = savedInstanceState == null && !fromNotification;
		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// file and a fixed one is built here from the resource arrays. If it is loading, its
		// broadcast will deliver the playlist, and only the refresh state is set up.
		if (!Radio83236_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio83236_track_types, R.array.Radio83236_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMillis;
				// 86400000 ms is 24 hours. While track info is shown or being fetched, 0 is passed
				// instead.
				if (!this.showingTrackInfo && !gettingTrackInfo) {
					maxAgeMillis = 86400000L;
				} else {
					maxAgeMillis = 0L;
				}

				this.loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio83236/radio_playlist_73";
				Playlist.PlaylistExpander playlistExpander = expander.addTracks(this, R.array.Radio83236_track_files,
						R.array.Radio83236_track_titles, R.array.Radio83236_track_descriptions,
						R.array.Radio83236_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = this.getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.updateList();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio83236_track_types, R.array.Radio83236_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Restarts the spinner for an expansion that is already underway.
			if (Radio83236_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// Tints with the toolbar theme color until onToolbarSwatchReady passes a color.
		this.applyIconColor(-1);
	}

	/**
	 * Dialog 2 shows track info, and its view is kept in trackInfoView. Dialog 3 is the
	 * indeterminate progress shown during a fetch. Cancelling dialog 3 cancels the task and
	 * removes the dialog, so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								Radio83236.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio83236.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Radio83236.this.trackInfoTask != null) {
							Radio83236.this.trackInfoTask.cancel(true);
							Radio83236.this.trackInfoTask = null;
							Radio83236.this.pendingItem = null;
							Radio83236.this.removeDialog(3);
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
	 * shareMenuEnabled decides whether share is pinned as an action or removed. refreshItem is
	 * kept only when needRefreshAction is true, and a refresh started before the menu existed
	 * starts its animation now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info task and drops the service reference. Service unbinding happens in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before the list is replaced. Share prefers the service's
	 * now-playing text, skipping the no_track placeholder and appending a remote item's URI.
	 * Without an active service it describes the playlist's current item, and empty text falls
	 * back to the app label line.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.refresh:
				this.saveListPosition();
				this.refreshPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio83236");
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.share:
				String shareText = "";
				if (this.audioService != null && this.audioService.isActive()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeNowPlaying(this.playlist.getCurrentItem());
				}

				String text = shareText.length() == 0
						? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelIndex))
						: shareText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the activity leaves the foreground, and clears retaining.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retaining = false;
	}

	/**
	 * Runs before each showing of a managed dialog. Case 2 fills the info view from the stored
	 * fields. Case 3 starts the fetch for pendingItem, choosing the task by the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section of the info dialog is hidden when its text is null or
				// empty, and shown otherwise.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					// An empty title shows the track_has_no_title text rather than hiding the row.
					TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String string;
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							string = this.trackInfoTitle;
						} else {
							string = this.getString(R.string.track_has_no_title);
						}
						textView.setText(string);
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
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
							// The scroll is posted so it runs after the new text has been laid
							// out, when the saved offset can be reached.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Radio83236.this.trackInfoScrollY);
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
				}
				break;
			case 3:
				final AudioItem item = this.pendingItem;
				if (item != null) {
					// Live streams fetch stream metadata unless the URI matches lastBadHtml. In
					// that case empty metadata is shown straight away.
					if (item.type.isLiveStream()) {
						if (this.isNewHtml(item.uri)) {
							this.pendingItem = item;
							ItemDownloadListener streamCallback = new ItemDownloadListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							this.showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						this.pendingItem = item;
						TrackInfoResultHandler callback = new TrackInfoResultHandler(this, item);
						// Assets open a file descriptor under the playlist's folder. Folder music
						// and URI a.mp3 give music/a.mp3, and an empty or null folder gives a.mp3.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							this.trackInfoTask = assetTask;

							String assetPath;
							try {
								String uri = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								if (folder == null || "".equals(folder)) {
									folder = "";
								}

								if (folder.length() > 0) {
									assetPath = folder + "/" + uri;
								} else {
									assetPath = uri;
								}

								AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
								return;
							} catch (IOException e) {
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new ApplyTrackInfoRunnable(this, item));
								}
							}
						} else {
							// Other items are fetched by URI with RemoteInfoTask.
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							this.trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else if (this.handler != null) {
					// With no item to query, the error runnable is posted instead.
					this.handler.post(new Radio83236TrackInfoErrorRunnable(this));
				}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed by setSoundWithPermission, and 3 maps to ringtone
	 * type 4. Whatever the outcome, the pending request is cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Runs only for expandable playlists. It re-reads the manager's status and expands again if
	 * the status was left EXPANDED, or reloads the saved file with a 24-hour limit if it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio83236_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Marks a retain for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read live from the open dialog. When no dialog is showing, the key is
	 * left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Each start binds the audio service, with the START action and player type 3, and binds the
	 * cache service. It registers the three local receivers, each guarded so a repeat call adds
	 * nothing; onStop undoes all of this. updatePlaybackUi then shows whatever state is already
	 * known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.serviceConnection, 1);
		}

		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
		}

		if (this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless a save is already running.
		if (this.playlistExpandable && !Radio83236_PlaylistManager.isSaving(this)) {
			this.savePlaylistFile();
		}

		// A running cache sync is cancelled. Its loop checks isCancelled between items.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again. A null trackTitleView also lets
		// updatePlaybackUi set the title on the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls' color unchanged. The foreground always goes to
	 * applyIconColor, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyIconColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns manager broadcasts into playlist changes. LOADED and EXPANDED replace the playlist
	 * with the manager's current one, force repeat OFF, apply the stored shuffle mode, sync the
	 * service and refresh the list. LOADED also saves and updates the playback UI, while EXPANDED
	 * stops the refresh animation. NOT_LOADED starts an expansion, and an ERROR with status
	 * ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (loaded) {
				// Decided before the playlist is replaced. The service is updated only when it
				// exists and holds either no playlist or the one being replaced. A null service
				// therefore also keeps the setPlaylist call below from running.
				if (Radio83236.this.audioService == null
						|| Radio83236.this.audioService.getPlaylist() != null
						&& !Radio83236.this.audioService.getPlaylist().isSameAs(Radio83236.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio83236.this.getShuffleMode();
				Playlist loadedPlaylist = Radio83236_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio83236.this.playlist = loadedPlaylist;
					Radio83236.this.playlist.repeatMode = repeatMode;
					Radio83236.this.playlist.shuffleMode = shuffleMode;
					Radio83236.this.syncServicePlaylist(Radio83236.this.playlist);
					Radio83236.this.updateList();
					Radio83236.this.savePlaylistFile();
					if (updateService) {
						Radio83236.this.audioService.setPlaylist(Radio83236.this.playlist);
						Radio83236.this.audioService.playerType = 3;
					}

					Radio83236.this.updatePlaybackUi();
					// As on connect, a paused playlist restarts the blinking time text.
					if (Radio83236.this.audioService != null && Radio83236.this.isPlayingPlaylist()
							&& Radio83236.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio83236.this.blinker != null) {
							Radio83236.this.blinker.start();
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Radio83236.this.refreshPlaylist();
				return;
			}

			if ("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Radio83236.this.audioService == null
						|| Radio83236.this.audioService.getPlaylist() != null
						&& !Radio83236.this.audioService.getPlaylist().isSameAs(Radio83236.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio83236.this.getShuffleMode();
				Playlist expandedPlaylist = Radio83236_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Radio83236.this.playlist = expandedPlaylist;
					Radio83236.this.playlist.repeatMode = repeatMode;
					Radio83236.this.playlist.shuffleMode = shuffleMode;
					Radio83236.this.syncServicePlaylist(Radio83236.this.playlist);
					Radio83236.this.updateList();
					if (updateService) {
						Radio83236.this.audioService.setPlaylist(Radio83236.this.playlist);
						Radio83236.this.audioService.playerType = 3;
					}
				}

				Radio83236.this.stopRefreshAnimation();
				return;
			}

			// PLAYLIST_SAVED needs no action; only ERROR is examined, through its STATUS extra. A
			// STATUS that does not name a PlaylistStatus constant makes valueOf throw.
			if (!"com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							Radio83236.this.stopRefreshAnimation();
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
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls and ignores all of them unless the service
	 * holds this playlist. STATE_CHANGED sets buttons, blinker and time for each state and redraws
	 * the rows. POSITION_CHANGED updates the time and seek bar, NOW_PLAYING_TEXT_CHANGED updates
	 * the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!Radio83236.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. A null extra throws
				// NullPointerException, and an unknown name throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(stringExtra)) {
					case Preparing: {
						if (Radio83236.this.audioService != null) {
							Radio83236.this.setTrackTitle(Radio83236.this.audioService.getNowPlayingText());
						}
						Radio83236.this.updateControls(true);
						if (Radio83236.this.blinker != null && Radio83236.this.timeCurrentView != null) {
							Radio83236.this.blinker.stop();
							Radio83236.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (Radio83236.this.seekBar != null) {
							Radio83236.this.seekBar.setProgress(0);
						}
						Radio83236.this.setTimeText("0:00");
						break;
					}
					case Stopped: {
						// Only the Stopped case looks up the seek bar when it is not cached.
						if (Radio83236.this.seekBar == null) {
							Radio83236.this.seekBar = (SeekBar) Radio83236.this.findViewById(R.id.seekbar);
						}
						if (Radio83236.this.seekBar != null) {
							Radio83236.this.seekBar.setProgress(0);
						}
						Radio83236.this.setTimeText("0:00");
						Radio83236.this.updateControls(false);
						if (Radio83236.this.blinker != null && Radio83236.this.timeCurrentView != null) {
							Radio83236.this.blinker.stop();
							Radio83236.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Clears the title after a stop, unless it already shows the no_track
						// placeholder or was never set.
						if (Radio83236.this.statusText != null && !Radio83236.this.statusText.equals(Radio83236.this.getString(R.string.no_track))) {
							Radio83236.this.setTrackTitle("");
							break;
						}
						break;
					}
					case Playing: {
						Radio83236.this.updatePlaybackUi();
						Radio83236.this.updateControls(true);
						if (Radio83236.this.blinker != null && Radio83236.this.timeCurrentView != null) {
							Radio83236.this.blinker.stop();
							Radio83236.this.timeCurrentView.setVisibility(View.VISIBLE);
							break;
						}
						break;
					}
					case Paused: {
						Radio83236.this.updateControls(false);
						if (Radio83236.this.blinker != null) {
							Radio83236.this.blinker.start();
							break;
						}
						break;
					}
					default:
						break;
				}
				final RecyclerView.Adapter adapter = Radio83236.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio83236.this.seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					Radio83236.this.seekBar.setProgress(position);
					Radio83236.this.setTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					Radio83236.this.setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. While stopped, non-empty text
				// blanks the title instead, unless the title already shows the placeholder,
				// matching the Stopped case above.
				String s = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0) {
					s = Radio83236.this.getString(R.string.no_track);
				}
				else if (Radio83236.this.audioService != null && Radio83236.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio83236.this.statusText != null && !Radio83236.this.statusText.equals(Radio83236.this.getString(R.string.no_track))) {
					s = "";
				}
				Radio83236.this.setTrackTitle(s);
			}
			else if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio83236.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files and with playback. Without a
	 * service it only fixes completion: a complete record whose file is gone becomes incomplete,
	 * and a DOWNLOADED one becomes complete or NONE depending on the file. With a service it also
	 * starts queued downloads when allowed, marks stale PLAYING or STREAMING records STOPPED, and
	 * writes the current item's playing state. It returns whether anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Activity whose fields the task reads directly from the background thread.
		 */
		Radio83236 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() is compared instead of the service's
					// current item.
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;

					// isCancelled is checked before each item, so the cancel in onStop ends the
					// pass early.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									// Example: a complete record whose file was deleted is marked
									// incomplete. A false value from NetworkState.isAvailable()
									// has the same effect.
									if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
										this.activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										this.activity.audioCacheService.setComplete(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// When the service is neither playing nor paused, the current
									// record is left unchanged.
									if (!this.activity.audioService.isPaused()) {
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								this.activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = this.activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}

									this.activity.audioCacheService.setComplete(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										this.activity.audioCacheService.setComplete(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
