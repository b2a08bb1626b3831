/*
 * Drives a radio screen: a RecyclerView lists the playlist's stations, a control bar plays, pauses
 * and stops them, and menus offer refresh, share, shuffle, repeat, track info, downloads and
 * setting an item as a system sound. Playback runs in a bound AudioService, which this activity
 * feeds with its Playlist through intents. AudioServiceReceiver turns that service's local
 * broadcasts back into button, title, time and seek-bar updates. The playlist comes from
 * Radio87540_PlaylistManager, which loads the named JSON file or expands the resource track
 * arrays, passes the result through its static loaded-playlist slot and announces it with
 * broadcasts to PlaylistManagerReceiver. Services are bound and receivers registered in onStart
 * and released in onStop, and track-info lookups run in tasks whose callbacks post back to the
 * main-thread handler to fill a managed dialog.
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
import android.graphics.Color;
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
 * Acts as its own click listener for the control bar. It is also the item-click and context-menu
 * listener that refreshPlaylistView hands to PlaylistAdapter2, so row taps and long-press menus
 * arrive in onItemClick, onCreateItemContextMenu and onContextItemSelected below.
 */
public class Radio87540 extends MivorioActivity implements View.OnClickListener,
                                                           PlaylistAdapter2.ItemClickListener,
                                                           PlaylistAdapter2.ContextMenuListener {
	/**
	 * -1 means not yet resolved. onCreate fills it from AppLabels once, and both share paths use
	 * it to look up the app name when there is nothing better to share.
	 */
	int themeId = -1;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * These three values are both the pending sound type and the permission request code.
	 * requestSetAsSound passes the type straight to requestPermissions, and
	 * onRequestPermissionsResult switches on it to pick the RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The sound request waiting on a permission answer, kept in fields because the answer arrives
	 * in a later callback. -1 in either means nothing is pending, and every path that ends the
	 * request resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;

	/**
	 * Context-menu group ids. Each menu entry is added with one of these as its group and the
	 * playlist position as its item id, so onContextItemSelected recovers the action from
	 * getGroupId and the row from getItemId.
	 */
	private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
	private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ITEM_SHARE = 4;
	private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ITEM_PLAY_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_PLAY = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY_STREAMING = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_STOP_STREAMING = 18;
	private static final int CONTEXT_MENU_ITEM_REMOVE_OFFLINE = 19;

	/**
	 * Tint for the control bar icons and texts. It is replaced by applyToolbarColor, which
	 * onCreate calls with white so the theme's primary color is used until a swatch arrives.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;
	private int toolbarSwatchColor;

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * startProgressWhenReady remembers a spinner that was asked for before that item existed, so
	 * the menu can start it once created. Both survive recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Each flag gates both whether its entry is added to the long-press menu and whether selecting
	 * that entry is acted on.
	 */
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
	/**
	 * Phase of the paused-time blink; the blink runnable flips it on each run.
	 */
	private boolean blinkVisible = false;

	private MenuItem refreshMenuItem;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private static final String EVENT_NAME_BASE = "Radio";

	/**
	 * Last text written through setTrackTitle. It is kept even when the title view is missing, so
	 * it can be saved with the instance state and compared with the no-track text by the receiver.
	 */
	private String statusText;
	
	// Playlist stuff
	private boolean retainingInstance = false;
	private boolean playlistExpandable = false;
	
	/**
	 * The playlist this screen shows. After the service connects it may be the very object the
	 * service holds, so index, mode and state changes made here are then seen by the service too.
	 */
	private Playlist playlist;
	private CacheListener pendingLoader;
	
	// Audio stuff
	private AudioService audioService;
	private boolean autoPlayOnStart = false;
	private int autoPlayTrackIndex = -1;
	/**
	 * serviceBound is set once onServiceConnected runs. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind again while a connection is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheSyncTask cacheTask;
	
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids for the two managed dialogs used with showDialog, onCreateDialog and onPrepareDialog:
	 * one shows the gathered track info, the other is the spinner shown while it is fetched.
	 */
	private static final int CUSTOM_DIALOG_SHOW_TRACK_INFO = 2;
	private static final int CUSTOM_DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Named preferences shared by the shuffle and repeat settings under the keys PLAYLIST_MODE and
	 * REPEAT_MODE. They are kept apart from the per-activity preferences that hold the scroll
	 * position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in order of precedence: the stored preference, then this screen's
	 * playlist, then the service's, then SEQUENTIAL. A stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistOrderMode() {
		Playlist.ShuffleMode order = null;
		SharedPreferences prefs = getAudioPreferences();
		String storedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedOrder != null) {
			order = Playlist.ShuffleMode.valueOf(storedOrder);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * True only when the service is bound and plays a playlist that isSameAs this screen's. The
	 * receiver, the now-playing update and the prev/next buttons all gate on it, so another
	 * screen's playback does not drive these controls.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean activePlaylist = false;
		if (audioService != null && playlist != null) {
			activePlaylist = playlist.isSameAs(audioService.getPlaylist());
		}
		return activePlaylist;
	}
	
	/**
	 * Settings.System.canWrite exists from API 23. Before that, writing system settings needs no
	 * runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * PHONE_TYPE_NONE marks a device without a phone radio, which the ringtone checks treat as
	 * unable to ring. When TelephonyManager is not available, the device is treated as having a
	 * phone.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			phoneAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return phoneAvailable;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * When the menu already exists, the refresh item's action view is expanded to show progress.
	 * Otherwise the request is recorded in startProgressWhenReady, and onCreateOptionsMenu replays
	 * it.
	 */
	private void startRefreshIndicator() {
		boolean deferIndicator;
		if (refreshMenuItem != null) {
			deferIndicator = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			deferIndicator = true;
		}
		startProgressWhenReady = deferIndicator;
	}
	
	/**
	 * Collapses the spinner if present and always drops any deferred request, so a menu created
	 * later will not show progress.
	 */
	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Refreshes the control bar from the service only while this screen's playlist is the active
	 * one. The title is written only when trackTitleView is null, which is how playTrack forces a
	 * new title. A position of -1 shows "0:00". While playing, it posts progressRunnable a second
	 * later, and that runnable keeps reposting itself until playback stops.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isCurrentPlaylistActive()) {
			// audio based things
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPos = audioService.getPosition();
				setCurrentTimeText((currentPos != -1) ? TimeFormatter.format(currentPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Shows exactly one of play and pause: pause only when playing is true and this screen's
	 * playlist is active, play otherwise. The buttons are looked up lazily because the control bar
	 * comes from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean activePlaylist = (playing && isCurrentPlaylistActive());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((activePlaylist) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((activePlaylist) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument. A back press
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Stores the request first, since the permission answer arrives later in
	 * onRequestPermissionsResult. With WRITE_EXTERNAL_STORAGE already granted, it sets the sound
	 * at once and clears the pending pair. Otherwise it asks for the permission with the sound
	 * type as request code. When the system says a rationale should be shown, it first shows an
	 * explanatory dialog, and declining or cancelling that dialog clears the pending pair.
	 */
	private void requestSetAsSound(int soundType, int item) {
		pendingPermissionType = soundType;
		pendingPermissionItem = item;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionType is read here rather than soundType, but both
							// hold the same value set above.
							ActivityCompat.requestPermissions(Radio87540.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Maps request codes to RingtoneManager types, e.g.
			// REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION (2) becomes TYPE_NOTIFICATION.
			switch (soundType) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
				setItemAsSound(item, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
				setItemAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
				setItemAsSound(item, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the user to allow modifying system settings. On OK it opens this package's
	 * write-settings screen. The answer returns through onActivityResult with
	 * REQUEST_WRITE_SETTINGS, which uses the stored pair to continue with requestSetAsSound.
	 * Cancel or dismissal clears the pair.
	 */
	private void requestWriteSettings(int soundType, int item) {
		pendingPermissionType = soundType;
		pendingPermissionItem = item;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Checks run in order, and the first failure shows a toast and stops: storage must be mounted,
	 * a playlist must exist, the index must be valid, the item must not be a live stream, and a
	 * ringtone needs a phone radio. The actual work is handed to SetRingtoneService with the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int item, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reuses a single Toast, so a quick series of shuffle or repeat messages replaces the visible
	 * text instead of queueing. Null or empty text is ignored.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Writes the mode into this screen's playlist and into the service's playlist, which may be
	 * the same object. It then persists the mode under PLAYLIST_MODE with a synchronous commit, so
	 * getPlaylistOrderMode reads it back at once. A null or empty message skips the toast, as the
	 * options menu uses it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service is told through its setter and the
	 * value is stored under REPEAT_MODE.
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
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Color.WHITE means no usable swatch. The color is then taken from the toolbar theme's primary
	 * color, and if no toolbar theme is set, toolbarColor keeps its previous value. The accent
	 * starts as toolbarColor and is replaced by the theme's secondary color when a theme exists.
	 * The result tints play, pause and stop with SRC_IN, which keeps each icon's shape but
	 * replaces its color, and colors the title and time texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == Color.WHITE) {
			int th = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (th != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, th));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}
		
		toolbarAccentColor = toolbarColor;
		int th = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (th != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, th), toolbarColor);
		}
		
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(toolbarColor);
		}

		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(toolbarColor);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A white swatch leaves the control bar background untouched; the toolbar color is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != Color.WHITE) {
			toolbarSwatchColor = swatchColor;
			LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(toolbarColor);
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the greatest
	 * acceptable age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second of these triggers
	 * expandPlaylist.
	 */
	private void requestPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.action.LOAD",
                                   null, this, Radio87540_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87540_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. A playlist built here
	 * without tracks carries the path, source, shuffle mode, repeat OFF and owner class, and it is
	 * placed in the manager's static slot before the service starts. The service receives only
	 * resource ids for files, titles, descriptions and types, and SAVE_AFTER_EXPANDING asks for
	 * the result to be saved under the same file name. The spinner started here stops on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio87540_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio87540/radio_playlist_66";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrderMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio87540_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87540_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87540_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87540_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87540_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87540_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks for the JSON file
	 * to be written. The slot is filled before startService, so it holds this playlist by the time
	 * the service handles the intent.
	 */
	private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.action.SAVE", null,
                this, Radio87540_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87540_playlist.json");
        Radio87540_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Scrolls to the row saved by saveListState, or to the top when none was saved. It uses the
	 * activity's private preferences, not the audio ones.
	 */
	private void restoreScrollPosition() {
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			int index = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row so a later refresh or visit returns to it. NO_POSITION,
	 * returned when no row is fully visible, is stored as 0. The playback state and current index
	 * are stored alongside when a playlist exists.
	 */
	private void saveListState() {
		LinearLayoutManager manager = layoutManager;
		if (manager != null) {
			// save state to restore later
			int index = manager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor edit = p.edit();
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

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position. Auto-play is attempted once both playlist and service exist: an
	 * explicit autoPlayTrackIndex wins over autoPlayOnStart's first track. Either one starts only
	 * when the service is stopped, or paused on another playlist, so playback that is playing or
	 * paused on this playlist is left alone. While the service is unbound, the flags stay set and
	 * onServiceConnected applies the same rule.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio87540));
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			// For example, a launch intent with AutoPlayTrack 3 while the service is stopped plays
			// index 3. The index is reset to -1 whether or not it played.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				// No auto play track given, start from the first track
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	// The track-info steps the Radio87540TrackInfoListener and
	// Radio87540ShowInfoRunnable helpers call by name.
	void stopTrackInfoLoading() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		// The station's own track-info code has no step here.
	}

	/**
	 * Posts to handler so the dialog work runs on the main thread, whichever thread the callback
	 * ran on. With metadata, the title becomes the item title, a blank line and the song title,
	 * e.g. "Station A" and "Song B" give "Station A", an empty line, then "Song B". The stream
	 * section lists status, listeners, peak, maximum and bitrate. Artist, album and year are
	 * blanked so onPrepareDialog hides those sections for a stream.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// The comparison with StreamMetadata.empty() is by reference, so it matches
					// the placeholder that onFailure and the lastBadHtml path pass in.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status is shown as online, zero as offline.
						int onOrOff = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcast += getString(onOrOff) + newline;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcast;
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(CUSTOM_DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text for an item: the title, then in parentheses whichever of album, artist
	 * and year are present, comma-separated in that order. For example, title "Song", artist
	 * "Band" and year "1999" with no album give "Song (Band, 1999)". A remote item gets its uri
	 * appended after a space, and an item without a title falls back to its uri. The result is
	 * always wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlaying += artist;
							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else {
							if (hasYear) {
								nowPlaying += year;
							}
						}
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	
    /**
     * Marks the track current, then hands this playlist to the service and starts it with a play
     * intent carrying the index. Using startService keeps playback going apart from this
     * activity's binding. The item is looked up through the adapter, so only the current index
     * moves before refreshPlaylistView has set an adapter or while the service is not bound.
     */
    private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
    	PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
    	AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 3;
    		audioService.setAutoPlay(false);

    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
           	intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes updateNowPlaying write the new track's title.
            trackTitleView = null;

            // In the bind branch, onServiceConnected runs the now-playing update once the
            // connection is made.
            if (!serviceBound) {
            	bindRequested = true;
            	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
        		updateNowPlaying();
            }
    	}
    }
	
	/**
	 * Connection for AudioService. On connect it takes the service from the binder, updates the
	 * bar, starts the blink when paused, and reconciles playlists. If the service already holds a
	 * non-empty playlist that isSameAs ours, this screen adopts that object so both share one
	 * state. If the service holds a different playlist, it is left alone. If it holds none or an
	 * empty one, ours is sent. Pending auto-play then follows the same stopped-or-paused-elsewhere
	 * rule as refreshPlaylistView.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;
			
			// Set up audio stuff
			updateNowPlaying();
			if (audioService != null && isCurrentPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				// We need to send our playlist with the play or pause request,
				// unless the playlist is already the current active one
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean needUpdate = true;
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// If the service has an active playlist, get a copy
					// for our use
					boolean playlistDataUpdated = playlist.isSameAs(currentPlaylist);
					if (playlistDataUpdated) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
					needUpdate = false; 
				}

				if (needUpdate) {
					audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrackIndex >= 0) {
					if (canStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connection for AudioCacheService. On connect it switches the service to audio_cache.dat and
	 * then merges Radio87540_cache.dat into it, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio87540_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Disconnect also drops pendingLoader, so nothing is left pointing at a loader tied to
			// the lost connection.
			cacheBound = false;
			pendingLoader = null;
		}
	};
	

	/**
	 * Receives the audio service's local broadcasts; every action is ignored unless this screen's
	 * playlist is the active one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!isCurrentPlaylistActive()) {
				return;
			}
			// STATE_CHANGED carries the new PlaybackState by name. Stopped resets the seek bar,
			// time and buttons, and clears the title unless it already shows the no-track text.
			// Playing refreshes the bar, Paused starts the time blink, and Preparing shows the
			// service's now-playing text and resets the time. Stopped, Playing and Preparing stop
			// the blink and leave the time visible. The list is then redrawn so rows reflect the
			// new state.
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
				switch (newState) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkHandler != null && currentTimeView != null) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinkHandler != null && currentTimeView != null) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkHandler != null && currentTimeView != null) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null){
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				RecyclerView.Adapter ad = recyclerView.getAdapter();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it as it was.
				String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		
		}
	}
	
	/**
	 * Polls the service once a second while it plays. Each run shows the position, or "0:00" when
	 * it is -1, and reposts itself through the seek bar or, when that is missing, through the time
	 * view. Once isPlaying is false it stops reposting, and updateNowPlaying starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Update progress bar
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
    /**
     * Each run flips the time view between visible and invisible. The receiver starts the timer on
     * pause, and after stopping it sets the view back to VISIBLE because it may be left hidden
     * mid-blink.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
            	currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_NAME_BASE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87540_activity_title);
	}

	/**
	 * statusText is written before the view check, so the text survives in the saved state even
	 * when the view is missing.
	 */
	private void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}

	/**
	 * The time view is looked up lazily and cached. Unlike the title view and seek bar, onStop
	 * does not clear it.
	 */
	private void setCurrentTimeText(String currentTimeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(currentTimeText);
    	}
	}

	/**
	 * Lowercases EVENT_NAME_BASE and appends "_event", so "Radio" gives "radio_event".
	 */
	private static String getEventName() {
		return (EVENT_NAME_BASE.toLowerCase() + "_event");
	}

	/**
	 * Contents of the track-info dialog. They are filled before showDialog and read by
	 * onPrepareDialog. They are also saved and restored with the instance state, so the dialog
	 * shows the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before the spinner dialog is shown because
	 * onPrepareDialog starts the task from it, and cleared when the task reports or is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	
	/**
	 * Wires the control bar, the list and the saved state, then decides where the playlist comes
	 * from. The stub is inflated before the buttons are looked up, because they live in the
	 * inflated layout. The saved flags are restored before the playlist decision, because that
	 * decision reads showingTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87540_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// setInflatedId(NO_ID) keeps the id the inflated layout's root already has, instead of
			// giving it a new one.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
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
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
		// spares layout passes when rows are redrawn.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppLabels.getThemeId(this);
		}

		boolean trackInfoShown = false;
		// Restores the dialog and flag state saved in onSaveInstanceState. trackInfoShown also
		// becomes true when a fetch was in progress, so the playlist request below treats both
		// cases alike.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
                trackInfoShown = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play index from the intent is honoured only on a fresh start, so rotating
            // the screen does not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
		
		// A fresh launch not opened from the notification asks for the first track to play once
		// the playlist and service are both ready. Recreation and notification launches leave
		// playback as it is.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is idle, an expandable playlist is requested from its saved file. The
        // accepted age is one day (24*60*60*1000 = 86,400,000 ms), or 0 when a track-info dialog
        // was up. A fixed playlist is instead built directly from the resource arrays and shown at
        // once. If the manager is busy, its later broadcast supplies the playlist; only the
        // expandable flags are recomputed, on a fresh start, and the spinner starts if it is
        // expanding.
        if (!Radio87540_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87540_track_types, R.array.Radio87540_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylist((showingTrackInfo || trackInfoShown) ? 0 : (24 * 60 * 60 * 1000));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio87540/radio_playlist_66";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio87540_track_files,
                        R.array.Radio87540_track_titles, R.array.Radio87540_track_descriptions,
                        R.array.Radio87540_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrderMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87540_track_types, R.array.Radio87540_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio87540_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// White selects the theme's primary color for the controls until onToolbarSwatchReady
		// supplies a swatch.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private int displayRotation = -1;
	
	/**
	 * A live-stream uri equal to this is not queried again; onPrepareDialog shows the info with
	 * empty metadata instead. It is saved in the bundle under LastBad7Html and restored in
	 * onCreate.
	 */
	volatile String lastBadHtml;

	/**
	 * Receives stream metadata for a live item. A failure still opens the dialog with
	 * StreamMetadata.empty(), so the title and description are shown without the stream section. A
	 * cancel is left alone here.
	 */
	private class TrackInfoCallback implements StreamInfoTask.DownloadListener2 {

		private final AudioItem item;
		
		public TrackInfoCallback(AudioItem item) {
			this.item = item;
		}
		
		@Override
		public void onMetadata(final StreamMetadata metadata) {
			showTrackInfo(item, metadata);
		}

		@Override
		public void onFailure(final String url, final int code) {
			showTrackInfo(item, StreamMetadata.empty());
		}

		@Override
		public void onCancelled() {
		}

	}

	/**
	 * Receives file tags for an asset or remote track. Clearing the task fields first lets a new
	 * request start. The dialog work is posted to the main thread, and null tags blank artist,
	 * album and year so those sections are hidden.
	 */
	private class TrackTagsCallback implements TrackInfoListener {

		private final AudioItem item;
		
		public TrackTagsCallback(AudioItem item) {
			this.item = item;
		}
		
		@Override
		public void onTrackInfo(final TrackInfo tags) {
			trackInfoTask = null;
			gettingTrackInfoItem = null;

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = item.title;
						if (tags != null) {
							trackInfoArtist = tags.artist;
							trackInfoAlbum = tags.album;
							trackInfoYear = tags.year;
						} else {
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
						}
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						trackInfoShoutcast = "";
						showingTrackInfo = true;
						showDialog(CUSTOM_DIALOG_SHOW_TRACK_INFO);
					}
				});
			}
		}

		/**
		 * On cancel only the spinner is removed, and no info dialog is shown.
		 */
		@Override
		public void onCancelled() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}

	}
	
	/**
	 * The running fetch, whichever of StreamInfoTask, AssetInfoTask or RemoteInfoTask started it.
	 * It is kept so the spinner's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A null address is never new; any other address is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String htmlAddress) {
		return (htmlAddress != null && !htmlAddress.equals(lastBadHtml));
	}
	
	/**
	 * Saves the dialog state restored in onCreate. The scroll offset is read from the live dialog
	 * only while it is showing; otherwise it is not written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Handles the control bar. Play hands this playlist to the service and starts it at the
	 * playlist's current index, or at 0 without a playlist. Pause and stop only send the service's
	 * action. Prev and next go to the service when this playlist is active; otherwise they just
	 * move this playlist's cursor and redraw the rows without playing.
	 */
	@Override
	public void onClick(View v) {
		if (null == v) {
			return;
		}

    	switch (v.getId()) {
    		case R.id.play:
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;

    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                	intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                	intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
    		    	startService(intent);

    		    	getEventName();
    		    	getActivityTitleForAnalytics();
    		    	Analytics.logEvent("Radio", "Play", "Radio87540");
	    		}
    			break;
    		case R.id.pause:
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(intent);
    			}
    			break;
    		case R.id.stop:
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(intent);
    			}
    			break;
    		// isCurrentPlaylistActive being true guarantees audioService is not null in this
    		// branch.
    		case R.id.prev:
    			if (isCurrentPlaylistActive()) {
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
    			break;
    		case R.id.next:
    			if (isCurrentPlaylistActive()) {
    				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(intent);
    			} else  {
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
    		// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode, so a
    		// stored preference wins over the playlist field.
    		case R.id.indicator_shuffle:
    			if (getPlaylistOrderMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    			break;
    		case R.id.indicator_repeat:
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or a
    			// null mode it counts as OFF, so the first tap gives ONE_TRACK.
    			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
    					? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    			break;
    	}
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returning from the write-settings screen re-checks the grant rather than trusting
	 * resultCode. If access is granted and a request is pending, it goes on to requestSetAsSound,
	 * which handles the storage permission next. If not granted, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					requestSetAsSound(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type stored by requestSetAsSound. A grant sets the pending
	 * item; a denial, or an empty result array as after an interrupted request, does nothing. The
	 * pending pair is cleared on every path, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}
    
    /**
     * Keeps the share item as an always-shown action when sharing is allowed. Keeps the refresh
     * item only when needRefreshAction is set, then starts any deferred spinner. Finally passes
     * the inflater on to the superclass.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionAllowed) {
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
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Handle item selection
		boolean consumed = false;
	    switch (item.getItemId()) {
	    	case R.id.goto_current_track: {
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		consumed = true;
	    		break;
	    	}
	    	// Saving the scroll position first lets the rebuilt list return to the same row when
	    	// refreshPlaylistView restores it.
	    	case R.id.refresh: {
	    		saveListState();
	    		expandPlaylist();
	    		getEventName();
	    		getActivityTitleForAnalytics();
		    	Analytics.logEvent("Radio", "Refresh", "Radio87540");
	    		consumed = true;
	    		break;
	    	}
	    	// Prefers the service's now-playing text, skipping the no-track placeholder, and
	    	// appends the stream uri for a remote current item. Without a service track it formats
	    	// this playlist's current item. When nothing is found it shares the app name.
	    	case R.id.share: {
	    		String nowPlaying = "";
		    	if (audioService != null && audioService.hasTrack()) {
		    		String s = audioService.getNowPlayingText();
		    		if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
		    			nowPlaying = getString(R.string.listening_to, s);
		    		}
		    		AudioItem item1 = audioService.getCurrentItem();
		    		if (item1 != null && item1.isRemote()) {
		    			nowPlaying += (nowPlaying.length() > 0) ? " " : "";
		    			nowPlaying += item1.uri;
		    		}
		    	} else if (playlist != null && playlist.getCurrentIndex() != -1){
		    		AudioItem item1 = playlist.getCurrentItem();
		    		nowPlaying = formatNowPlaying(item1);
		    	}
		    	if (nowPlaying.length() == 0) {
		    		nowPlaying = getString(R.string.listening_to, AppLabels.getAppName(this, themeId));
		    	}
		    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    	sendIntent.setType("text/plain");
		    	sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		    	startActivity(sendIntent);
	    		consumed = true;
	    		break;
	    	}
	        case R.id.stop: {
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    		consumed = true;
	    		break;
	        }
	    	// The shuffle entries leave consumed false, so the superclass also receives the
	    	// selection after the mode is set.
	    	case R.id.shuffle_mode_off: {
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		consumed = false;
	    		break;
	    	}
	    	case R.id.shuffle_mode_on: {
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		consumed = false;
	    		break;
	    	}
	    	// Repeat entries count as handled only when a playlist exists; otherwise the
	    	// superclass gets the item.
	    	case R.id.repeat_mode_off: {
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			consumed = true;
	    		}
	    		break;
	    	}
	    	case R.id.repeat_mode_single: {
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			consumed = true;
	    		}
	    		break;
	    	}
	    	case R.id.repeat_mode_all: {
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			consumed = true;
	    		}
	    		break;
	    	}
	    	default: {
	    		break;
	    	}
	    }

	    if (!consumed) {
	    	consumed = super.onOptionsItemSelected(item);
	    }
	    
		return consumed;
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87540");
	}

	/**
	 * Builds the long-press menu for a valid row. Every entry uses its action as the group id and
	 * the row position as the item id. Track info is offered only when the item exists, and the
	 * ringtone entry also requires a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(CONTEXT_MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * itemId carries the playlist position set in onCreateItemContextMenu. -1 marks an entry not
	 * made there, so it goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

    	int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
		case CONTEXT_MENU_ITEM_PLAY:
		case CONTEXT_MENU_ITEM_PLAY_STREAMING: {
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
	    	Analytics.logEvent("Radio", "Play", "Radio87540");
			break;
		}
		// Queues a download that starts playback when done. The play intent targets AudioService
		// with the index, player type 3, playlist id, manager preference prefix and title. It also
		// carries a PendingIntent that can reload this playlist's file. The bound cache service
		// receives the download directly; otherwise the cache service is started with a DOWNLOAD
		// intent carrying the same PendingIntent.
		case CONTEXT_MENU_ITEM_PLAY_DOWNLOAD: {
			if (playlist == null) {
				break;
			}
    		AudioItem item1 = playlist.getItem(itemId);
    		if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream()) {
    			break;
    		}

    		// Two separate RequestCodes ids are used, one for the play PendingIntent and one for
    		// the playlist-load PendingIntent. With flags 0, PendingIntents that have an equal
    		// intent and the same request code are reused, so distinct codes keep each download's
    		// intents apart.
    		int requestCode = RequestCodes.next();
			Playlist currentPlaylist = playlist;
			String itemTitle = item1.title;
	    	Intent data = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
            data.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
            data.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
                data.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            data.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                          Radio87540_PlaylistManager.getPreferencesPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
                data.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", itemTitle);
            }
            Intent serviceIntent = Radio87540_PlaylistManager.createLoadIntent(this, "Radio87540_playlist.json");
	    	data.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
	    			PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
	    	
	    	PendingIntent notifyIntent = PendingIntent.getService(this, requestCode, data, 0);
	    	if (notifyIntent == null) {
	            Toast.makeText(this,
	                    R.string.error_unable_to_start_audio_service,
	                    Toast.LENGTH_LONG).show();
	            break;
	    	}
			if (audioCacheService != null) {
				audioCacheService.download(item1.uri, false, true, notifyIntent);
			} else {
	    		intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
	    				getApplicationContext(), AudioCacheService.class);
	            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
	            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
	            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", notifyIntent);
	            startService(intent);
			}
			getEventName();
			getActivityTitleForAnalytics();
	    	Analytics.logEvent("Radio", "Play", "Radio87540");
			break;
		}
		// Plain download without auto-play, skipped for live streams and for items that are not
		// downloadable. A bound cache service is asked directly; otherwise the service is started
		// with the uri.
		case CONTEXT_MENU_ITEM_DOWNLOAD: {
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
					if (audioCacheService == null) {
		    			intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
		    					getApplicationContext(), AudioCacheService.class);
		                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
		                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
		                startService(intent);
					} else {
						audioCacheService.requestDownload(item1.uri);
					}
				}
			}
			break;
		}
		// Deletes the offline copy through the bound service or, when unbound, through a DELETE
		// intent.
		case CONTEXT_MENU_ITEM_REMOVE_OFFLINE: {
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 == null) {
					break;
				}
	    		if (audioCacheService != null) {
	    			audioCacheService.deleteDownload(item1.uri);
	    		} else {
	    			intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
	    					getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item1.uri);
	                startService(intent);
	    		}
			}
			break;
		}
		// Cancelling works only through a bound cache service; when unbound, the selection is
		// consumed without effect.
		case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD: {
			if (playlist != null && audioCacheService != null) {
	    		AudioItem item1 = playlist.getItem(itemId);
	    		if (item1 != null) {
	    			audioCacheService.cancelDownload(item1.uri);
	    		}
			}
			break;
		}
		// Rewinds rather than stops. For the track currently active in the service, both the
		// service position and the cached progress are reset to 0; for any other track only the
		// cached progress is. The rows are redrawn only when something was reset.
		case CONTEXT_MENU_ITEM_STOP_STREAMING: {
			boolean doRefresh = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					doRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					doRefresh = true;
				}
				if (doRefresh) {
					RecyclerView.Adapter ad = recyclerView.getAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Pause and stop act only on the row that is the current track of the active playlist;
		// other rows are ignored.
		case CONTEXT_MENU_ITEM_PAUSE: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case CONTEXT_MENU_ITEM_STOP: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		// The item is stored before showDialog because onPrepareDialog for the spinner starts the
		// fetch from gettingTrackInfoItem.
		case CONTEXT_MENU_ITEM_TRACK_INFO: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
		    		gettingTrackInfoItem = audioItem;
					showDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		// Write-settings access is checked first, then storage permission inside
		// requestSetAsSound. Each step resumes the next through the stored pending pair.
		case CONTEXT_MENU_ITEM_RINGTONE: {
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestSetAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
				} else {
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
				}
			}
			break;
		}
		case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSetAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
				} else {
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
				}
			}
			break;
		}
		case CONTEXT_MENU_ITEM_ALARM_SOUND: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSetAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
				} else {
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
				}
			}
			break;
		}
		// Shares the selected row's formatted text. Toasts explain a missing item or playlist, and
		// in those cases no share sheet opens.
		case CONTEXT_MENU_ITEM_SHARE: {
			if (shareAllowed) {
				intent = null;
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null) {
						String nowPlaying = formatNowPlaying(item1);
				    	if (nowPlaying.length() == 0) {
				    		nowPlaying = getString(R.string.listening_to, AppLabels.getAppName(this, themeId));
				    	}
				    	intent = new Intent(Intent.ACTION_SEND);
				    	intent.setType("text/plain");
				    	intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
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
	
	/**
	 * Creates the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. OK and
	 * cancel both clear showingTrackInfo. The spinner's cancel stops a running fetch and calls
	 * removeDialog, so the next request creates a fresh spinner.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CUSTOM_DIALOG_SHOW_TRACK_INFO: {
			// Create the dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
			break;
		}
		case CUSTOM_DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog2 = new ProgressDialog(this);
			dialog = dialog2;
			String message = getString(R.string.getting_track_info);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
					}
				}

			};

			dialog2.setMessage(message);
			dialog2.setIndeterminate(true);
			dialog2.setOnCancelListener(cancelListener);
			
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
	 * Runs before every showing of a managed dialog, including when the activity restores one
	 * after recreation. For the info dialog, each of artist, album, year, stream and description
	 * is shown with heading, divider and text when non-empty, and hidden entirely otherwise. For
	 * the spinner it starts the fetch for gettingTrackInfoItem, so a spinner restored after
	 * rotation begins fetching again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		boolean scrollTo = false;
		switch (id) {
		case CUSTOM_DIALOG_SHOW_TRACK_INFO: {
			if (showingTrackInfo && trackInfoView != null) {
				View v = null;
				TextView t = null;
				
				// An empty title falls back to the track_has_no_title string.
				t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					t.setText(title);
				}
				
				v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						// The saved scroll offset is reapplied only when a description is shown.
						scrollTo = true;
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case CUSTOM_DIALOG_GETTING_TRACK_INFO: {

			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams are queried for stream metadata unless their uri equals
				// lastBadHtml. In that case the dialog opens straight away with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						 gettingTrackInfoItem = item;
						 StreamInfoTask task = new StreamInfoTask(new TrackInfoCallback(item));
						 trackInfoTask = task;
						 task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoListener callback = new TrackTagsCallback(item);
					// Assets are opened from the app's assets under the playlist folder: folder
					// "radio" and file "a.mp3" give "radio/a.mp3", while a null or empty folder
					// uses the file name alone. A failed open clears the fetch state and shows a
					// toast with the uri.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String mediaFile = (folder == null || "".equals(folder)) ? filename : (folder + "/" + filename);
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaFile)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showToast(getString(R.string.could_not_access_asset_file, item.uri));
									}
								});
							}
						}
					} else {
						// Other tracks are read by uri in RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, only a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showToast(getString(R.string.no_track_info_available));
						}
					});
				}
			}
			
			break;
		}
		default: {
			break;
		}
		}

		// The scroll is posted so it runs after the dialog has laid out its content, when scrollTo
		// has a height to move within.
		if (scrollTo) {
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
		
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the audio service with a START intent and player type 3, and binds the cache service
	 * unless it is already bound. Then registers the three local receivers. Each receiver is
	 * created only when its field is null, and onStop resets the field after unregistering, so a
	 * start never registers twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested){
			bindRequested = true;
			// Start the audio service if it isn't already running
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Cancels a running fetch and drops the fetch item and service reference before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On return to a stopped screen, an expandable playlist is refreshed. Status EXPANDED rebuilds
	 * it from resources again, and SAVED asks for the file with a one-day limit (1000*60*60*24 =
	 * 86,400,000 ms). Other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio87540_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					requestPlaylist(1000 * 60 * 60 * 24);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Saving on pause keeps the scroll row even if the process is ended while stopped.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, then cancels the cache task. It
	 * unbinds both services and clears bindRequested, so the next onStart binds again. It
	 * unregisters the receivers and drops the title and seek-bar views, so they are looked up
	 * afresh. stopRefreshIndicator also clears the deferred flag.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio87540_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Stop any cache services
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		
		stopRefreshIndicator();
	}

	/**
	 * A file counts as cached only when the cache service is bound, the name is non-empty and the
	 * service's path for it exists on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

    /**
     * Reconciles cache entries for every playlist item in the background. It returns true when any
     * entry changed, which makes onPostExecute redraw the rows. Cancellation is checked before
     * each item, and a cancelled task redraws nothing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio87540 activity;
        
        @Override
        protected Boolean doInBackground(Object... parameters) {
        	Playlist p = activity.playlist;
        	boolean result = false;
        	if (p != null && activity.audioCacheService != null) {
        		boolean onAnything = NetworkState.isConnected();
        		// With the audio service known, entries are checked against files on disk and
        		// against playback. Only the item that is current in the active playlist is set to
        		// PLAYING, STREAMING or PAUSED here.
        		if (activity.audioService != null) {
        			boolean activePlaylistFound = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        			// When the service plays another playlist, the current track is
        			// AudioItem.empty(), so the comparison below is against a placeholder rather
        			// than a real track.
        			AudioItem currentTrackInService = activePlaylistFound ? activity.audioService.getCurrentItem() : AudioItem.empty();
        			int itemCount = activity.playlist.size();
        			for (int i = 0; i < itemCount && !isCancelled(); i ++) {
        				AudioItem item = activity.playlist.getItem(i);
        				if (item != null) {
        					String url = item.uri;
        					boolean currentTrackInPlaylist = item.isSameAs(currentTrackInService);
        					if (activity.audioCacheService.isInCache(url)) {
        						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
        						if (cacheItem.complete) {
        							// A complete entry stays complete only with its file on disk.
        							// Otherwise it is marked incomplete.
        							if (!activity.hasCachedFile(cacheItem.fileName)) {
        								activity.audioCacheService.setComplete(url, false);
        								result = true;
        							}
        						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
        							// A DOWNLOADED entry becomes complete under the same file
        							// condition. Otherwise it is reset to NONE.
        							if (activity.hasCachedFile(cacheItem.fileName)) {
        								activity.audioCacheService.setComplete(url, true);
        							} else {
        								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
        							}
        							result = true;
        						}
        						// QUEUED items are requested again only when the network is
        						// connected and the item is a downloadable non-stream. PLAYING or
        						// STREAMING entries for anything but the active current track are
        						// set to STOPPED.
        						CacheItem.CacheState itemStatus = cacheItem.state;
        						if (onAnything && itemStatus == CacheItem.CacheState.QUEUED) {
        							if (item.isDownloadable() && !item.type.isLiveStream()) {
        								activity.audioCacheService.requestDownload(item.uri);
        							}
        						} else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
        								&& (!activePlaylistFound || !currentTrackInPlaylist)) {
        							activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
        							result = true;
        						}
        					}
        					// The active current track takes its state from the service: STREAMING
        					// or PLAYING while playing, PAUSED while paused. A stopped service
        					// leaves the entry as it was.
        					if (activePlaylistFound && currentTrackInPlaylist) {
        						if (activity.audioService.isPlaying()) {
        							if (activity.audioService.isStreaming()) {
        								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
        							} else {
        								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
        							}
        							result = true;
        						} else if (activity.audioService.isPaused()) {
        							activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
        							result = true;
        						}
        					}
        				}
        			}
        		} else {
        			// Without the audio service, only the disk check runs. A complete entry with
        			// its file is skipped, and one without its file becomes incomplete. A
        			// DOWNLOADED entry becomes complete or NONE, and any other state is skipped.
        			int itemCount = activity.playlist.size();
        			for (int i = 0; i < itemCount && !isCancelled(); i ++) {
        				AudioItem item = activity.playlist.getItem(i);
        				if (item != null) {
        					String url = item.uri;
        					if (activity.audioCacheService.isInCache(url)) {
        						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
        						if (cacheItem.complete) {
        							if (activity.hasCachedFile(cacheItem.fileName)) {
        								continue;
        							}
        							activity.audioCacheService.setComplete(url, false);
        						} else {
        							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
        								continue;
        							}
        							if (activity.hasCachedFile(cacheItem.fileName)) {
        								activity.audioCacheService.setComplete(url, true);
        							} else {
        								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
        							}
        						}
        						result = true;
        					}
        				}
        			}
        		}
        	} else {
                if (activity.playlist != null) {
                	AudioCacheService service = activity.audioCacheService;
                }
        	}
            return result;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
            	RecyclerView.Adapter ad = activity.recyclerView.getAdapter();
            	if (ad != null) {
            		ad.notifyDataSetChanged();
            	}
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Applies playlists delivered by the manager through its static slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// update is computed before playlist is replaced, so it compares the service's
        		// playlist with the old one. It is true when the service has none or holds the
        		// same one, and false when unbound.
        		boolean update = (audioService != null) ?
        				audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist) : false;
        		
        		// A loaded playlist always starts with repeat OFF and takes the stored or
        		// inherited shuffle mode.
        		Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffle = getPlaylistOrderMode();

        		// Keep track of active queue position when replacing
        		// playlist
        		Playlist loadedPlaylist = Radio87540_PlaylistManager.getLoadedPlaylist();
        		if (loadedPlaylist != null) {
        			playlist = loadedPlaylist;
        			
        			// Firstly copy any current playlist options to new one
        			playlist.repeatMode = repeat;
        			playlist.shuffleMode = shuffle;

        			Playlist newPlaylist = playlist;
            		if (audioService != null && newPlaylist != null) {
						// If we have an active playlist in the audio service
						Playlist oldPlaylist = audioService.getPlaylist();
						boolean sameTracks = true;
						// When the service already holds a playlist that isSameAs the new one but
						// is not isEqualTo it, the current position is carried over. The old index
						// is kept if it still points at the service's current item; otherwise the
						// item is searched by indexOf, then by uri. For example, if old index 2 no
						// longer matches and the current item sits at index 4 of the new list,
						// index 4 is set. A search that finds nothing leaves the index unchanged.
						if (oldPlaylist != null) {
							Playlist.ensureInitialized();
	        				if (!oldPlaylist.isEqualTo(newPlaylist)) {
	        					// The playlists contain the same track data,
	        					// keep the current track position
	        					sameTracks = oldPlaylist.isSameAs(newPlaylist);
	        					if (sameTracks) {
		        					int currentTrackIndex = oldPlaylist.getCurrentIndex();
		        					if (currentTrackIndex == -1 || !AudioItem.areSame(
									oldPlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
	        							// If the current index is incorrect,
										// try to find the index of the current
										// item
		        						AudioItem currentTrack = audioService.getCurrentItem();
		        						if (currentTrack != null) {
		        							currentTrackIndex = newPlaylist.indexOf(currentTrack);
		        							if (currentTrackIndex == -1) {
		        								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
		        							}
		        						} else {
		        							currentTrackIndex = -1;
		        						}
		        					}
		        					if (newPlaylist.isValidIndex(currentTrackIndex)) {
			        					newPlaylist.setCurrentIndex(currentTrackIndex);
		        					}
	        					}
	        				}
	        				// When the tracks match, the new playlist takes the service's playback
	        				// state and replaces the service's playlist. A playlist with different
	        				// tracks is not pushed here.
	        				if (sameTracks) {
	        					newPlaylist.playbackState = audioService.getState();
	        				}
						}
						if (sameTracks) {
							audioService.setPlaylist(newPlaylist);
		        			audioService.playerType = 3;
						}
					}
    			
	       			// The view is refreshed, which may start auto-play, and the playlist is saved
	       			// back to its file.
	       			refreshPlaylistView();
	        		savePlaylist();

	        		// The earlier update decision can push the new playlist even when its tracks
	        		// differ from what the service held before. This happens as long as the
	        		// service held this screen's old playlist or none.
	        		if (update) {
	        			audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
	        		}

	        		updateNowPlaying();
					if (audioService != null && isCurrentPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
        		}
        	} else if ("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved file could be used, so the playlist is rebuilt from resources.
            	expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same merge as PLAYLIST_LOADED, except that nothing is saved here because the
            	// expand request asked for saving. The refresh spinner is stopped at the end even
            	// when no playlist arrived.
            	boolean update = (audioService != null) ? 
            			audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
					playlist) : false;

        		Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffle = getPlaylistOrderMode();

        		// Keep track of active queue position when replacing
        		// playlist
        		Playlist newPlaylist = Radio87540_PlaylistManager.getLoadedPlaylist();
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
        			
        			// Firstly copy any current playlist options to new one
        			newPlaylist.repeatMode = repeat;
        			newPlaylist.shuffleMode = shuffle;

        			if (audioService != null && newPlaylist != null) {
        				// If we have an active playlist in the audio service
        				Playlist oldPlaylist = audioService.getPlaylist();
        				boolean sameTracks = true;
        				if (oldPlaylist != null) {
        					Playlist.ensureInitialized();
	        				if (!oldPlaylist.isEqualTo(newPlaylist)) {
	        					// The playlists contain the same track data,
	        					// keep the current track position
	        					sameTracks = oldPlaylist.isSameAs(newPlaylist);
	        					if (sameTracks) {
		        					int currentTrackIndex = oldPlaylist.getCurrentIndex();
		        					if (currentTrackIndex == -1 || !AudioItem.areSame(
									oldPlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
	        							// If the current index is incorrect,
										// try to find the index of the current
										// item
		        						AudioItem currentTrack = audioService.getCurrentItem();
		        						if (currentTrack != null) {
		        							currentTrackIndex = newPlaylist.indexOf(currentTrack);
		        							if (currentTrackIndex == -1) {
		        								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
		        							}
		        						} else {
		        							currentTrackIndex = -1;
		        						}
		        					}
		        					if (newPlaylist.isValidIndex(currentTrackIndex)) {
			        					newPlaylist.setCurrentIndex(currentTrackIndex);
		        					}
	        					}
	        				}
	        				if (sameTracks) {
	        					newPlaylist.playbackState = audioService.getState();
	        				}
        				}
        				if (sameTracks) {
        					audioService.setPlaylist(newPlaylist);
        					audioService.playerType = 3;
        				}
        			}
        			
        			refreshPlaylistView();
        			
        			if (update) {
        				audioService.setPlaylist(playlist);
        				audioService.playerType = 3;
        			}
        		}
        		
        		stopRefreshIndicator();
            } else if ("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status travels as the enum name. Only ERROR_EXPANDING stops the spinner;
            	// other errors leave the screen unchanged.
            	String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
            		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            		switch (status) {
            		case ERROR_EXPANDING:
        				stopRefreshIndicator();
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
		public void onReceive(final Context context, final Intent intent) {
		}
    }

}
