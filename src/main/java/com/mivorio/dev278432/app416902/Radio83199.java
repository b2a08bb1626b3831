/*
 * Shows one radio playlist in a RecyclerView and drives playback by sending start-service intents
 * to a bound AudioService, with a bound AudioCacheService handling downloads and cached-file
 * state. The playlist is either built at once from resource arrays or, when the arrays say it is
 * expandable, loaded or expanded by the Radio83199_PlaylistManager service. That service hands the
 * result back through the static current-playlist slot and a local broadcast that
 * PlaylistManagerReceiver turns into the shown playlist. onStart binds both services and registers
 * three local receivers, and onStop undoes all of it. Autoplay and the playlist handover to the
 * player are settled either in refreshAdapter or in the audio service connection, whichever runs
 * once both the playlist and the service exist. Row context-menu actions cover track-info dialogs
 * backed by async lookups, ringtone, notification and alarm sounds gated by the write-settings and
 * storage permissions, sharing, and cache downloads.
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
 * Receives clicks from the player control buttons, plus the row tap and row context-menu callbacks
 * from PlaylistAdapter2.
 */
public class Radio83199 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener
{
	/**
	 * Background colour for the controls bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppLabels.getLabelId, and the share
	 * fallbacks pass it to AppLabels.getLabel.
	 */
	int accentColor = -1;
	/**
	 * These three codes serve as the request codes for requestPermissions and as the action
	 * selector in setRingtoneOrSound and onRequestPermissionsResult, so they must stay distinct
	 * from each other and from other permission codes.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume the
	 * pending sound action.
	 */
	private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 0x32;
	/**
	 * Together with the next field, this holds the sound action and the row position while a
	 * permission dialog or the settings screen is open; -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequestCode = -1;
	/**
	 * Holds a row position despite its name; it is fed back to setRingtoneFromTrack once
	 * permission arrives.
	 */
	private int pendingPermissionTrackType = -1;

	private static final int DIALOG_ID_INFO = 2;
	private static final int DIALOG_ID_GET_INFO = 3;

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Row index from the AutoPlayTrack launch extra, read only on a fresh launch; -1 means none,
	 * and it is reset to -1 after one autoplay attempt.
	 */
	private int autoPlayTrack = -1;
	private static boolean firstLaunch = true;

	/**
	 * Playlist file that the manager service loads and saves, and that the download-autoplay
	 * intent reloads.
	 */
	private static final String FILE_NAME = "Radio83199_playlist.json";
	private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
	private static final String ANALYTICS_REFRESH_TYPE = "Refresh";
	private static final String ANALYTICS_PLAY_TYPE = "Play";
	/**
	 * Expansion config path given to every PlaylistExpander this screen builds.
	 */
	private static final String EXPANSION_CONFIG = "Radio83199/radio_playlist_19";
	/**
	 * Per-screen cache file that the cache service is told to merge and delete each time it
	 * connects.
	 */
	private static final String CACHE_FILE_NAME = "Radio83199_cache.dat";

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The four flags decide which context-menu entries are added and are checked again when an
	 * entry is chosen; with these start values only Share appears until they are set.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; used by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();
	/**
	 * Non-null only while the options menu contains the refresh item, which showRefreshAction and
	 * hideRefreshAction expand and collapse.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Name of the preferences file where shuffle and repeat choices are persisted.
	 */
	private static final String playerPreferencesFile = "com.mivorio.dev278432.app416902.AudioActivity";

	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
	 * recreation through the saved state.
	 */
	private String statusText;
	/**
	 * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Null until the audio service connection delivers the instance; every use checks for null.
	 */
	private AudioService audioService;
	/**
	 * Null until the cache service connects; callers then fall back to start-service intents.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One Toast reused by showToast.
	 */
	private Toast toast = null;

	// Track info layout elements.
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved while it is showing and applied after the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog rows; onPrepareDialog hides any row whose text is null or
	 * empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Track whose info is being fetched; it is saved in the instance state, and a restored
	 * non-null value makes onCreate treat the lookup as still in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Stream URL compared in isNewStatus: a live stream whose URI equals it skips the network
	 * lookup and gets empty metadata. Marked volatile, and restored from saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open; cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the playlist comes through the manager service (load, expand, save) rather than
	 * straight from resource arrays.
	 */
	private boolean playlistExpandable;

	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Both start as a translucent white and are replaced by applyToolbarTheme.
	 */
	private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
	/**
	 * Bound flags for the audio and cache services; onStop unbinds only what these mark as bound.
	 */
	private boolean serviceBound = false, cacheBound;
	/**
	 * Set as soon as bindService is called, so onStart and playTrack don't bind a second time
	 * before onServiceConnected sets serviceBound.
	 */
	private boolean bindRequested = false;

	private TextView trackTitleView, timeCurrentView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True on a fresh launch that did not come from a notification; allows a single autoplay of
	 * row 0 once the playlist and service are both ready.
	 */
	private boolean autoPlayPending;

	/**
	 * Cache reconciliation task, cancelled in onStop.
	 */
	private PlaylistCacheSyncTask playlistCacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener playlistAdapterHolder;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Each entry uses the row position as its item id and the action as its group id, and
	 * onContextItemSelected decodes them the same way. An invalid position adds nothing; the info
	 * entry needs a non-null item, and the ringtone entry also needs a phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Get info
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title); // "Action"

			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // Set ringtone
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // Set notification
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // Set alarm
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share); // Share
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId = 0;
		switch (ringtoneType)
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(stringId);
	}

	/**
	 * Records the pending action and position first so a permission callback can finish the job
	 * later. Without storage permission it either shows a rationale dialog whose OK button
	 * requests the permission, or requests it directly, and returns; onRequestPermissionsResult
	 * then performs the action. With the permission already granted it maps the request code to a
	 * ringtone type, runs it, and clears the pending pair.
	 */
	private void setRingtoneOrSound(int requestCode, int position)
	{
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrackType = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Need permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the field rather than the parameter, but both hold the
									// same code because the field was set on entry.
									ActivityCompat.requestPermissions(Radio83199.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
									break;
								}
								default:
								{
									// The negative button shares this listener, so any button
									// other than OK drops the pending action.
									pendingPermissionRequestCode = -1;
									pendingPermissionTrackType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionRequestCode = -1;
							pendingPermissionTrackType = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio83199.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			return;
		}

		// An unrecognised code does nothing here but still clears the pending pair below.
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionTrackType = -1;
	}

	/**
	 * Checks, in this order: storage is mounted, a playlist exists, the index is valid, the item
	 * is non-null, it is not a live stream, and a ringtone needs a phone service. Each failed
	 * check shows its own toast. Otherwise the item, the playlist folder and the type go to
	 * SetRingtoneService, which reports back through SetRingtoneReceiver. For example, position -1
	 * leaves item null and shows the could-not-get-item toast.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Can't set a live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// If we are on a device that doesn't support Phone services, don't allow to set a ringtone.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneService = new Intent(this, SetRingtoneService.class);
					ringtoneService.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneService.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneService.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(ringtoneService);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending action, then asks before opening the system write-settings screen;
	 * onActivityResult checks canWriteSettings again and resumes through setRingtoneOrSound.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrackType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Jump to the settings page
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI points the settings screen at this app's own entry.
							intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
							startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
							break;
						}
						default:
							pendingPermissionRequestCode = -1;
							pendingPermissionTrackType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionRequestCode = -1;
					pendingPermissionTrackType = -1;
				}
			}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having a phone service; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The item id carries the row position and the group id the action, as set up in
	 * onCreateItemContextMenu; id -1 marks an item that isn't a row action and goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Only records the track and shows the progress dialog; onPrepareDialog for that dialog
		// starts the actual lookup.
		if (groupId == 6) // Get Track Info
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					pendingTrackItem = track;
					showDialog(DIALOG_ID_GET_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1: // Ringtone
				if (ringtoneAllowed)
				{
					// Write-settings access is checked first, and setRingtoneOrSound then checks
					// storage, so the user may see two prompts in turn.
					if (canWriteSettings())
						setRingtoneOrSound(REQUEST_CODE_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
				}
				break;
			case 2: // Notification
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneOrSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
				}
				break;
			case 3: // Alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneOrSound(REQUEST_CODE_SET_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
				}
				break;
			case 4: // Share
			{
				if (shareAllowed)
				{
					Intent sendIntent = null;
					String message;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							// Shared text is built the same way as the now-playing share, with the
							// app label as a fallback when the text is empty.
							message = buildNowPlayingText(track);

							if (message.length() == 0)
								message = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Builds a PendingIntent that will play this row through AudioService, carrying a
			// second PendingIntent that reloads the playlist file, and hands both to the cache
			// service to fire after the download. The two RequestCodes.next values keep the
			// PendingIntents from matching and replacing each other.
			case 11: // Download Song Now
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						int requestId = RequestCodes.next();
						Playlist playlistCopy = playlist;
						String str = item2.title;

						Intent autoplayIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
						// Set the autoplay intent to load the specified item.
						autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
						autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
						if (playlistCopy != null)
							autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlistCopy.id);
						autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83199_PlaylistManager.getActionPrefix());
						if (str != null && !str.isEmpty())
						{
							autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", str);
						}

						Intent loadPlaylistIntent = Radio83199_PlaylistManager.createLoadIntent(this, FILE_NAME);
						autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent autoplayPending = PendingIntent.getService(this, requestId, autoplayIntent, 0);
						if (autoplayPending != null)
						{
							// Calls the bound cache service directly; when it isn't bound yet, the
							// same request goes out as a DOWNLOAD start-service intent.
							if (audioCacheService != null)
								audioCacheService.download(item2.uri, false, true, autoplayPending);
							else
							{
								Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", autoplayPending);
								startService(intent);
							}

							sendPlayAnalytics();
							getActivityTitleForAnalytics();
							Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_PLAY_TYPE, "Radio83199");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Queues the download without autoplay, either directly or through a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12: // Download Song Later
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						Intent intent;
						if (audioCacheService == null)
						{
							intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.requestDownload(item2.uri);
					}
				}
				break;
			// Cancelling needs the bound cache service; nothing is sent when it isn't bound.
			case 13: // Cancel Download
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							audioCacheService.cancelDownload(item2.uri);
						}
					}
				}
				break;
			case 14: // Play in All Episodes mode
			case 15: // Play in Favorites Only mode
				playTrack(position);
				sendPlayAnalytics();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_PLAY_TYPE, "Radio83199");
				break;
			// Pause and Stop act only when the service is playing this playlist and the chosen row
			// is its current index.
			case 16: // Pause
				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
					if (playingThisPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
					if (playingThisPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// For the current row the player position and the cached progress are both reset; for
			// other rows only the cached progress is, and only when the cache service is bound.
			// The list is redrawn so the row shows the change.
			case 18: // Reset Position
			{
				if (audioService != null && playlist != null)
				{
					boolean resetPosition = false;
					boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (currentItem)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						resetPosition = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						resetPosition = true;
					}

					if (resetPosition)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE start-service intent.
			case 19: // Delete
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
							startService(intent);
						}
						else
							audioCacheService.deleteDownload(item2.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Negative positions, such as a row that is no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		sendPlayAnalytics();
		getActivityTitleForAnalytics();
		Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_PLAY_TYPE, "Radio83199");
	}

	/**
	 * Sets up the views, restores the saved state, then picks the playlist source. If the manager
	 * is not already loading, an expandable playlist is loaded from the file and a plain one is
	 * built from resource arrays right away. While a load is in progress only the flags are set
	 * again, and the spinner shows if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83199_activity_title);

		// The controls stub is inflated before the play, pause and stop lookups below, since those
		// buttons live in the inflated layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of overriding
			// it.
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			if (view == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppLabels.getLabelId(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Either a dialog that was showing or a saved pending item marks the info lookup as
			// active, which changes the max age passed to loadPlaylist below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check the launch extras.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The launch extra is honoured only on a fresh start, so a rotation doesn't replay the
			// requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;
		boolean playlistCurrentlyLoading = Radio83199_PlaylistManager.isLoading(this);
		if (!playlistCurrentlyLoading)
		{
			// Whether the playlist is expandable is decided from the track-type and track-file
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83199_track_types, R.array.Radio83199_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) is the allowed file age; 0 is
				// passed instead while a track-info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? (1000L * 60 * 60 * 24) : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = EXPANSION_CONFIG;

				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio83199_track_files, R.array.Radio83199_track_titles, R.array.Radio83199_track_descriptions,
					R.array.Radio83199_track_types);

				resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				// The built playlist is shown at once; refreshAdapter may also autoplay if the
				// audio service is already connected.
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83199_track_types, R.array.Radio83199_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio83199_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad layout.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 takes the control colours from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * All track-info fields are written each time so the dialog can be rebuilt after recreation.
	 * The scroll offset is read from the live view only while the dialog is showing; otherwise it
	 * is not saved and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Play resumes the playlist's current index, or 0 with no playlist. Previous and next go to
	 * the service when it plays this playlist, and otherwise only move the local index and redraw.
	 * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		Intent playerIntent;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist before the play intent, so the track index in the
				// intent refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playerIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playerIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
				startService(playerIntent);
				sendPlayAnalytics();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_PLAY_TYPE, "Radio83199");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A missing playlist or a null repeat mode counts as OFF, so the first tap turns on
			// single-track repeat.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
			}
		}
	}

	/**
	 * A colour of -1 means no swatch colour, so the controls keep their background; the widget
	 * colour is applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int widgetColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(widgetColor);
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme; when that theme attribute resolves
	 * to 0, primaryColor keeps its previous value. The result tints the play, pause and stop icons
	 * and colours the title and time text.
	 */
	private void applyToolbarTheme(int color)
	{
		// -1 means: take the color from the toolbar theme.
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				color = primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			primaryColor = color;

		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null)
		{
			view.setTextColor(primaryColor);
		}
		view = (TextView) findViewById(R.id.time_current);
		if (view != null)
		{
			view.setTextColor(primaryColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * True when both the service and the playlist exist and isSameAs reports the service's
	 * playlist as this one, whatever track is current.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playingThisPlaylist = false;
		if (audioService != null && playlist != null)
			playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

		return playingThisPlaylist;
	}

	/**
	 * The view is looked up lazily and cached; onStop doesn't clear this one.
	 */
	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * statusText is updated even when the view can't be found, so the saved state still holds the
	 * latest text.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Applied to both the local playlist and the service's playlist, which may be separate
	 * objects, then persisted under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (prompt != null && prompt.length() > 0)
			showToast(prompt);
	}

	/**
	 * A persisted value wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
	 * A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPlayerPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Mirrors setShuffleMode: updates the service and the local playlist, persists REPEAT_MODE,
	 * and toasts only for a non-empty prompt.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (prompt != null && prompt.length() > 0)
			showToast(prompt);
	}

	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(playerPreferencesFile, Context.MODE_PRIVATE);
	}

	/**
	 * The manager service reads the playlist from the static current-playlist slot, so it is
	 * placed there before the SAVE intent starts the service.
	 */
	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.action.SAVE", null, this, Radio83199_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", FILE_NAME);
		Radio83199_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The current index is set before the service call so the adapter highlights the row even when
	 * nothing plays. Playback starts only when the adapter returns a track and the service is
	 * connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
			track = adapter.getItem(trackIndex);
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
			startService(playerIntent);

			// Force the track title view to be looked up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				// Binding with the play intent covers the case where onStart's bind has not
				// connected yet; bindRequested keeps onStart from binding again.
				bindRequested = true;
				bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateProgressDisplay();
		}
	}

	/**
	 * Builds "radio_event" from the lower-cased "Radio" and the "_event" suffix.
	 */
	private static String sendPlayAnalytics()
	{
		String activityTitle = "Radio";
		return activityTitle.toLowerCase() + "_" + "event";
	}

	/**
	 * With the refresh item present the spinner expands now; otherwise progressRunning asks
	 * onCreateOptionsMenu to expand it once the item exists.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
			progressRunning = true;
	}

	/**
	 * Puts a freshly built expander playlist into the manager's static slot, then asks the manager
	 * to fill it from the four resource arrays and save it to FILE_NAME afterwards. The result
	 * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio83199_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = EXPANSION_CONFIG;
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio83199_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83199_track_files);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83199_track_titles);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83199_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83199_track_types);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", FILE_NAME);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * progressRunning is cleared even without a menu item, so a menu built later won't restart the
	 * spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers an
	 * expand.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent playlistLoadIntent = new Intent("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.action.LOAD", null, this, Radio83199_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", FILE_NAME);
		playlistLoadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistLoadIntent);
	}

	/**
	 * Creates the adapter on first use and swaps the playlist afterwards, then restores the saved
	 * scroll row. A requested track wins over the fresh-launch autoplay, and either starts only
	 * when the service is stopped or paused on another playlist. For example, autoPlayTrack 3 with
	 * the service paused on this playlist plays nothing, yet still clears autoPlayTrack and
	 * autoPlayPending. With no service yet, both flags wait for onServiceConnected.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83199));
		}
		else
		{
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrack(0);
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// Saves the scroll row so refreshAdapter can restore it after a reload.
		super.onPause();
		saveListPosition();
		retainedForConfigChange = false;
	}

	/**
	 * Cancels any info lookup so it can't post dialog work to this destroyed instance.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio83199_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return mivorioHelper.isReachable(this, "material");
	}

	/**
	 * Applies only to expandable playlists: the manager's stored status picks a new expand
	 * (EXPANDED) or a file load with one-day max age (SAVED); any other status leaves the playlist
	 * as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Load the playlist manager state.
			PlaylistStatus status = Radio83199_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000L * 60 * 60 * 24);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Binds the audio service with a START intent for player type 3 and binds the cache service,
	 * each at most once until onStop. It then registers the three local receivers;
	 * LocalBroadcastManager delivers only broadcasts sent within this process. The closing
	 * updateProgressDisplay returns at once until the service is bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register our broadcast receiver for the player commands.
		if (audioServiceReceiver == null)
		{
			// Create an intent filter to filter broadcasts we will receive.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register our broadcast receiver for SetRingtoneService commands.
		if (setRingtoneReceiver == null)
		{
			// Create an intent filter to filter broadcasts we will receive.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Register our broadcast receiver for the playlist manager.
		if (playlistManagerReceiver == null)
		{
			// Create an intent filter to filter broadcasts we will receive.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateProgressDisplay();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task, then
	 * unbinds and unregisters everything onStart set up so the next onStart starts fresh. The
	 * cached title view and seek bar are dropped so they are looked up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio83199_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}
		if (playlistCacheTask != null)
		{
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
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

		hideRefreshAction();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll row before expanding. Share prefers the service's now-playing text
	 * (ignoring the no-track placeholder) plus the URI of a remote item, then the playlist's
	 * current row, then the app label. Repeat entries count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				sendPlayAnalytics();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_REFRESH_TYPE, "Radio83199");
				handled = true;
				break;
			}
			case R.id.share:
			{
				String msg = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, trackTitle);
					AudioItem des = audioService.getCurrentItem();
					if (des != null && des.isRemote())
					{
						if (msg.length() > 0)
							msg += " ";
						msg += des.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}

		if (handled)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set; otherwise it is removed and
	 * refreshMenuItem is nulled so showRefreshAction just records the request. A pending
	 * progressRunning re-expands the spinner once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog cancels the lookup and
	 * removes the dialog, so the next showDialog builds a new one and onPrepareDialog starts a new
	 * lookup. The info dialog inflates its own view, and both of its exits clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_ID_GET_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_GET_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_ID_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
				.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each row's heading, divider and text show only when its field is
	 * non-empty, and the title falls back to a placeholder. For the progress dialog it starts the
	 * lookup that matches the track kind; on failure the dialog is removed and a toast shown,
	 * posted to the handler rather than done while the dialog is being prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView tv;
		View heading, line;
		TextView content;
		if (id == DIALOG_ID_INFO)
		{
			// Nothing is filled when the dialog isn't meant to be showing or its view hasn't been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
			{
				tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			content = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (content != null)
					content.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (content != null)
				{
					content.setText(trackInfoArtist);
					content.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			content = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (content != null)
					content.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (content != null)
				{
					content.setText(trackInfoAlbum);
					content.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			content = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (content != null)
					content.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (content != null)
				{
					content.setText(trackInfoYear);
					content.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (content != null)
					content.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (content != null)
				{
					content.setText(trackInfoShoutcast);
					content.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			content = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (content != null)
					content.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (content != null)
				{
					content.setText(trackInfoDescription);
					content.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text is laid out; it is
						// applied only when the description row is shown.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == DIALOG_ID_GET_INFO)
		{
			final AudioItem track = pendingTrackItem;
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					// A stream whose URI equals lastBadHtml skips the network and shows the dialog
					// with empty metadata.
					boolean isNewStatus = isNewStatus(track.uri);
					if (isNewStatus)
					{
						pendingTrackItem = track;
						Shoutcast2TrackInfoListener listener = new Shoutcast2TrackInfoListener(this, track);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{track.uri});
					}
					else
					{
						showTrackInfo(track, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = track;
					LocalTrackInfoListener listener = new LocalTrackInfoListener(this, track);
					if (track.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try
						{
							// Asset paths are prefixed with the playlist folder when there is one:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String filename = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_ID_GET_INFO);
										Toast.makeText(Radio83199.this, R.string.track_info_failed, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_ID_GET_INFO);
							Toast.makeText(Radio83199.this, R.string.track_info_failed, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml; true otherwise.
	 */
	private boolean isNewStatus(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the pending lookup first, then posts the dialog work to the handler. Metadata equal
	 * to the StreamMetadata.empty() instance (compared with ==), or null, keeps only the title;
	 * otherwise the song title goes after two line breaks and the status, listener and bitrate
	 * lines fill the shoutcast row. A status of 0 reads as offline, any other value as online.
	 */
	void showTrackInfo(final AudioItem track, final StreamMetadata info)
	{
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_GET_INFO);
					String metadataText;
					if (info == null || info == StreamMetadata.empty())
					{
						trackInfoTitle = track.title;
						metadataText = "";
					}
					else
					{
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = track.title;
						metadataText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						metadataText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						metadataText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						metadataText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						metadataText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = metadataText;
					// Artist, album and year are blanked so their rows are hidden for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_INFO);

					isNewStatus(track.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over, as at the start of showTrackInfo.
	 */
	void stopTrackInfoLoading() {
		pendingTask = null;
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Lets code tell a configuration-change stop from other stops until onPause clears the
		// flag.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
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
	 * Reuses a single Toast, so each new prompt replaces its text instead of making another Toast;
	 * empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. It fills the title only when the
	 * title view is not cached, shows "0:00" for position -1 or no track, and while playing
	 * schedules progressRunnable one second later, which keeps itself going.
	 */
	private void updateProgressDisplay()
	{
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			String text = position != -1 ? TimeFormatter.format(position) : "0:00";
			setTimeText(text);

			if (audioService.isPlaying() && timeCurrentView != null)
				timeCurrentView.postDelayed(progressRunnable, 1000);
		}
		else
			setTimeText("0:00");
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The pause button shows only while playing this playlist and the play button the rest of the
	 * time, so exactly one is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingThisPlaylist = isPlaying ? isPlayingThisPlaylist() : false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startTimeBlink()
	{
		if (blinkRunnable != null)
			blinkRunnable.start();
	}

	/**
	 * Visibility is set back to VISIBLE because the last blink tick may have left the time hidden.
	 */
	private void stopTimeBlink()
	{
		if (blinkRunnable != null && timeCurrentView != null)
		{
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the cached path exists
	 * on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, carrying over the current track if it is the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist is not equal to the shown one but isSameAs the new one, the
		// current index is carried over. The service playlist's index is used if its item matches
		// the playing item; otherwise the playing item is searched in the new list first by item
		// and then by URI. A service playlist unrelated to the new one makes this return without
		// handing anything over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!audioPlaylist.isEqualTo((Object) playlist))
				{
					if (!audioPlaylist.isSameAs(newPlaylist))
						return;

					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							currentIndex = newPlaylist.indexOf(oldItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(oldItem.uri);
						}
						else
							currentIndex = -1;
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// Playback state is copied before the handover so the adapter shows the right
				// state for the new playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playback state name and
	 * current index of the playlist, in this activity's private preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;

		// Save the current list position.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null)
			{
				ed.putInt("listIndex", index);
				if (playlist != null)
				{
					ed.putString("playerState", playlist.playbackState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * Only the scroll row is restored; a missing key scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * An empty grant array, as when the request is interrupted, counts as a denial. The pending
	 * pair is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingPermissionTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingPermissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingPermissionTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequestCode = -1;
		pendingPermissionTrackType = -1;
	}

	/**
	 * Before API 23 write-settings access is granted at install time, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Back from the settings screen, the pending action resumes only when access was granted and
	 * both pending values are set; a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ACTIVITY_REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionRequestCode != -1 && pendingPermissionTrackType != -1)
						setRingtoneOrSound(pendingPermissionRequestCode, pendingPermissionTrackType);
				}
				else
				{
					pendingPermissionRequestCode = -1;
					pendingPermissionTrackType = -1;
				}
				break;
			}
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Brings cache records in line with the files on disk and the player's state off the main
	 * thread, and returns whether any record changed. activity must be assigned before execute,
	 * since both callbacks dereference it without a check.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Radio83199 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// The result is the boxed boolean from doInBackground; a cancelled task doesn't
			// redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			// Runs only with both a playlist and a bound cache service; the loops stop early once
			// the task is cancelled.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean allowCache = NetworkState.isAvailable();
				boolean allowQueued = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem selectedItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							boolean isSelected = item.isSameAs(selectedItem);
							if (activity.audioCacheService.isInCache(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A complete record whose file is missing is marked incomplete.
								if (cacheItem.complete)
								{
									boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists)
									{
										activity.audioCacheService.setComplete(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
										activity.audioCacheService.setComplete(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are requested only when downloads are currently
								// allowed, and never for live streams.
								if (allowQueued && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.requestDownload(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistPlaying || !isSelected))
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item is marked STREAMING or PLAYING according to the
							// service, or PAUSED; in any other state it is left alone.
							if (isPlaylistPlaying && isSelected)
							{
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newStatus = CacheItem.CacheState.STREAMING;
									else
										newStatus = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; a complete record with
					// its file present, or an incomplete one not yet DOWNLOADED, is skipped.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isInCache(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.complete)
								{
									boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
										continue;
									activity.audioCacheService.setComplete(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
										activity.audioCacheService.setComplete(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}
	}

	/**
	 * This BroadcastReceiver class handles broadcasts from the AudioService class.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the sender must use the
				// PlaybackState constant names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked on stop unless it already shows the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateProgressDisplay();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;
				if (seekBar != null)
				{
					position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setTimeText(text);
				}
				else
				{
					position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder; new text that arrives while stopped
				// is blanked unless the title currently shows that placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * This BroadcastReceiver class receives broadcasts from the AudioCacheService class.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist
	 * with repeat OFF and the stored shuffle mode, hand it to the service and refresh the list;
	 * LOADED also saves it back and restarts the blink when paused. NOT_LOADED falls back to an
	 * expand, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced: true when the service's
				// playlist is null or isSameAs the old one, false when the service isn't bound.
				boolean playingThisPlaylist = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Radio83199_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					savePlaylistToFile();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressDisplay();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Paused: start blinking the time display.
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingThisPlaylist = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Radio83199_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager had no playlist to hand back.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status that is not a PlaylistStatus name.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// Called when the service is connected so we can interact with it.
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Cast the IBinder and get the service instance
			ServiceBinder b = (ServiceBinder) binder;
			// The service instance comes from the ServiceBinder's serviceRef.
			Radio83199.this.audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;
			updateProgressDisplay();

			// The connection may arrive while the service is already paused on this playlist, so
			// the blink starts here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, takes this one; if it
				// already plays the same playlist, the screen adopts the service's instance so
				// both share one index and state.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					// Set the new playlist in the audio service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}

				// A requested track takes precedence over the fresh-launch autoplay. It starts only
				// when the service is stopped, or paused on another playlist. Both flags are
				// cleared so autoplay happens at most once per launch.
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// For example, a stopped service with autoPlayTrack 2 plays row 2, and a service
				// paused on this same playlist starts nothing.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canStart)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canStart)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	// Called when the cache service is connected so we can interact with it.
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Cast the IBinder and get the service instance
			ServiceBinder b = (ServiceBinder) binder;
			// Each connection points the service at audio_cache.dat and then passes it this
			// screen's CACHE_FILE_NAME through mergeAndDelete.
			Radio83199.this.audioCacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clears the bound flag and the adapter holder; the audioCacheService reference is
			// kept.
			cacheBound = false;
			playlistAdapterHolder = null;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible; startTimeBlink and
	 * stopTimeBlink drive it from the paused state.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (timeBlinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so posted work runs there; used for dialog
	 * changes after info lookups.
	 */
	private final Handler handler = new Handler();

	private boolean timeBlinkOn = false;

	// Updates the seek bar and time display once a second while playing.
	private Runnable progressRunnable = new Runnable()
	{
		// It reschedules itself only while the service reports playing, so a pause or stop ends
		// the loop; it posts on the seek bar when one exists and on the time view otherwise.
		// Position -1 shows "0:00".
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int pos;
				if (seekBar != null)
				{
					pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String time = TimeFormatter.format(pos);
						setTimeText(time);
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					pos = audioService.getPosition();
					if (pos != -1)
					{
						String time = TimeFormatter.format(pos);
						setTimeText(time);
					}
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Joins the title with album, artist and year in brackets, adds the URI for remote items, and
	 * wraps the result in the listening-to string. For example, title "Song", album "A", no artist
	 * and year "1999" give "Song (A, 1999)". Without a title only the URI is used, and a null
	 * track wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String message = "";
		if (track != null)
		{
			if (track.title != null && track.title.length() > 0)
			{
				String album = track.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = track.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = track.year;
				boolean hasYear = year != null && year.length() > 0;

				message = track.title;
				if (hasAlbum || hasArtist || hasYear)
				{
					message += " (";
					if (hasAlbum)
					{
						message += album;
						if (hasArtist)
							message += ", " + artist;
						if (hasYear)
							message += ", " + year;
					}
					else if (hasArtist)
					{
						message += artist;
						if (hasYear)
							message += ", " + year;
					}
					else if (hasYear)
						message += year;
					message += ")";
				}

				if (track.isRemote())
				{
					if (message.length() > 0)
						message += " ";
					message += track.uri;
				}
			}
			else
			{
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
					message = track.uri;
			}
		}

		message = getString(R.string.listening_to, message);

		return message;
	}
}
