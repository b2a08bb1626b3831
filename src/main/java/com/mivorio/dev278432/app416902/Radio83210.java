/*
 * Shows a radio track list and plays it through a bound AudioService, with AudioCacheService doing
 * downloads and cache bookkeeping. onCreate either builds the playlist directly from four resource
 * arrays or asks Radio83210_PlaylistManager to load or expand it, and PlaylistManagerReceiver
 * swaps in the result. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of that. Service broadcasts, the connection callback and a one-second
 * ticker keep the title, elapsed time, seek bar and play/pause buttons in step, but only while the
 * service holds this screen's playlist. Row context menus can set a track as a system sound after
 * permission round trips, share it, manage its download, or open a track-info dialog filled by a
 * background lookup.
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
 * Deprecation warnings are suppressed because the track-info flow relies on showDialog,
 * removeDialog, onCreateDialog, onPrepareDialog and ProgressDialog. The three interfaces route row
 * taps, row context menus and the control buttons back into this activity.
 */
@SuppressWarnings("deprecation")
public class Radio83210 extends MivorioActivity
		implements PlaylistAdapter2.ItemClickListener,
						PlaylistAdapter2.ContextMenuListener,
						View.OnClickListener {

	/**
	 * -1 means the label id has not been looked up yet. onCreate fills it from AppLabels, and the
	 * share paths use it for the fallback text when no track text is available.
	 */
	int appNameIndex = -1;
	/**
	 * Replaced whenever the playlist manager broadcasts a loaded or expanded list. On service
	 * connect it is also replaced by the service's own instance when the two are the same list, so
	 * that the current index and state are shared.
	 */
	private Playlist playlist;
	private TextView currentTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and its row while a permission
	 * dialog or the settings screen is open. -1 in either field means nothing is pending, and
	 * every outcome path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one still on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * applyThemeColors replaces this starting value when a color is passed in or the toolbar theme
	 * resolves.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindPending is set before each
	 * bindService call so that onStart does not issue a second bind while the first connection is
	 * still in flight. onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Flipped on every blink tick, so the time view alternates between shown and hidden.
	 */
	private boolean timeVisible = false;
	/**
	 * Row to start playing, taken from the launching intent's AutoPlayTrack extra on a fresh
	 * launch only. It is consumed once by whichever of list load or service connect happens
	 * second.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True on a fresh launch that did not come from the notification. It asks for the first track
	 * to play once, then is cleared.
	 */
	private boolean autoPlayOnStart;
	/**
	 * These three flags are saved and restored with the instance state. progressWhenReady records
	 * that the refresh spinner was requested before the options menu existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the view is missing, so
	 * onSaveInstanceState can store it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private Radio83210.AudioServiceReceiver audioServiceReceiver;
	private Radio83210.SetRingtoneReceiver setRingtoneReceiver;
	private Radio83210.PlaylistManagerReceiver playlistManagerReceiver;
	private CacheListener audioLoader;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Radio83210.CacheSyncTask cacheSyncTask;
	private boolean cacheBound;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper. The dialog
	 * code uses it to run steps after the current callback has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick swaps the time view's visibility. Starting from timeVisible false, the first tick
	 * hides the view, the second shows it, and so on; startTimeBlink runs this while playback is
	 * paused.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {

			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Reads the service position and formats it as elapsed time. It reposts itself after 1000 ms
	 * only while the service reports playing, so the chain ends on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 is the service's answer when it has no position, and the label then shows
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						String text = TimeFormatter.format(pos);
						setCurrentTimeText(text);
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// Rescheduling is posted on the seek bar here and on the time view in the
					// branch below, whichever view this path updates.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					// When there is no seek bar, only the text label is updated.
					// setCurrentTimeText looks up currentTimeView first, so that view exists
					// before postDelayed uses it.
					int pos = audioService.getPosition();
					if (pos != -1) {
						String text = TimeFormatter.format(pos);
						setCurrentTimeText(text);
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}

		}
	};

	/**
	 * Shared by all instances of this activity.
	 */
	private static boolean autoStartEnabled = true;

	/**
	 * One checker is shared by all instances; isParentReachable queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * True only when the cache service is bound, the name is non-empty, and the path the service
	 * maps it to exists on disk. A null or empty name returns false without touching the file
	 * system.
	 */
	private boolean isCachedFile(String path) {

		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	private static boolean isStorageMounted() {
		boolean result;

		// Compares against the platform's mounted-state string, so read-only or removed storage
		// counts as not mounted.
		result = "mounted".equals(Environment.getExternalStorageState());

		return result;
	}

	/**
	 * Lower-cases "Radio" and appends a suffix, giving radio_event.
	 */
	private static String getAnalyticsEventName() {
		StringBuilder builder = new StringBuilder();
		builder.append("Radio");
		String string = builder.toString().toLowerCase();
		String string2 = string.concat("_event");

		return string2;
	}

	/**
	 * A named file, so other code opening the same name sees the PLAYLIST_MODE and REPEAT_MODE
	 * keys written here.
	 */
	private SharedPreferences getAudioPreferences() {

		SharedPreferences result = getSharedPreferences(
				"com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);

		return result;
	}

	/**
	 * Fallback order is the stored name, then this playlist's mode, then the service's mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved mode is used first; the checks below only apply when none is stored.
		SharedPreferences prefs = getAudioPreferences();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf needs the stored string to be an exact constant name. A name that is not a
		// constant makes it throw IllegalArgumentException.
		Playlist.ShuffleMode result = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Applies the mode to this list and to the service's list, which may be the same object, then
	 * persists it so getPlaylistMode returns it next time. Menu callers pass a null message so the
	 * change is silent, while the shuffle button passes a toast text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getPlaylistMode call right after already sees
				// the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is updated through its setter rather than a field, and the activity's list gets
	 * the field set directly. Like shuffle, the choice is persisted and the toast is optional.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();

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
	 * trackTitleView is cleared in playTrack and onStop, so the next call here looks the view up
	 * again.
	 */
	private void setTrackTitle(String title) {

		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Null or empty text is ignored. The toast is created once with empty text and then reused
	 * with setText.
	 */
	private void showToast(String text) {

		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * When the refresh item exists, its action view is expanded now. Otherwise progressWhenReady
	 * is left true so that onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshAction() {
		boolean pending;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	/**
	 * Also clears progressWhenReady, so a menu rebuilt later does not bring the spinner back.
	 */
	private void hideRefreshAction() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * getPreferences is private to this activity. The row index defaults to 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}

	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row. NO_POSITION, returned when no row is fully
			// visible, is stored as 0.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					if (playlist != null) {
						// The playback state name and current index are written next to the scroll
						// position in the same commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Starts a playlist rebuild in Radio83210_PlaylistManager and shows the refresh spinner until
	 * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio83210_PlaylistManager.class);
		// The template carries the same id as the list built in onCreate, plus the stored shuffle
		// mode. Repeat is forced off.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Radio83210/radio_playlist_46";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The template goes through the manager's static slot, while the intent carries only the
		// resource array ids, the file name and the save flag.
		Radio83210_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83210_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83210_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83210_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83210_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83210_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * True only when the service is bound and its playlist isSameAs this one. The UI updates and
	 * AudioServiceReceiver rely on this check to ignore playback of other lists.
	 */
	private boolean isPlaylistActive() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			Playlist active = audioService.getPlaylist();
			result = playlist.isSameAs(active);
		}

		return result;
	}

	/**
	 * type is 1 (ringtone), 2 (notification) or 3 (alarm), and it doubles as the permission
	 * request code. Without storage permission, the method either shows a rationale dialog or asks
	 * directly and returns; onRequestPermissionsResult finishes the job using pendingTrackIndex.
	 */
	private void setTrackAsSound(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			// Shown when the platform says the user needs an explanation, usually after a denial.
			// Only OK continues to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);

				showRationaleDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, so
								// onRequestPermissionsResult can map it back to the right sound
								// type.
								ActivityCompat.requestPermissions(Radio83210.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The pending fields stay set on purpose, because the result callback reads
			// pendingTrackIndex.
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// Maps the sound type to the matching RingtoneManager constant. Any other value does
		// nothing.
		switch(type) {
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One click listener serves both buttons and tells them apart by which. The cancel listener
	 * covers back press and touches outside the dialog.
	 */
	private void showRationaleDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Defaults to true when there is no TelephonyManager. It is false only when the device reports
	 * PHONE_TYPE_NONE, which means no phone radio.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row with an item, a non-live-stream
	 * item, and telephony when the type is ringtone. Each failure shows a long toast and stops. On
	 * success, the item, the playlist folder and the type go to SetRingtoneService, whose results
	 * are broadcast as RINGTONE_SET or ERROR.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// The message names the sound type through getRingtoneTypeName, which
						// accepts only the three RingtoneManager types used here.
						String message = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						int messageId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					int messageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			}
			else {
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 means no color was supplied, so the primary color is read from the toolbar theme. If that
	 * theme does not resolve either, primaryColor keeps its previous value. The secondary color
	 * starts equal to the primary and is then derived from the theme. Play, pause and stop icons
	 * are tinted with SRC_IN, and the title and time text take the primary color.
	 */
	private void applyThemeColors(int restoredColor) {

		if (restoredColor == -1) {
			int id = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);

			if (id != 0) {
				restoredColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
				primaryColor = restoredColor;
			}
		}
		else {
			primaryColor = restoredColor;
		}
		// Starts equal to the primary, so it still has a usable value when the toolbar theme id is
		// 0.
		secondaryColor = primaryColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id),
					primaryColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(
					this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(
					this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(
					this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Links the bound service to this screen. It refreshes the UI, starts the blink if this list
	 * is paused, and then reconciles playlists. If the service already holds a non-empty list that
	 * isSameAs this one, this screen adopts the service's instance. If the service list is null or
	 * empty, it gets ours. A different non-empty service list is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef leads to the
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist playingPlaylist = audioService.getPlaylist();

				if (playingPlaylist != null && playingPlaylist.size() != 0) {
					if (playlist.isSameAs(playingPlaylist)) {
						// Adopting the service's object means index and state changes made by the
						// service show up in this screen's adapter without copying.
						playlist = playingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playingPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent wins over autoPlayOnStart. It starts
				// only when the service is stopped, or paused on another list. Both are cleared, so
				// a later reconnect does not start playback again.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on a different
				// list. Paused on this same list gives false, which leaves resuming to the user.
				boolean canStart = audioService.isStopped() || audioService.isPaused() && !sameList;
				if (autoPlayTrackIndex >= 0) {
					if (canStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, it points the cache service at audio_cache.dat and then passes this screen's own
	 * cache file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio83210_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioLoader is dropped together with the binding.
			cacheBound = false;
			audioLoader = null;
		}
	};

	/**
	 * The selection moves even when nothing can play. Playback starts only when the adapter has an
	 * item at that row and the service is bound. The play action is sent with startService, so the
	 * service stays started after onStop unbinds. If the binding is not up yet, the same intent is
	 * used to bind; otherwise the UI refreshes right away.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem listItem = null;

		if (adapter != null) {
			listItem = adapter.getItem(position);
		}
		if (listItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

			intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces updatePlaybackUi and setTrackTitle to look up the title view again.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Pause is shown only when the service is playing and the list is this screen's own. Exactly
	 * one of the two buttons is visible. For example, while another list is playing, play stays
	 * visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes the time visible again after stopping, so it is not left hidden halfway through a
	 * blink. Nothing happens before the time view has been looked up.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Resets the seek bar to 0 and the label to 0:00. The seek bar is looked up lazily.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The first call creates the adapter, with this activity as its click and context-menu
	 * listener. Later calls only hand it the new list. It then restores the scroll position and
	 * applies the same autoplay rules as onServiceConnected. Both paths need a playlist and a
	 * service, so whichever of list load and service connect finishes second starts playback.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83210));
		}
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// An explicit row from the launching intent wins over autoPlayOnStart and is consumed
			// whether or not playback could start.
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// With neither request pending, there is nothing to clear, so the method returns
				// here.
				if (!autoPlayOnStart) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Negative positions such as NO_POSITION are ignored. Any real row starts playing and logs a
	 * Play analytics event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83210");
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this list to the service and sends the current index, or 0 without a
			// playlist. Nothing happens before the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio83210");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes, based on the effective mode that getPlaylistMode
				// reports rather than on the field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// A missing playlist or mode counts as OFF. The button cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, showing a toast each step.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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

	/**
	 * Setup order: title, control bar, buttons, list, restored dialog state, autoplay flags, then
	 * the playlist. The playlist is requested from the manager when expandable, built directly
	 * from resources otherwise, or left to the pending broadcast when the manager is already
	 * loading. Theme colors come last, once the control views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio83210_activity_title);
		// NO_ID lets the inflated control bar keep its own layout id, which is how
		// onToolbarSwatchReady finds it later.
		ViewStub sideNavView = (ViewStub)findViewById(R.id.music_controls);
		if (sideNavView != null) {
			sideNavView.setLayoutResource(R.layout.radio_controls);
			sideNavView.setInflatedId(ViewStub.NO_ID);
			View parentView = sideNavView.inflate();
			if (parentView == null) {
				sideNavView.setVisibility(View.GONE);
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
		if (appNameIndex == -1) {
			appNameIndex = AppLabels.getLabelId(this);
		}
		// These keys match the ones onSaveInstanceState writes. gettingTitle becomes true when a
		// lookup item was saved, meaning a track-info fetch was interrupted.
		Bundle extras = savedInstanceState;
		boolean gettingTitle;

		if (extras != null) {
			gettingTitle = extras.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTitle;
			lastBadHtml = extras.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) extras.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTitle = true;
			}
			trackInfoTitle = extras.getString("TrackInfoTitle");
			trackInfoAlbum = extras.getString("TrackInfoAlbum");
			trackInfoArtist = extras.getString("TrackInfoArtist");
			trackInfoYear = extras.getString("TrackInfoYear");
			trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
			trackInfoDescription = extras.getString("TrackInfoDescription");
			trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
			statusText = extras.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = extras.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = extras.getBoolean("NeedRefreshAction");
			playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTitle = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// Read only on a fresh launch, so a recreation after rotation does not start the track
			// again.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// A launch from the notification returns to playback that is already running, so it does
		// not auto-play.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		if (!Radio83210_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83210_track_types, R.array.Radio83210_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. The age drops to 0 when the track-info dialog was
				// showing or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTitle ? 86400000L : 0L);
			}
			else {
				// Built synchronously with the same id that expandPlaylist uses, then shown
				// immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio83210/radio_playlist_46";
				Playlist.PlaylistExpander expander = builder.addTracks(this,
								R.array.Radio83210_track_files,
								R.array.Radio83210_track_titles,
								R.array.Radio83210_track_descriptions,
								R.array.Radio83210_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// Only a fresh launch recomputes the flags; after recreation the restored values
			// stand. If the manager is mid-expansion, the spinner shows until its broadcast
			// arrives.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83210_track_types, R.array.Radio83210_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio83210_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 means use the toolbar theme colors. onToolbarSwatchReady applies real colors later.
		applyThemeColors(-1);
	}

	/**
	 * Each entry's item id carries the row position and its group id carries the action;
	 * onContextItemSelected decodes both. Invalid rows get no entries. Track info needs an item,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			int titleId = R.string.audio_context_menu_title;

			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(TRACK_INFO_ITEM, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(titleId);
			}
			if (ringtoneEnabled && hasTelephony()) {
				int resId = R.string.audio_context_menu_ringtone;

				menu.add(SET_RINGTONE_ITEM, position, 0, resId);
			}
			if (notificationEnabled) {
				int resId = R.string.audio_context_menu_notification_sound;

				menu.add(SET_NOTIFICATION_ITEM, position, 0, resId);
			}
			if (alarmEnabled) {
				int resId = R.string.audio_context_menu_alarm_sound;

				menu.add(SET_ALARM_ITEM, position, 0, resId);
			}
			if (shareEnabled) {
				int resId = R.string.audio_context_menu_share;

				menu.add(SHARE_ITEM, position, 0, resId);
			}
		}
	}

	/**
	 * The trackInfo fields hold what the info dialog shows. They are saved with the instance state
	 * so a recreated dialog shows the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The track whose info is being fetched. It is set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), which makes onPrepareDialog start the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Live stream lookups compare the stream uri with this value, and an equal uri skips the
	 * network fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringResId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(stringResId);
	}

	/**
	 * For title Song with album A and year 1999 the text is Song (A, 1999). With only artist B it
	 * is Song (B), and with only year 1999 it is Song (1999). Remote items get a space and their
	 * uri appended. An empty title falls back to the uri alone. The result is always formatted
	 * through listening_to.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String details = trackTitle + " (";

					if (hasAlbum) {
						details = details + trackAlbum;
						if (hasArtist) {
							details = details + ", " + trackArtist;
						}
						if (hasYear) {
							details = details + ", " + trackYear;
						}
					}
					else if (!hasArtist) {
						if (hasYear) {
							details = details + trackYear;
						}
					}
					else {
						details = details + trackArtist;
						if (hasYear) {
							details = details + ", " + trackYear;
						}
					}
					trackTitle = details + ")";
				}
				// trackTitle is non-empty on this path, so remote items always get the space
				// before the uri.
				text = audioItem.isRemote()
						? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri
						: trackTitle;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private boolean isNewBadHtml(String url) {

		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The lookup is over, as at the start of showTrackInfo.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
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
	 * Clears the lookup state at once, then posts the dialog work so it runs after the current
	 * callback. showingTrackInfo must be set before showDialog because onPrepareDialog fills
	 * nothing while it is false.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Metadata is compared by reference, so only the exact instance returned by empty() counts as
	 * no metadata. With metadata, the song title is appended after a blank line; for example,
	 * Station and Tune give Station, two line separators, then Tune. Five stream lines follow:
	 * online or offline from status, current and unique listeners, peak, max and bitrate. Artist,
	 * album and year are always cleared, so those dialog rows hide.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;

		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			// Any non-zero status counts as online.
			int statusStringId = metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			shoutcastText = new StringBuilder()
					.append(getString(statusStringId)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The info dialog inflates its content once and keeps trackInfoView, so onPrepareDialog can
	 * refill it for each show. OK and cancel both clear showingTrackInfo. Cancelling the progress
	 * dialog also cancels the lookup and removes the dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dlg = new ProgressDialog(this);

				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = dlg;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Cancels a running lookup and drops the service reference before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For the info dialog, each of the five sections shows its heading, divider and text together
	 * when its text is non-empty, and hides all three with GONE otherwise. The title falls back to
	 * track_has_no_title. For the progress dialog, it starts the lookup that fits the pending
	 * item, or posts removal of the dialog when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Dialog savedDialog = dialog;

		super.onPrepareDialog(id, savedDialog);

		if (id == DIALOG_TRACK_INFO) {
			// The dialog is left as it was unless it is meant to be showing and its view was
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String trackInfoTitle = this.trackInfoTitle;
				String text = trackInfoTitle != null &&
						trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title);
				textView.setText(text);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			String trackInfoArtist = this.trackInfoArtist;
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			String trackInfoAlbum = this.trackInfoAlbum;
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			String trackInfoYear = this.trackInfoYear;
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			String trackInfoShoutcast = this.trackInfoShoutcast;
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			String trackInfoDescription = this.trackInfoDescription;
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Posted so the scroll runs after the dialog lays out its content, when
						// the saved offset can be reached.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {

								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackInfoItem = pendingTrackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					// A live stream whose uri differs from lastBadHtml gets a StreamInfoTask. An
					// equal uri opens the dialog at once with empty metadata.
					boolean newBadHtml = isNewBadHtml(trackInfoItem.uri);
					if (newBadHtml) {
						pendingTrackInfoItem = trackInfoItem;
						StreamInfoTask.DownloadListener2 listener = new Radio83210MetadataListener(this, trackInfoItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						String[] params = new String[] {trackInfoItem.uri};
						streamInfoTask.execute(params);
					}
					else {
						showTrackInfo(trackInfoItem, StreamMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = trackInfoItem;
					// The listener passes empty metadata whatever it receives, so for non-stream
					// tracks the dialog shows only the item's own title and description.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onMetadata(StreamMetadata info) {
							showTrackInfo(trackInfoItem, StreamMetadata.empty());
						}
					};
					if (trackInfoItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetName = trackInfoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// With folder audio and uri a.mp3 the path is audio/a.mp3. A null or
							// empty folder uses the uri as the path.
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;

							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. In that case the catch clears the lookup and shows the
							// dialog without metadata.
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackInfoItem, StreamMetadata.empty());
									}
								});
							}
							return;
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						String[] params = new String[] {trackInfoItem.uri};
						remoteInfoTask.execute(params);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Cases that return true consume the item. The others fall through to the base class,
	 * including the shuffle entries, which return false after applying the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first, because the rebuilt list resets the adapter and
				// refreshPlaylistView restores from the saved index.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio83210");
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.share: {
				// The service's now-playing text is preferred, skipping the no_track placeholder,
				// with the uri appended for remote items. Without a service track, the selected
				// playlist item's text is used. If both are empty, the app label is shared
				// instead.
				String trackText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}
						trackText = trackText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = buildListeningText(playlist.getCurrentItem());
				}
				String shareText = trackText.length() == 0
						? getString(R.string.listening_to, AppLabels.getLabel(this, appNameIndex))
						: trackText;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Share is pinned as an action with an icon, or removed. The refresh item stays only when the
	 * list can be refreshed, and a spinner requested before the menu existed starts here. The
	 * three-argument super call belongs to MivorioActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The item id is the row position and the group id is the action, as set in
	 * onCreateItemContextMenu. Each handled group returns true, and unknown groups or an id of -1
	 * go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position != -1) {
			int groupId = item.getGroupId();

			if (groupId == TRACK_INFO_ITEM) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// showDialog leads to onPrepareDialog, which reads this item and starts
						// the lookup.
						pendingTrackInfoItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			switch(groupId) {
				case SET_RINGTONE_ITEM:
					if (ringtoneEnabled) {
						// From API 23, system-settings write access is granted first through the
						// settings screen. setTrackAsSound then handles storage permission.
						if (canWriteSettings()) {
							setTrackAsSound(SET_RINGTONE_PERMISSION, position);
						}
						else {
							requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, position);
						}
					}
					break;
				case SET_NOTIFICATION_ITEM:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(SET_NOTIFICATION_PERMISSION, position);
						}
						else {
							requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION, position);
						}
					}
					break;
				case SET_ALARM_ITEM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(SET_ALARM_PERMISSION, position);
						}
						else {
							requestWriteSettingsPermission(SET_ALARM_PERMISSION, position);
						}
					}
					break;
				case SHARE_ITEM: {
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String listeningText = buildListeningText(track);
								String trackText = listeningText.length() == 0
										? getString(R.string.listening_to, AppLabels.getLabel(this, appNameIndex))
										: listeningText;

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				case DOWNLOAD_AND_PLAY_ITEM: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							// Separate request codes keep this PendingIntent and the nested load
							// one from matching an existing PendingIntent and reusing its extras.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
									null, this, AudioService.class);

							playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
									Radio83210_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
							}
							// The nested PendingIntent lets the service reload the playlist file
							// from the manager when the download finishes and playback starts.
							Intent loadIntent = Radio83210_PlaylistManager.createLoadIntent(this,
									"Radio83210_playlist.json");
							playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (playPendingIntent != null) {
								// A bound cache service gets the PendingIntent directly. Otherwise
								// the same request goes out as a DOWNLOAD intent that starts the
								// service.
								if (audioCacheService != null) {
									audioCacheService.download(track.uri, false, true, playPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio83210");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case DOWNLOAD_ITEM: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						// Only remote, non-live tracks can be downloaded.
						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else {
								audioCacheService.requestDownload(track.uri);
							}
						}
					}
					break;
				}
				case STOP_DOWNLOAD_ITEM: {
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case playItem:
				case playAudio:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio83210");
					break;
				// Pause and stop act only when the row is the current item of the list the service
				// is playing.
				case pauseAudio:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case stopAudio:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// For the current playing row, the service position is reset and, when the cache
				// service is bound, so is the cache progress. Other rows only get the cache
				// progress reset. The list is redrawn when anything changed.
				case unloadAudio: {
					if (audioService != null && playlist != null) {
						boolean itemsUpdated = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							itemsUpdated = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							itemsUpdated = true;
						}
						if (itemsUpdated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case REMOVE_DOWNLOAD_ITEM: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (audioCacheService == null) {
								Intent removeIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								removeIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
								startService(removeIntent);
							}
							else {
								audioCacheService.deleteDownload(track.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Settings.System.canWrite exists from API 23. Older releases grant the access at install, so
	 * true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}
		return result;
	}

	/**
	 * OK opens the system screen for this package. onActivityResult then checks again and resumes
	 * setTrackAsSound with the stored type and row.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showRationaleDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
						startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Context menu group ids. onContextItemSelected switches on them.
	 */
	private static final int SET_RINGTONE_ITEM = 1;

	private static final int SET_NOTIFICATION_ITEM = 2;

	private static final int SET_ALARM_ITEM = 3;

	private static final int SHARE_ITEM = 4;

	private static final int TRACK_INFO_ITEM = 6;

	private static final int DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int DOWNLOAD_ITEM = 12;
	private static final int STOP_DOWNLOAD_ITEM = 13;

	private static final int playItem = 14;
	private static final int playAudio = 15;
	private static final int pauseAudio = 16;
	private static final int stopAudio = 17;
	private static final int unloadAudio = 18;
	private static final int REMOVE_DOWNLOAD_ITEM = 19;

	/**
	 * These must stay 1, 2 and 3: setTrackAsSound switches on those literals and uses the value as
	 * the permission request code, which onRequestPermissionsResult matches against these
	 * constants.
	 */
	private static final int SET_RINGTONE_PERMISSION = 1;
	private static final int SET_NOTIFICATION_PERMISSION = 2;
	private static final int SET_ALARM_PERMISSION = 3;
	/**
	 * Activity request code for the write-settings screen, kept apart from the permission codes.
	 */
	private static final int REQUEST_WRITE_PERMISSION = 50;

	/**
	 * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio83210_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A delayed ad load also reloads the content ad under the list.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the service once per start, guarded by both flags. It then binds the cache service and
	 * registers three receivers on the local broadcast manager. Receivers are created only when
	 * null, and onStop nulls them, so each start registers each one once. The final UI update
	 * takes effect only if the service connection is already up.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;

			// Binding with the START action and player type. The connection callback then
			// reconciles playlists and handles autoplay.
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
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
			audioServiceReceiver = new Radio83210.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio83210.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio83210.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Does nothing unless the service holds this list. The title is set only when the view
	 * reference was cleared. The time shows the service position or 0:00, and the one-second
	 * ticker starts while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			boolean started = audioService.hasTrack();
			if (started) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int msec = audioService.getPosition();
				if (msec != -1) {
					String text = TimeFormatter.format(msec);
					setCurrentTimeText(text);
				}
				else {
					setCurrentTimeText("0:00");
				}
				boolean playing = audioService.isPlaying();
				if (playing) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved file, passing a maximum age in milliseconds. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.action.LOAD", null,
				this, Radio83210_PlaylistManager.class);
		String fileName = "Radio83210_playlist.json";

		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The scroll position is saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
	 * view only while it is showing; otherwise the last stored offset is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * requestCode is the sound type. A grant starts the service for the stored row. An empty
	 * grantResults, which happens when the request is interrupted, counts as no grant. Both
	 * pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case SET_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After the settings screen returns, a successful grant resumes setTrackAsSound, which may
	 * still ask for storage permission. Without the grant, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setTrackAsSound(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged. The text color goes to
	 * applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mainLayout != null) {
				mainLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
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
	 * Saves an expandable list unless the manager is already saving it. It then cancels the sync
	 * task, unbinds both services, unregisters all receivers, drops cached views so the next start
	 * looks them up again, and collapses the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio83210_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing bindPending lets the next onStart bind again.
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * The list goes through the manager's static slot, and the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.action.SAVE", null,
				this, Radio83210_PlaylistManager.class);
		String playlistFileName = "Radio83210_playlist.json";

		serviceIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", playlistFileName);
		Radio83210_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	// Moves the selection of the newly loaded playlist to the track the service is playing and hands it over.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service list is neither equal to the current list nor the same as the new one,
		// the method returns without handing anything over. Otherwise the new list's selection is
		// set to the service's current index. When that index does not point at the service's
		// current item, the item is found by identity and then by uri. The service's playback
		// state is copied onto the list.
		if (audioService != null && newPlaylist != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.ensureInitialized();
				if (!playing.isEqualTo(playlist)) {
					if (!playing.isSameAs(newPlaylist)) {
						return;
					}
					int index = playing.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * For expandable lists, the manager's last status is read again. EXPANDED triggers a new
	 * expansion, and SAVED reloads with a 24 hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio83210_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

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
	 * Marks that the activity is being recreated with retained state. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast unless the service holds this list. State changes update the
	 * buttons, blink and title, and then redraw the list so row indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message;

			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows pause at once and resets the elapsed time before audio
					// arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped clears the title unless it is the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Paused starts the blinking time, and the Playing case stops it.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				int position = 0;
				if (seekBar != null) {
					// The seek position extra is formatted the same way as the ticker output.
					position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
				else {
					position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track placeholder. A non-empty text that arrives
				// while stopped is blanked unless the title already shows the placeholder.
				message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				if (message != null && message.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				} else {
					message = getString(R.string.no_track);
				}
				setTrackTitle(message);
			} else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				// Error messages from the service replace the track title.
				message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * LOADED and EXPANDED both adopt the manager's list, with repeat off and the stored shuffle
	 * mode, then sync it with the service and redraw. LOADED also saves the list back and
	 * refreshes the playback UI. NOT_LOADED falls back to expansion, and an ERROR with status
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean reassign = true;

			if ("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the swap, against the old list. It is false when unbound or when
				// the service is playing a different list, which keeps that list in place. That
				// makes the audioService uses under reassign non-null.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					reassign = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio83210_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (reassign) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale saved file is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					reassign = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio83210_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (reassign) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no list came back.
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	/**
	 * Runs in the background to check the cache against the files on disk. Complete entries with
	 * missing files are marked incomplete, and downloaded entries are completed or reset. Queued
	 * downloads restart when allowed, and row states follow the service. The result says whether
	 * anything changed, so onPostExecute redraws only then. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio83210 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean itemsUpdated = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheUsable = NetworkState.isAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing another list, AudioItem.empty() is compared
					// instead of the service's current item.
					AudioItem playingItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					itemsUpdated = false;
					// The loop checks isCancelled on each step, so onStop's cancel ends it between
					// rows.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A complete entry whose file is missing is marked incomplete. A
								// DOWNLOADED entry not yet complete is completed if its file exists,
								// and reset to NONE if not.
								if (cacheItem.complete) {
									if (!activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(uri, false);
										itemsUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsUpdated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart only for remote, non-live items and
								// only while downloads are allowed.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) && (!active || !currentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									itemsUpdated = true;
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (active && currentItem) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(uri,
											activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
									itemsUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									itemsUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file consistency part runs. Rows whose cache
					// entry already matches the disk are skipped.
					int count = activity.playlist.size();
					itemsUpdated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem result = activity.audioCacheService.getCacheItem(uri);
								if (result.complete) {
									if (activity.isCachedFile(result.fileName)) {
										continue;
									}
									activity.audioCacheService.setComplete(uri, false);
								} else {
									if (result.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFile(result.fileName)) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								itemsUpdated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return itemsUpdated;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * The list is redrawn only when the task was not cancelled, something changed and the list
		 * view exists.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {

			Boolean update = result;
			if (!isCancelled() && update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
