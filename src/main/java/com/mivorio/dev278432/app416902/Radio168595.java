/*
 * Drives a radio playlist screen: it builds or loads a playlist through
 * Radio168595_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop, previous
 * and next commands to a bound AudioService by intent. Results come back as local broadcasts:
 * manager broadcasts replace the playlist field, and service broadcasts update the title, time
 * text, seek bar and play/pause buttons. A second binding to AudioCacheService serves the row
 * menu's download, progress and delete actions. Track info and ringtone setting are multi-step
 * flows whose state sits in fields, so it outlives dialogs and permission prompts. onStart binds
 * and registers receivers and onStop undoes both.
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

public class Radio168595 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

	/**
	 * onActivityResult matches this code to resume a ringtone request after the system
	 * write-settings screen closes.
	 */
	private static final int REQUEST_CODE_SETTINGS = 50;

	private static boolean firstLaunch = true;
	/**
	 * Static, so all instances share one checker. isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

	/**
	 * Last vibrant swatch color; onToolbarSwatchReady paints the controls background with it.
	 */
	private int toolbarColor;
	/**
	 * Copy of the title text last set by setTrackTitle. It is saved in the bundle, and the stop
	 * logic compares it with no_track to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Reassigned on every connect and set to null in onDestroy, so after onStop unbinds it still
	 * holds the last service. Every use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until the cache binding connects. Download and delete actions fall back to intents when
	 * it is null, but cancel and progress reset do nothing without it.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog (2). They are filled before showDialog(2), written into
	 * fields by onPrepareDialog, and saved in the bundle so an open dialog shows the same text
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. The context menu sets it before showDialog(3),
	 * onPrepareDialog reads it, and it is cleared when the fetch ends, fails or is cancelled. It
	 * is also saved in the bundle.
	 */
	AudioItem pendingTrack;
	/**
	 * Running fetch. The cancel listener of dialog 3 and onDestroy stop it with cancel(true).
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares a track uri with this value, and a live stream whose uri matches skips
	 * StreamInfoTask. volatile makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe an expandable playlist. It decides whether to load or
	 * expand on restart and whether to save on stop, and it is kept in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification. onServiceConnected or
	 * refreshPlaylistView clears it once it has been acted on, so start-of-list autoplay happens
	 * at most once per launch.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null unless the menu was built with needRefreshAction. showRefreshAction and
	 * hideRefreshAction check it before touching the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed, and onCreateOptionsMenu replays it.
	 * It is saved in the bundle, so a rotation during a refresh keeps the progress.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be visible. onPrepareDialog fills the dialog only when it is set,
	 * and in onCreate it stops the day-old reload.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. Manager broadcasts replace it wholesale, and on connect it may
	 * be swapped for the service's own instance, so references to an earlier instance no longer
	 * follow the list.
	 */
	private Playlist playlist;
	private CacheListener cacheObserver;
	/**
	 * Looked up only by the Stopped broadcast branch and cleared in onStop. Everywhere else a null
	 * value means no seek bar.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the label index has not been resolved yet. onCreate resolves it once.
	 */
	int themeIndex = -1;
	/**
	 * -1 in either field means no ringtone request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyToolbarColor overwrites both colors. The initial value stays only when neither its
	 * argument nor the theme attribute supplies a color.
	 */
	private int themeColor = -536870913;
	private int toolbarTint = -536870913;
	/**
	 * serviceBinding marks a bind request in flight. onStart checks both flags to avoid a second
	 * bind, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Row context-menu switches. An entry is added, and its action runs, only while its flag is
	 * true; ringtone, notification and alarm start off, share starts on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Next visibility the blink timer applies. It flips on each tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so it posts to the thread that built it, the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * -1 means no track was requested by the launch intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService. On connect it aligns the service and the local playlist, then
	 * runs any autoplay the launch asked for.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The result is checked for null before use below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before any playlist handoff, so it reflects whatever the service was already
			// playing.
			updatePlaybackUi();

			// A service that is already paused on this list starts the time text blinking.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			// Skipped when no playlist has been built yet; PlaylistManagerReceiver then does the
			// handoff when the list arrives.
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					// Take over the playlist instance the service is already playing
					if (playlist.isSameAs(current)) {
						// The local field takes the service's instance, so index and state changes
						// made by the service show directly in the list.
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter gets the same instance, so rows and field point at one
						// object.
						PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					// A service with no list, or an empty one, is given this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track index from the launch intent wins over start-of-list autoplay. Both
				// flags are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. The reference stays set after disconnect; only the bound
	 * flag and observer are reset.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The cache service is told its file names as soon as it binds.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio168595_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The observer belongs to the lost connection and is dropped with it.
			cacheObserver = null;
		}
	};

	/**
	 * Each tick flips the time text's visibility. It runs while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// Does nothing until setTimeText has looked up the time view.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so it stops on its own
	 * after pause or stop. A position of -1 means none and shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run()
		{
			// When the service is gone, the chain ends without rescheduling.
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
					return;
				}
				// Without a seek bar the same update goes to the time text alone, and the chain is
				// rescheduled on that view.
				int time = audioService.getPosition();
				if (time != -1) {
					setTimeText(TimeFormatter.format(time));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no
	 * title the uri alone is used. The text is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		// Starts empty, so a null track or one with neither title nor uri formats as an empty
		// argument.
		String text = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				text = title;
				boolean hasArtist = track.artist != null && track.artist.length() > 0;
				boolean hasAlbum = track.album != null && track.album.length() > 0;
				boolean hasYear = track.year != null && track.year.length() > 0;

				// Tags join with ", " in artist, album, year order, and missing ones are skipped.
				// For example, album "B" and year "2001" without an artist give "(B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += track.artist;
						if (hasAlbum) {
							text += ", " + track.album;
						}
						if (hasYear) {
							text += ", " + track.year;
						}
					} else if (hasAlbum) {
						text += track.album;
						if (hasYear) {
							text += ", " + track.year;
						}
					} else if (hasYear) {
						text += track.year;
					}
					text += ")";
				}

				// The uri is appended only for items that report showsUri.
				if (track.isRemote()) {
					if (text.length() > 0) text += " ";
					text += track.uri;
				}
			} else {
				// With no title the tags are ignored and the uri stands alone. A null or empty uri
				// leaves the text empty.
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					text = track.uri;
				}
			}
		}

		// Every branch ends here, so the text is always formatted into listening_to.
		return getString(R.string.listening_to, text);
	}

	/**
	 * type is 1, 2 or 3 for ringtone, notification and alarm. It is also used as the permission
	 * request code, so onRequestPermissionsResult can map the answer back. The index is kept in
	 * fields because the answer arrives later.
	 */
	private void requestRingtonePermission(int type, int index)
	{
		pendingRequestType = type;
		pendingItemIndex = index;

		// Without storage access the method returns after prompting. The answer comes back in
		// onRequestPermissionsResult, which uses the stored index.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a dialog explains first, and only its OK button
			// sends the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Positive asks for storage access, using the stored type as the request
						// code. Any other button clears the pending request.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio168595.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			} else {
				// No rationale is needed, so the request goes out at once with type as its code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}

		// Permission has already been granted
		switch (type) {
		// A type outside 1 to 3 matches no case, so nothing is set, but the pending fields are
		// still cleared.
		case 1:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * maxAge is in milliseconds. The filename must match the ones used by save, expand and the
	 * download-then-play load intent.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent songIntent = new Intent("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.action.LOAD", null,
				this, Radio168595_PlaylistManager.class);
		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio168595_playlist.json");
		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// The manager runs as a service. Its answer arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
		startService(songIntent);
	}

	// The track-info steps the Radio168595TrackInfoListener and
	// Radio168595ShowInfoRunnable helpers call by name.
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	void refreshTrackInfoViews() {
		// Resets the saved scroll offset, so the next info dialog opens at the top.
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		// The station's own track-info code has no step here.
	}

	/**
	 * Task callbacks may not run on the main thread, so the dialog work is posted to the handler.
	 * Task and pending track are cleared first so a later save does not restart the fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog (3) is removed before the info dialog (2) is shown.
					removeDialog(3);

					String details;
					// Metadata is compared by identity with StreamMetadata.empty(), which marks
					// "no stream data".
					if (info != null && info != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty song title goes below the item title after a blank line. For
						// example, "Station" and "Song" give "Station", an empty line, then
						// "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status 0 picks the offline string and any other value picks online. The
						// listener counts and bitrate then fill one line each.
						details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						details = "";
					}

					// The stream details are stored in the shoutcast field. Artist, album and year
					// are blanked, so values from an earlier item do not show.
					trackInfoShoutcast = details;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both the local list and the service's list, then stores the enum name under
	 * PLAYLIST_MODE. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// The service's list is changed as well, since it can be a different instance from the
		// local one.
		Playlist current = audioService != null ? audioService.getPlaylist() : null;
		if (current != null) {
			current.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service is updated through its setter and the local list directly. The name is stored
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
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
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Playback only counts when the service is on this playlist. Exactly one of play and pause is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// Buttons are looked up lazily and cached, and a missing view is skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** True if a cached copy of the file at the given path exists. */
	private boolean hasCachedFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * True for a non-null url that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null url counts as new.
	 */
	private boolean isNewBadHtml(final String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the pending type and index, then offers the system write-settings screen. Its only
	 * caller reaches it after canWriteSettings returned false.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRequestType = type;
		pendingItemIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system write-settings screen for this package. The result arrives
					// in onActivityResult under REQUEST_CODE_SETTINGS.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
					startActivityForResult(intent, REQUEST_CODE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/** Brings the shown playlist in line with the one the service holds. */
	private void syncCurrentPlaylistWithService()
	{
		if (audioService != null && playlist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// Two separate tests: equal lists skip the index repair, and lists that are not
				// the same skip everything, including the handoff below.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(playlist)) {
						return;
					}
					// The service's index is trusted only while it still points at the item the
					// service reports as current. Otherwise the item is looked up by equality
					// first, then by uri. If neither matches, the result is -1 and jumpTo is
					// skipped.
					int playlistIndex = current.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSame(current.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem srcItem = audioService.getCurrentItem();
						if (srcItem != null) {
							playlistIndex = playlist.indexOf(srcItem);
							if (playlistIndex == -1) {
								playlistIndex = playlist.indexOfUri(srcItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					if (playlist.isValidIndex(playlistIndex)) {
						playlist.setCurrentIndex(playlistIndex);
					}
				}
				// The playback state is copied whenever the service has a list, even when the
				// index was not repaired.
				playlist.playbackState = audioService.getState();
			}
			// Also runs when the service had no list. From here on the service holds the local
			// instance.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so quick repeats replace the text instead of stacking.
	 */
	private void showToast(String text)
	{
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
	 * -1 means "take the color from the toolbar theme". If that attribute does not resolve,
	 * themeColor keeps its previous value.
	 */
	private void applyToolbarColor(int defaultColor)
	{
		// Example: onCreate passes -1, so the color comes from the toolbar theme.
		// onToolbarSwatchReady passes its light vibrant color, which is used as is unless it is
		// -1.
		if (defaultColor == -1) {
			int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
				themeColor = defaultColor;
			}
		} else {
			themeColor = defaultColor;
		}

		// The tint starts from themeColor and is replaced only when the theme attribute resolves.
		toolbarTint = themeColor;
		int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), themeColor);
		}

		// SRC_IN keeps each icon's shape and replaces only its color with themeColor.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView leftTime = (TextView)findViewById(R.id.time_current);
		if (leftTime != null) {
			leftTime.setTextColor(themeColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, then
	 * phone present or a non-ringtone type. The first failure shows its own toast; if all pass,
	 * SetRingtoneService receives the item, folder and type.
	 */
	private void setRingtone(int position, int type)
	{
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem target = null;
				if (playlist.isValidIndex(position)) {
					target = playlist.getItem(position);
				}
				if (target != null) {
					// Live streams have no fixed file, so they cannot become a sound.
					if (!target.type.isLiveStream()) {
						// A ringtone needs a phone radio. Notification and alarm sounds are
						// allowed either way.
						if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent musicIntent = new Intent(this, SetRingtoneService.class);
							musicIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", target);
							musicIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							musicIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
							startService(musicIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// getRingtoneTypeName throws for unknown types, but both callers pass one
						// of the three RingtoneManager constants.
						String typeName = getRingtoneTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String text = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lookup is lazy and cached in timeCurrentView, which the blink timer and the progress
	 * runnable also use.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The list cursor moves first. Playback only starts if the adapter has an item at that
	 * position and the service is bound.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// recyclerView is assigned in onCreate, before any click or connect can reach this method.
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			// The service gets the local playlist before the play intent, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached view makes updatePlaybackUi re-read the title, because it only
			// sets the title while this field is null.
			trackTitleView = null;

			// serviceBinding is set before binding so onStart does not bind a second time. The UI
			// update then happens in onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				// Bind in case service is not running and not started from here
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the copy saved in the bundle stays
	 * current.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The stored preference wins, then the playlist's mode, then OFF. valueOf throws if the stored
	 * name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getStoredRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		if (stored != null) {
			return Playlist.RepeatMode.valueOf(stored);
		}
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getDefaultRepeatMode();
	}

	private String getRingtoneTypeName(int type)
	{
		int textId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			textId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			textId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			textId = R.string.alarm_sound;
			break;
		// Only the three RingtoneManager types used above are accepted.
		default:
			throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(type));
		}
		return getString(textId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The manager picks up the new playlist from the static setCurrentPlaylist, so it is set
	 * before the service starts.
	 */
	private void expandPlaylist()
	{
		Intent songIntent = new Intent("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio168595_PlaylistManager.class);

		// Only the playlist's name and modes are set here. The tracks come from the resource array
		// ids added as extras below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio168595/radio_playlist_53";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio168595_PlaylistManager.setCurrentPlaylist(expander.build());

		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168595_track_files);
		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168595_track_titles);
		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168595_track_descriptions);
		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168595_track_types);
		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio168595_playlist.json");
		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(songIntent);

		// Progress stays on the refresh item until hideRefreshAction runs, on PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING status.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and reuses it after that. It then restores the scroll
	 * position and uses up any pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return ;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
					R.layout.audio_list_row_radio168595));
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Autoplay needs a connected service. If none is bound yet, the flags stay set for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isActive() || (isPaused() &&
				// !isSamePlaylist). A service paused on this same list is left alone.
				if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The requested track is used up even when the condition skipped playback, so it
				// never fires later.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE. It is a different file from getPreferences, which the
	 * list position code uses.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order: stored preference, then the local playlist, then the service, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getDefaultPlaybackMode()
	{
		SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads the activity-private preferences, not the getPrefs file. The index defaults to 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Writes the scroll row to the activity's private preferences. restoreListPosition reads back
	 * only listIndex.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null) return;

		// -1 means no row is fully visible, and that is stored as 0.
		int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItem == -1) firstItem = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstItem);
				if (playlist != null) {
					// name() is called on playbackState, so it must be non-null whenever a
					// playlist exists.
					editor.putString("playerState", playlist.playbackState.name());
					// The current index may be -1 when nothing is selected.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Lists are compared with isSameAs, not by reference. This check gates service broadcasts,
	 * prev and next, and the play/pause state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 the write-settings permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being present.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
	 */
	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then a flag records that
	 * progress should start, and the menu code acts on it.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// Start the progress once the menu item exists
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu built later does not start progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service is on this playlist. It pushes title, time and buttons once,
	 * and while playing it starts the progress chain.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is only pushed when the view is not cached yet. playTrack and onStop
				// clear the cache to force a refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistToFile()
	{
		Intent songIntent = new Intent("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.action.SAVE", null,
				this, Radio168595_PlaylistManager.class);
		songIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio168595_playlist.json");

		// Published statically first, because the save request carries only the filename.
		Radio168595_PlaylistManager.setCurrentPlaylist(playlist);

		startService(songIntent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) return ;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		// Each play from a row logs the same Play event with a fixed category and label.
		Analytics.logEvent("Radio", "Play", "Radio168595");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added for a missing playlist or an out-of-range index.
		if (playlist == null || ! playlist.isValidIndex(index)) return ;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group ids: 6 is track info, 1 to 3 match the ringtone types used in
			// requestRingtonePermission, and 4 is share.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, matching the check in setRingtone.
		if (ringtoneMenuEnabled && isPhoneAvailable()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio168595_activity_title);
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
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_SETTINGS) {
			if (canWriteSettings()) {
				// On return from the system write-settings screen, the saved type and index go
				// back through the storage-permission step before the sound is set.
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				// Write access is still missing, so the pending request is dropped.
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return ;

		switch (view.getId()) {
		// Play hands the list to the service, then resumes at the local current index.
		case R.id.play:
			if (audioService != null) {
				// Because the list is handed over first, the index in the intent points into it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the local current index, or 0 without a playlist.
				playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio168595");
			}
			break;
		// Pause and stop carry no index and go to the service whether or not it is on this list.
		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			// When the service is on this list, the service moves. Otherwise only the local cursor
			// moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					// Only the local cursor moves and the rows redraw; playback does not start.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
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
			break;
		case R.id.indicator_shuffle: {
			// Toggles between sequential and shuffle based on getDefaultPlaybackMode.
			Playlist.ShuffleMode shuffleMode = getDefaultPlaybackMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} break; }
		case R.id.indicator_repeat: {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Unlike shuffle, the
			// current mode comes from the playlist, not from the stored preference.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : getDefaultRepeatMode();

			switch (repeatMode) {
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
			} } break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Context menu items carry the playlist index as the item id and the action as the group
		// id. -1 means no index, and that goes to the superclass.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent broadcastIntent = null;
		switch (menuItem.getGroupId()) {
		// Group 6 opens the progress dialog, and onPrepareDialog(3) then starts the fetch for
		// pendingTrack.
		case 6:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					pendingTrack = item;
					showDialog(3);
				}
			}
			break;
		// Groups 1 to 3 go through write-settings access first, then storage access, then the
		// sound is set.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						String nowPlaying = buildNowPlayingText(item);
						// If the text is empty, the app label is shared instead.
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
						}
						broadcastIntent = new Intent(android.content.Intent.ACTION_SEND);
						broadcastIntent.setType("text/plain");
						broadcastIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (broadcastIntent != null) {
					startActivity(broadcastIntent);
				}
			}
			break;
		case 11: {
			// Download the track and play it once it is cached
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				// Only remote, non-live tracks are downloaded; other rows do nothing.
				if (track != null && track.isRemote() && !track.type.isLiveStream()) {
					// The play and load PendingIntents get separate request codes from RequestCodes
					// so one does not match or replace the other.
					int requestCode = RequestCodes.next();
					Playlist current = playlist;
					String title = track.title;
					Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					if (current != null) {
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", current.id);
					}
					playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
							Radio168595_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
					}
					Intent loadIntent = Radio168595_PlaylistManager.createLoadIntent(this,
							"Radio168595_playlist.json");
					playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					// With flags 0, a PendingIntent that matches an existing one is returned
					// unchanged, so the fresh request code keeps this one separate.
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// Without a bound cache service, the download is requested by intent and
						// carries the same autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, pendingPlay);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio168595");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break; }
		// Group 12 downloads without autoplay, through the bound service when present and by a
		// DOWNLOAD intent otherwise.
		case 12: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isRemote() && !track.type.isLiveStream()) {
					if (audioCacheService == null) {
						broadcastIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
						broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
						startService(broadcastIntent);
					} else {
						audioCacheService.requestDownload(track.uri);
					}
				}
			}
			break; }
		case 13: {
			// Cancelling needs the bound cache service. There is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break; }
		// Groups 14 and 15 both just play the row.
		case 14:
		case 15: {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio168595");
			break; }
		case 16:
			// Pause and stop from a row only act when that row is the service's current track on
			// this playlist.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18: {
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track, playback is reset and its saved progress is zeroed. For
				// other tracks only the progress is zeroed, which needs a bound cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break; }
		// Group 19 deletes the cached copy, by a DELETE intent when the cache service is not
		// bound.
		case 19: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					if (audioCacheService == null) {
						broadcastIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
						startService(broadcastIntent);
					} else {
						audioCacheService.deleteDownload(track.uri);
					}
				}
			}
			break; }
		// Unknown groups go to the superclass. Every handled group returns true, even when its
		// checks skipped the action.
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio168595_activity_title);

		// The radio controls are inflated into the stub. If inflation yields nothing, the stub is
		// hidden.
		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.radio_controls);
			playerControls.setInflatedId(View.NO_ID);
			if (playerControls.inflate() == null) {
				playerControls.setVisibility(View.GONE);
			}
		}

		// Each button gets this activity as its click listener, and onClick dispatches by view id.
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

		// setHasFixedSize tells RecyclerView that content changes do not change its own size, so
		// it can skip some layout passes.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppLabels.getLabelId(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// gettingTrackInfo becomes true when the dialog was showing or a fetch was pending at
			// save time.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// Every key read here must match the one written in onSaveInstanceState, including
			// "LastBad7Html" as spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) gettingTrackInfo = true;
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
		} else {
			gettingTrackInfo = false;
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// A recreated activity never reads AutoPlayTrack again, so a rotation does not restart
			// the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Start-of-list autoplay only happens on a fresh launch that did not come from the
		// notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is loading or expanding, the playlist arrives later through
		// PlaylistManagerReceiver.
		if (!Radio168595_PlaylistManager.isLoading(this)) {
			// Expandable lists come from the manager's file. The load runs asynchronously, and the
			// list appears on PLAYLIST_LOADED.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio168595_track_types, R.array.Radio168595_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload a day-old playlist unless track info is being shown
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built directly from the resource arrays. The name must
				// match the one in expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio168595/radio_playlist_53";
				expander = expander.addTracks(this, R.array.Radio168595_track_files,
						R.array.Radio168595_track_titles, R.array.Radio168595_track_descriptions,
						R.array.Radio168595_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getDefaultPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				// The list is built in place, so it shows at once. Autoplay waits for
				// onServiceConnected if the service is not bound yet.
				refreshPlaylistView();
			}
		} else {
			// After recreation these flags come from the bundle. They are only recomputed on a
			// fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio168595_track_types, R.array.Radio168595_track_files);
			}
			if (Radio168595_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Starts from the theme color; onToolbarSwatchReady may recolor later.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id) {
		// onPrepareDialog runs on every showDialog, so the fields are filled there rather than
		// here.
		case 2:
			// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields and
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Closing the dialog by button or by cancel clears the flag, so it is
							// not restored later.
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}})
					.create();
			break;
		// Dialog 3 is a spinner only. The fetch itself starts in onPrepareDialog.
		case 3: {
			final ProgressDialog dialog = new ProgressDialog(this);
			result = dialog;
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface somedialog) {
					// Cancel only tears down when a fetch is running. The task is interrupted
					// through cancel(true).
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			} break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With shareAsAction the share item is pinned to the toolbar with an icon; otherwise it is
		// removed.
		if (shareAsAction) {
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

		// The refresh action appears only for expandable playlists. Otherwise refreshMenuItem
		// stays null and the progress calls do nothing.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The fetch is interrupted and dropped, and the service reference is released.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId()) {
		// This item only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistView restores it
			// when the new list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio168595");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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
		case R.id.share: {
			String nowPlaying = "";
			// Share text prefers the service's now-playing text, then the local current item, then
			// the app label.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isRemote()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
			}
			Intent broadcastIntent = new Intent(android.content.Intent.ACTION_SEND);
			broadcastIntent.setType("text/plain");
			broadcastIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(broadcastIntent);
			handled = true;
			break; }
		// Shuffle items leave handled false, so the superclass also sees them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			break;
		}

		// Unhandled items fall through to the superclass.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll row and current track are stored each time the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title falls back to track_has_no_title.
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each field hides its heading and line together with its text when empty, so only
				// known tags show.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistBar = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistBar != null) artistBar.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistBar != null) artistBar.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumBar = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumBar != null) albumBar.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumBar != null) albumBar.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearBar = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearBar != null) yearBar.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearBar != null) yearBar.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastBar != null) shoutcastBar.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastBar != null) shoutcastBar.setVisibility(View.GONE);
					if (shoutcast != null) shoutcast.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionBar = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionBar != null) descriptionBar.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so scrolling happens after the description text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionBar != null) descriptionBar.setVisibility(View.GONE);
					if (description != null) description.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Preparing dialog 3 starts the fetch each time. Live streams whose uri differs from
			// lastBadHtml use StreamInfoTask. Otherwise empty metadata is shown at once.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio168595MetadataListener(this, track));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, StreamMetadata.empty());
					}
					break;
				}

				pendingTrack = track;
				TrackInfoListener callback = new Radio168595TrackInfoListener(this, track);

				// Assets are read through an AssetFileDescriptor. Other non-live items go to
				// RemoteInfoTask by uri.
				if (track.isAsset()) {
					AssetInfoTask cacheTask = new AssetInfoTask(callback);
					trackInfoTask = cacheTask;
					try {
						String assetFilePath = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets resolve relative to the playlist folder. For example, folder
						// "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder uses
						// the uri as is.
						String trackFilename = folder != null && !"".equals(folder) ?
								folder + "/" + assetFilePath : assetFilePath;
						cacheTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch state is cleared and a
						// show-info runnable is posted in its place.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Radio168595ShowInfoRunnable(this, track));
						}
					}
				} else {
					RemoteInfoTask cacheTask = new RemoteInfoTask(callback);
					trackInfoTask = cacheTask;
					cacheTask.execute(new String[]{track.uri});
				}
			} else {
				// With no pending track, dialog 3 is removed, with a toast, on a later pass of the
				// handler, not inside its own preparation.
				if (handler != null) {
					handler.post(new Radio168595ErrorRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the type from requestRingtonePermission. A denied or empty result
		// only clears the pending state.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// pendingItemIndex is still set here, since clearing happens after the switch.
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending type and index are cleared after every permission result, granted or not.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Status EXPANDED means expanded but not saved yet, so it is expanded again. SAVED reloads
		// with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio168595_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress. onPause resets it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending track is saved so onCreate can restore gettingTrackInfo, which also stops the
		// day-old playlist reload.
		if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset can only be read from the live dialog. onPrepareDialog applies it
		// again after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Written even when no dialog is showing, because onCreate reads them back
		// unconditionally.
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
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start. onStop unbinds and clears both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver registers only while its field is null. onStop unregisters and nulls it,
		// so there is one registration per start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// On a fresh activity audioService is still null, so the real update waits for
		// onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable &&
				!Radio168595_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		// A running sync is cancelled on stop.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Progress is collapsed on stop. onRestart expands again when the status shows an unsaved
		// expansion.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor)
	{
		// -1 means the swatch had no vibrant color, and the controls background is left alone.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(lightVibrantColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies manager results: a loaded or expanded list replaces the playlist with the stored
	 * repeat and shuffle modes, a failed load starts an expansion, and an ERROR_EXPANDING status
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean replace;
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the field is reassigned, so it compares the service's
				// list with the old playlist. It is true when the service has no list or already
				// holds this one.
				replace = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));
				// Modes from preferences override whatever the file held.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlaybackMode();
				Playlist currentPlaylist = Radio168595_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before the adapter update, so the list shows the service's
					// current index.
					syncCurrentPlaylistWithService();

					refreshPlaylistView();

					// The freshly loaded list is written back through the manager.
					savePlaylistToFile();

					// replace is true only when a service exists, so audioService is non-null
					// here.
					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If nothing could be loaded, the list is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that nothing is saved back and no UI or
				// blink update follows.
				replace = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlaybackMode();
				Playlist currentPlaylist = Radio168595_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncCurrentPlaylistWithService();

					refreshPlaylistView();

					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress stops whether or not a playlist came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.Radio168595.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws
					// IllegalArgumentException.
					PlaylistStatus e = PlaylistStatus.valueOf(statusName);
					switch (e) {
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
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns service broadcasts into control updates. Each state case stops or starts the blink
	 * timer, and every state change redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every service broadcast is dropped unless the service is playing this activity's
			// playlist, so another list's state never touches these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState name. A null extra makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				switch (state) {
				// Preparing shows the pause button and resets the time to 0:00 before sound
				// starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped is the only branch that looks up the seek bar.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// After a stop the title is blanked, unless it already shows the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes everything through updatePlaybackUi, which also starts the
				// progress chain.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused keeps the last time text and lets it blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so they can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar only the time text moves. A missing position extra reads as
				// 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, the title is blanked
				// instead of showing stale text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Example: state Stopped, statusText "" from the Stopped branch and new text
					// "Song" give "" again, so the title stays blank.
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it as it is.
				String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/** Brings the cache states of the playlist's tracks up to date. */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Must be set before execute, because doInBackground reads it without a null check.
		 */
		Radio168595 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean modified = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both network flags are read once per run, so a change during the loop is only
				// seen on the next run.
				boolean wifi = NetworkState.isAvailable();
				boolean unmetered = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean serviceHasCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = serviceHasCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();

					// The loop checks isCancelled on each step, so the cancel(true) from onStop
					// ends it early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem old = activity.audioCacheService.getCacheItem(uri);
								// A complete entry stays complete only on Wi-Fi with its file
								// present. Otherwise it is marked incomplete.
								if (old.complete) {
									if (!(wifi && activity.hasCachedFile(old.fileName))) {
										activity.audioCacheService.setComplete(uri, false);
										modified = true;
									}
								} else if (old.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.hasCachedFile(old.fileName)) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// state comes from the snapshot taken before the updates above. A
								// DOWNLOADED entry that was just reset to NONE is still treated as
								// DOWNLOADED below.
								CacheItem.CacheState state = old.state;
								// Queued remote, non-live tracks are only downloaded on an
								// unmetered network.
								if (unmetered && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!serviceHasCurrentPlaylist || !isCurrentTrack)) {
									// Example: a row marked PLAYING that is not the service's
									// current track on this list becomes STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current track is marked as streaming, playing or
							// paused to match the service.
							if (serviceHasCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state;
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
									activity.audioCacheService.setStatus(uri, state);
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only completion states are reconciled.
					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem old = activity.audioCacheService.getCacheItem(uri);
								if (old.complete) {
									if (wifi && activity.hasCachedFile(old.fileName)) {
										continue;
									}
									activity.audioCacheService.setComplete(uri, false);
								} else {
									// Entries that are neither complete nor DOWNLOADED are left as
									// they are.
									if (old.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.hasCachedFile(old.fileName)) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return modified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
