/*
 * Drives a radio screen. It shows a playlist in a RecyclerView, sends play, pause, stop, previous
 * and next requests to AudioService as intents, and mirrors the service's state in the control
 * bar. Between onStart and onStop it binds AudioService and AudioCacheService and listens for
 * local broadcasts from the player, from SetRingtoneService and from Radio87570_PlaylistManager;
 * onStop undoes each of these. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by the playlist manager, whose results reach PlaylistManagerReceiver
 * and replace the shared playlist field. Row context menus lead to a track-info lookup (progress
 * dialog 3, then info dialog 2), sharing, cache downloads, and ringtone setting after
 * write-settings and storage permission steps. A launch-time autoplay request is used once, by
 * whichever of the service connection and refreshPlaylistView first sees both a playlist and a
 * bound service.
 */
package com.mivorio.dev278432.app416902;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter2, which is why refreshPlaylistView passes this three
 * times to the adapter constructor.
 */
public class Radio87570 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener
{
	private static boolean sInitialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet chosen; onCreate fills it from AppLabels.getLabelId, and the share paths
	 * pass it to AppLabels.getLabel when no track label can be built.
	 */
	int themeColor = -1;

	private int toolbarColor;

	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill its fields
	 * and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	// track info data
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set while a lookup is pending and cleared when it ends. A non-null value is saved as
	 * "GettingTrackInfo", and onCreate then treats the launch as restoring state.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a stream URI with this value; a live stream whose URI equals it skips the
	 * network lookup and shows empty metadata. It is only read here and carried through the saved
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * Chooses between the two playlist sources: true routes loading, expanding and saving through
	 * Radio87570_PlaylistManager; false builds the playlist directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared once the autoplay
	 * decision is made.
	 */
	private boolean autoPlayPending;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared against the no_track string.
	 */
	String statusText;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshButton call made before the options menu existed; onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the info dialog should be on screen; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and row index of a ringtone request waiting on a
	 * dialog or permission result; -1 in either field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * Created with the activity on the main thread, so lookup callbacks that arrive on other
	 * threads post through it to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast so a new message replaces the text of the previous toast instead of
	 * stacking a second one.
	 */
	private Toast toast = null;

	/**
	 * Starting tints; applyThemeColors overwrites both once it runs from onCreate.
	 */
	private int tintColor = -536870913;
	private int secondaryTintColor = -536870913;

	// cache service
	private CacheListener pendingLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	// player service
	private boolean retainingConfig;
	/**
	 * serviceBound is set by the connection callback; bindPending marks a bind request already
	 * sent, so onStart and playTrack do not bind twice before the callback arrives. onStop resets
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioService audioService;
	/**
	 * With the first three flags false, onCreateItemContextMenu never adds the ringtone,
	 * notification or alarm entries and onContextItemSelected ignores their groups.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	private SetRingtoneReceiver setRingtoneReceiver;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Flipped by the blink runnable each time it runs, so the time label alternates between shown
	 * and hidden.
	 */
	private boolean labelBlinkVisible = false;
	/**
	 * Looked up lazily when the player reports Stopped and cleared in onStop; the progress updater
	 * and position broadcasts write to it only when it is set.
	 */
	private SeekBar seekBar;

	/*
	 * Player connection.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service comes from the binder's serviceRef, and later code checks audioService
			// for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A service already paused on this playlist resumes the blinking time label that the
			// Paused broadcast would normally start.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
				{
					blinkTask.start();
				}
			}

			// Reconciles the two playlists: an empty service playlist gets this one, while a
			// matching one replaces the local object so the activity, the adapter and the service
			// all share a single Playlist instance and the list shows the service's current track.
			if (playlist != null && audioService != null)
			{
				Playlist aPlaylist = audioService.getPlaylist();
				if (aPlaylist == null || aPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(aPlaylist))
				{
					playlist = aPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(aPlaylist);
					}
				}
				// An explicit track index from the launch intent wins over the generic autoplay
				// flag. As in refreshPlaylistView, either plays only when the service is stopped, or
				// paused on another playlist. Both are cleared so that a later reconnection does not
				// restart playback.
				boolean hasNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: a stopped service plays; a service paused on this same playlist does
				// not; one paused on another playlist does.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !hasNewPlaylist);
				if (autoPlayIndex >= 0)
				{
					if (mayAutoPlay)
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
	 * -1 means none.
	 */
	private int autoPlayIndex = -1;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Runs on every connection: the shared cache file is selected first, then the
			// activity's own cache file name is passed to mergeAndDelete.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio87570_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// The loader is dropped together with the connection.
			pendingLoader = null;
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Toggles the time label each tick while paused. Every handler that stops it (Stopped,
	 * Preparing, Playing) also forces the label visible, so it never stays hidden.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(labelBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				labelBlinkVisible = !labelBlinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so the chain ends on its
	 * own after a pause or stop. With a seek bar it posts to the bar, otherwise to the time label.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// Update seekbar if it exists.
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is shown as 0:00 instead of being formatted.
					if (position == -1)
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Update time field.
					int position = audioService.getPosition();
					if (position == -1)
					{
						setTimeText("0:00");
					}
					else
					{
						setTimeText(TimeFormatter.format(position));
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private int displayRotation = -1;

	/**
	 * Builds "Title (artist, album, year)" from whichever parts are non-empty, joined by ", ".
	 * Example: title "Song", empty artist, album "Live", year "1999" gives "Song (Live, 1999)".
	 * Remote items get their URI after a space. With no title the label is the URI alone, or
	 * empty, and the result is always wrapped in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem item)
	{
		String label = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					label = trackTitle + " (";
					if (haveArtist)
					{
						label += artist;
						if (haveAlbum)
						{
							label += ", " + album;
						}
						if (haveYear)
						{
							label += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						label += album;
						if (haveYear)
						{
							label += ", " + year;
						}
					}
					else if (haveYear)
					{
						label += year;
					}
					label += ")";
				}
				else
				{
					label = trackTitle;
				}
				if (item.isRemote())
				{
					if (label.length() > 0)
					{
						label += " ";
					}
					label += item.uri;
				}
			}
			else
			{
				String source = item.uri;
				if (source != null && source.length() > 0)
				{
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * The type doubles as the permission request code, so onRequestPermissionsResult cases 1 to 3
	 * map back to ringtone, notification and alarm. The fields keep type and index while the
	 * request is in flight.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex)
	{
		permissionRequestCode = type;
		permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// After an earlier denial a rationale dialog comes first: OK sends the system
				// request, and the negative button or cancel drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio87570.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
			}
			else
			{
				// Permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequestCode);
			}
		}
		else
		{
			// With storage access granted the sound is set at once and the pending request is
			// cleared.
			switch (type)
			{
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * it accepts. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * Example: onRestart passes 60*60*24*1000 = 86,400,000 ms, one day.
	 */
	private void loadPlaylistIfStale(long ageMilliSecs)
	{
		Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.action.LOAD", null, this, Radio87570_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87570_playlist.json");
		loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);
		startService(loadIntent);
	}

	/**
	 * The lookup is over, as at the start of fetchTrackInfo.
	 */
	void stopTrackInfoLoading() {
		trackInfoTask = null;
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
		// Resetting to 0 here discards any offset saved by onSaveInstanceState.
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the info fields for a live stream and swaps the progress dialog for dialog 2 on the
	 * main thread. A non-empty song title is appended after a blank line, e.g. "Station" and
	 * "Song" give "Station", an empty line, then "Song". Listener and bitrate lines are built only
	 * for real metadata; null or empty metadata leaves that section blank.
	 */
	void fetchTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		// The pending lookup is marked over before the posted UI work, so a rotation in between no
		// longer restarts it.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					if (info == null || info == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String eol = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
					}
					trackInfoShoutcast = info == null || info == StreamMetadata.empty() ? "" : getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ System.getProperty("line.separator")
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ System.getProperty("line.separator")
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ System.getProperty("line.separator")
							+ getString(R.string.metadata_max_listeners, info.maxListeners)
							+ System.getProperty("line.separator")
							+ getString(R.string.metadata_bitrate, info.bitrate);
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to the activity's playlist and to the service's, which may be separate
	 * objects, and saves its name under PLAYLIST_MODE where getPlaylistMode reads it back. A null
	 * or empty message, as the options menu passes, skips the toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (aPlaylist != null)
		{
			aPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is updated through its own setRepeatMode
	 * and the value is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String message)
	{
		// Update AudioService and passed playlists and save pref value.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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
	 * Shows exactly one of play and pause. The service counts as playing only when it holds this
	 * playlist, so playback of another list leaves the play button showing.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On OK the system write-settings screen for this package opens under request code 50;
	 * onActivityResult checks canWriteSettings again and resumes through setRingtoneWithPermission
	 * with the stored type and index.
	 */
	private void requestWriteSettingsPermission(final int type, int itemIndex)
	{
		permissionRequestCode = type;
		permissionItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means use the primary color of the toolbar theme; any other value is used directly. The
	 * secondary color is derived from the theme and the tint, but only the tint is applied to the
	 * play, pause and stop icons and the two labels.
	 */
	private void applyThemeColors(int colorPrimary)
	{
		if (colorPrimary == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			tintColor = colorPrimary;
		}
		secondaryTintColor = tintColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), tintColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(tintColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(tintColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony for the ringtone type; each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int itemIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast
								.makeText(this,
										getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast
								.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast
					.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is found lazily because onStop and layout changes can leave it unset.
	 */
	private void setTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the playlist's index before handing the playlist to the service, then starts the play
	 * action with the same index. The item is looked up only to confirm the row exists, so
	 * recyclerView must already be set.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// Start playback.
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi, which sets the title only
			// when this view is null, write the new now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindPending = true;
				// Binding here covers a click that arrives before onStart's bind has connected;
				// the connection callback then updates the UI.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	// Brings the cache status of the playlist's tracks in line with the player.
	final class CacheSyncTask extends AsyncTask
	{
		Radio87570 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Both network checks are taken once per run and apply to every item.
				boolean allowCacheUsage = NetworkState.isAvailable();
				boolean allowDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// Sync cache status with audio service.
					boolean playing = playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is the comparison
					// item for isCurrent.
					AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numFiles = playlist.size();
					for (int i = 0; i < numFiles && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String cachePath = item.uri;
						boolean isCurrent = item.isSameAs(currentTrack);

						// Fix cache status if needed.
						if (activity.audioCacheService.isInCache(cachePath))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachePath);
							// A complete entry is demoted when the network is unavailable or its
							// cached file name is empty or missing on disk.
							if (cacheItem.complete)
							{
								boolean cacheAsUrlAllowed = allowCacheUsage
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
								if (!cacheAsUrlAllowed)
								{
									activity.audioCacheService.setComplete(cachePath, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean offlineModeAllowed = allowCacheUsage
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
								if (offlineModeAllowed)
								{
									activity.audioCacheService.setComplete(cachePath, true);
								}
								else
								{
									activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// Download any queued files.
							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads are restarted only when downloading is allowed and
							// the item is downloadable and not a live stream.
							if (allowDownload && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.requestDownload(item.uri);
								}
							}
							// Fix bad statuses.
							else if (status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
							{
								if (!playing || !isCurrent)
								{
									activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's status is then set from the live service state; a
						// stopped service skips the change flag through continue.
						if (playing && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.PLAYING);
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.PAUSED);
							}
							else
							{
								continue;
							}
							changed = true;
						}
					}
				}
				else
				{
					// Clean up download status and update if needed.
					int numFiles = playlist.size();
					for (int i = 0; i < numFiles && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String cachePath = item.uri;
						if (activity.audioCacheService.isInCache(cachePath))
						{
							// Fix cache status if needed.
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachePath);
							if (cacheItem.complete)
							{
								boolean cacheAsUrlAllowed = allowCacheUsage
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
								if (cacheAsUrlAllowed)
								{
									continue;
								}
								else
								{
									activity.audioCacheService.setComplete(cachePath, false);
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean useOfflineCache = allowCacheUsage
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
								if (useOfflineCache)
								{
									activity.audioCacheService.setComplete(cachePath, true);
								}
								else
								{
									activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The flag tells onPostExecute whether a redraw is needed.
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object obj)
		{
			boolean changed = (Boolean) obj;
			// A cancelled task or an unchanged cache skips the redraw.
			if (!this.isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		// Before Android 6.0 no write-settings grant exists, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view as a busy indicator, or records the request for
	 * onCreateOptionsMenu when the menu is not built yet.
	 */
	private void showRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request, so a later menu build does not show the indicator.
	 */
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. For an active service it sets the title
	 * (only while the title view is unset), shows the position, and starts the once-per-second
	 * updater when playing.
	 */
	private void updatePlaybackUi()
	{
		// Check whether the service is playing the current playlist.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position == -1)
				{
					setTimeText("0:00");
				}
				else
				{
					setTimeText(TimeFormatter.format(position));
				}
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist object itself goes to the manager through its static setCurrentPlaylist; the
	 * intent carries only the action and file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.action.SAVE", null, this, Radio87570_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87570_playlist.json");
		Radio87570_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its position. If the service's
	 * playlist differs in content and has another identity it is left alone. Otherwise a lost or
	 * mismatched index is looked up in the new playlist by item, then by URI. Example: service on
	 * item X at index 4, X now at 6, so the new playlist is set to 6.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist aPlaylist = audioService.getPlaylist();
			if (aPlaylist != null)
			{
				// Compare new playlist to saved playlist.
				Playlist.ensureInitialized();
				if (!aPlaylist.isEqualTo(playlist))
				{
					if (!aPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Fix index if it was lost.
					int index = aPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(aPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new object takes the service's current playback state so the list shows it
				// at once.
				newPlaylist.playbackState = audioService.getState();
			}

			// Update service with new playlist object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87570");
	}

	/**
	 * Each menu entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the row, which onContextItemSelected reads back. The info entry is
	 * added only for a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio87570_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// Request code 50 comes from requestWriteSettingsPermission; on success the stored
				// request resumes, otherwise it is dropped.
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionItemIndex != -1)
					{
						setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{

		super.onBackPressed();
	}

	/**
	 * Dispatches the control-bar buttons. Play sends the playlist's current index, or 0 without a
	 * playlist. Previous and next go to the service only when it holds this playlist; otherwise
	 * they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		switch (v.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				// Start playback.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87570");
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// The toggle reads the saved mode, not the playlist's field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist it starts
			// from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no row, so the superclass handles it.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
		// Each sound type first needs the write-settings grant and then storage access; a disabled
		// menu flag makes the group do nothing.
		case 1:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(1, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(2, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(3, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareMenuEnabled)
			{
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String shareText = formatTrackLabel(audioItem);
						if (shareText.length() == 0)
						{
							// Falls back to the app label when the track label is empty.
							shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
			}
			break;
		case 6:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// The item is stored first because onPrepareDialog for the progress dialog
					// reads it to start the lookup.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Download and then play: a PendingIntent to the player's PLAY action carries the row, the
		// playlist id, the manager prefix, the title and a nested PendingIntent that reloads the
		// saved playlist. Both come from separate RequestCodes.next() values so they are distinct
		// PendingIntents. The bound cache service gets it directly; otherwise a DOWNLOAD intent
		// starts the service.
		case 11:
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
				{
					int downloadPendingIntentRequestCode = RequestCodes.next();
					Playlist playlistCopy = playlist;
					String trackTitle = item2.title;
					Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					if (playlistCopy != null)
					{
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlistCopy.id);
					}
					playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio87570_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Radio87570_PlaylistManager.createLoadIntent(this, "Radio87570_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent
							.getService(this, RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent pendingIntent = PendingIntent
							.getService(this, downloadPendingIntentRequestCode, playIntent, 0);
					if (pendingIntent != null)
					{
						if (audioCacheService != null)
						{
							String url = item2.uri;
							audioCacheService.download(url, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio87570");
					}
					else
					{
						Toast
								.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		// Download only: the same routing as above, with AUTOPLAY false and no play intent.
		case 12:
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.requestDownload(item2.uri);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null)
				{
					audioCacheService.cancelDownload(item2.uri);
				}
			}
			break;
		case 14:
		// Both groups play the selected row.
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio87570");
			break;
		// Pause and stop apply only when the row is the current index of the playlist the service
		// holds; other rows do nothing.
		case 16:
			if (audioService != null && playlist != null)
			{
				Playlist aPlaylist = audioService.getPlaylist();
				boolean playingThisTrack = playlist.isSameAs(aPlaylist) && playlist.isCurrentIndex(index);
				if (playingThisTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null)
			{
				Playlist aPlaylist = audioService.getPlaylist();
				boolean playingThisTrack = playlist.isSameAs(aPlaylist) && playlist.isCurrentIndex(index);
				if (playingThisTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
			}
			break;
		// Resets the saved progress of the row to 0, and also the service position when the row is
		// the current one. isPlaying here only records that a reset was made, and gates the list
		// redraw.
		case 18:
			if (audioService != null && playlist != null)
			{
				Playlist aPlaylist = audioService.getPlaylist();
				boolean isPlaying = false;
				boolean playingThisTrack = playlist.isSameAs(aPlaylist) && playlist.isCurrentIndex(index);
				if (playingThisTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					isPlaying = true;
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(index), 0);
					isPlaying = true;
				}
				if (isPlaying)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletion uses the bound cache service, or a DELETE intent when it is not bound.
		case 19:
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteDownload(item2.uri);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			// Unknown groups go to the superclass; every handled group returns true.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87570_activity_title);

		// Inflate audio UI.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub receives the radio control layout; an inflation that yields nothing hides
			// the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Hook buttons.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The recycler view must exist in the layout, since it is used without a null check here
		// and in playTrack and the receivers.
		RecyclerView rView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView = rView;
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppLabels.getLabelId(this);
		}

		boolean restoringState;
		// Restores the info dialog fields, the title text and the refresh-menu state saved by
		// onSaveInstanceState. A pending lookup item also counts as restoring state.
		if (savedInstanceState != null)
		{
			restoringState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringState;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringState = false;
		}
		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null)
		{
			// The autoplay index is read only on a fresh launch; after recreation the request
			// counts as already used.
			autoPlayIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded if its saved file is under a
		// day old (60*60*24*1000 ms), with 0 passed while restoring or showing the info dialog. A
		// fixed playlist is built here from resource arrays.
		if (!Radio87570_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87570_track_types,
					R.array.Radio87570_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				long ageMilliSecs = !showingTrackInfo && !restoringState ? 60 * 60 * 24 * 1000L : 0L;
				loadPlaylistIfStale(ageMilliSecs);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio87570/radio_playlist_26";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio87570_track_files,
						R.array.Radio87570_track_titles,
						R.array.Radio87570_track_descriptions,
						R.array.Radio87570_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				// Built here, the playlist is shown at once; any autoplay request waits for the
				// service connection.
				playlist = tracks.build();

				// Try to populate playlist adapter.
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy: only the refresh flags are set, and its result arrives through
			// PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio87570_track_types,
						R.array.Radio87570_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio87570_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, topLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's primary color; onToolbarSwatchReady later applies the
		// swatch color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		Radio87570 activity = this;
		switch (id)
		{
		// Dialog 2 shows the info fields; its OK and cancel handlers clear showingTrackInfo so it
		// is not treated as open after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(activity)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		// Dialog 3 is the progress spinner during a lookup; cancelling it cancels the task and
		// removes the dialog so the next request builds a fresh one.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(activity);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareOptionVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Keeps or removes the refresh item and replays a busy indicator requested before the menu
		// existed.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, topLayout);
	}

	/**
	 * Cancels a running lookup and drops the service reference; the unbinding itself happened in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle items pass a null message and leave handled false, so the superclass also sees
	 * them. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		String message = null;
		switch (item.getItemId())
		{
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, message);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio87570");
			handled = true;
			break;
		// Prefers the service's now-playing text unless it is empty or no_track, and appends a
		// remote item's URI. Failing that it uses the playlist's current row, and finally the app
		// label.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.isActive())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = formatTrackLabel(currentItem);
			}
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, and refreshPlaylistView restores it.
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, hiding the heading, rule and text of each empty
	 * section. Dialog 3 starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		Radio87570 activity = this;
		switch (id)
		{
		case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleTextView != null)
				{
					trackInfoTitleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out, when
							// the offset is reachable.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, activity.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Show a progress dialog and fetch track info.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask.DownloadListener2 listener = new Radio87570MetadataListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						fetchTrackInfo(item, StreamMetadata.empty());
					}
					break;
				}
				trackInfoItem = item;
				// Shared by the asset and remote lookups: on a result it clears the pending state,
				// then on the main thread removes the progress dialog and fills the fields,
				// falling back to the item's own title and description.
				TrackInfoListener trackInfoListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									trackInfoTitle = info != null && info.title != null && info.title.length() > 0
											? info.title : item.title;
									trackInfoArtist = info != null && info.artist != null ? info.artist : "";
									trackInfoAlbum = info != null && info.album != null ? info.album : "";
									trackInfoYear = info != null && info.year != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = info != null && info.description != null && info.description.length() > 0
											? info.description : item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Asset items are read from the APK, under the playlist folder when one is set. If
				// the file cannot be opened, the item's own title and description are shown
				// instead.
				if (item.isAsset())
				{
					// get metadata from APK asset
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetTask;
					try
					{
						String bareUri = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder))
						{
							bareUri = audioFolder + "/" + bareUri;
						}
						assetTask.execute(getAssets().openFd(bareUri));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					break;
				}
				RemoteInfoTask metadataTask = new RemoteInfoTask(trackInfoListener);
				trackInfoTask = metadataTask;
				metadataTask.execute(item.uri);
			}
			else
			{
				// Without an item there is nothing to look up, so the progress dialog is just
				// removed.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[],
			int[] grantResults)
	{
		// The request code is the sound type set by setRingtoneWithPermission. The pending request
		// is cleared afterwards whether access was granted or not.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted.
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted.
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted.
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the screen, an expanded playlist is expanded again and a saved one is
		// reloaded if its file is older than one day.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio87570_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long ageMilliSecs = 60 * 60 * 24 * 1000L;
				loadPlaylistIfStale(ageMilliSecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change restart; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate restores. The dialog scroll offset is read from the live view
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	 * Pairs with onStop: binds both services and registers the three receivers, each guarded so a
	 * repeated onStart does not bind or register twice. Binding uses a START action, so it does
	 * not begin playback.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if needed, but don't start playback.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive messages.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Check state of UI components and update as needed.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio87570_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Stop current cache task.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Everything bound or registered in onStart is released here, and the cached views are
		// dropped so they are looked up again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister any broadcast listeners.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * A real primary color also colors the control bar; the accent then becomes the tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent)
	{
		if (colorPrimary != -1)
		{
			toolbarColor = colorPrimary;
			final LinearLayout playerLayout = ((LinearLayout) findViewById(R.id.music_controls));
			if (playerLayout != null)
			{
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorAccent);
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

	/**
	 * Gives the manager an empty playlist template carrying this screen's path, modes and owner,
	 * then asks it to fill it from the resource arrays and save the result. The busy indicator
	 * stays until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio87570_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio87570/radio_playlist_26";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio87570_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87570_track_files);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87570_track_titles);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio87570_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio87570_track_types);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87570_playlist.json");
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshButton();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll position. An autoplay request is used only once the service is bound; the index wins
	 * over the pending flag, and both are cleared after the decision whether or not a track
	 * starts.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this,
					playlist, R.layout.audio_list_row_radio87570));
		}
		else
		{
			PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				Playlist aPlaylist = audioService.getPlaylist();
				boolean hasNewPlaylist = playlist.isSameAs(aPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !hasNewPlaylist))
				{
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else if (autoPlayPending)
			{
				Playlist aPlaylist = audioService.getPlaylist();
				boolean hasNewPlaylist = playlist.isSameAs(aPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !hasNewPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The saved name wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL. A
	 * saved name must match a ShuffleMode constant, since valueOf throws for any other.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null)
		{
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads the activity's own preferences file, not the shared one used for the playback modes.
	 */
	private void restoreScrollPosition()
	{
		int index = 0;
		// Restore previous position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
	 * state and current index.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// Save current position.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so another screen's playback
	 * leaves this control bar alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked, unless it already shows no_track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						String title = "";
						setTrackTitle(title);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null)
					{
						blinkTask.start();
					}
					break;
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
				// Each state change redraws the rows so the current-track marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; a stopped service with a real title shown gets a
				// blank title instead of the new text.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED replace the playlist, reset repeat to
	 * OFF, reapply the saved shuffle mode, reconcile with the service and refresh the list.
	 * NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so the check compares the
				// service with the old playlist.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist result = Radio87570_PlaylistManager.getCurrentPlaylist();
				if (result != null)
				{
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded playlist is saved again with the reapplied modes.
					savePlaylist();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Unlike LOADED there is no save here, because the expand request already asked
				// the manager to save after expanding.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist result = Radio87570_PlaylistManager.getCurrentPlaylist();
				if (result != null)
				{
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshButton();
			}
			else if ("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent
						.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error hides the busy indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
