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

public class Radio83238 extends MivorioActivity implements View.OnClickListener,
														   PlaylistAdapter2.ItemClickListener,
														   PlaylistAdapter2.ContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Ids passed to showDialog: onCreateDialog builds the matching dialog and onPrepareDialog
	 * fills it or starts work for it, while removeDialog(PROGRESS_DIALOG_ID) makes the next
	 * showDialog build the progress dialog again.
	 */
	private final static int TRACK_INFO_DIALOG_ID = 2;
	private final static int PROGRESS_DIALOG_ID = 3;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing the fixed key "material".
	 */
	private final static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is true when
	 * the playlist is expandable and is carried across recreation in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Stops onStart from issuing a second bindService while one is still waiting for its
	 * connection; onStop clears it together with serviceBound.
	 */
	private boolean bindingInProgress = false;
	private boolean retainingInstance;
	/**
	 * True when the track resources describe a playlist the manager service can expand; it selects
	 * between loading through the manager and building the list directly, and controls saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot autoplay requests: autoPlayTrack is a list position or -1 for none, and
	 * autoPlayOnStart asks for track 0. Whichever of refreshList and the playback connection first
	 * has both a playlist and the service consumes and clears them.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	/**
	 * Remembers that refresh progress was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it once refreshMenuItem is set.
	 */
	private boolean progressWhenReady;
	/**
	 * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
	 * handlers clear it and it is saved in the instance state.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener trackInfoReceiverTask;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cancelled and dropped in onStop so a background pass never outlives the bound cache service.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Resource id of the app label, -1 until onCreate asks AppLabels for it; share texts fall back
	 * to that label.
	 */
	int listIconRes = -1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is kept
	 * apart from the 1 to 3 permission codes below.
	 */
	private final static int RINGTONE_WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Runtime permission request codes; startRingtoneAction passes the chosen one to
	 * requestPermissions and onRequestPermissionsResult maps it back to the matching
	 * RingtoneManager type.
	 */
	private final static int RINGTONE_WRITE_REQUEST = 1;
	private final static int NOTIFICATION_WRITE_REQUEST = 2;
	private final static int ALARM_WRITE_REQUEST = 3;

	/**
	 * The request code and playlist position waiting for a permission answer, -1 when nothing is
	 * pending. pendingPermissionType holds the playlist position of the track, which
	 * onRequestPermissionsResult passes to setRingtone.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * One Toast reused by showToast so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * White with alpha 0xDF, which is 223 of 255 or about 87 percent opaque; applyToolbarColors
	 * overwrites both colors once a theme or swatch color is known.
	 */
	private int primaryColor = 0xDFFFFFFF; // White with transparency
	private int secondaryColor = 0xDFFFFFFF; // White with transparency

	/**
	 * Views looked up lazily with findViewById and cached; onStop clears trackTitleView and
	 * seekBar so they are found again after the screen comes back.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True only when the service is bound, a local playlist exists and the service's playlist
	 * isSameAs it; receivers and UI updates use it to ignore playback that belongs to another
	 * screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Connection state for the two services; the service references are set in the
	 * ServiceConnection callbacks and are null until then.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Feature switches for the item context menu: ringtone, notification and alarm entries are off
	 * and sharing is on, and onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed  = true;
	/**
	 * Makes the share item an always-visible toolbar action; when false onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareAsAction = true;

	/**
	 * Visibility the blink runnable applies on its next run; each run flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread even when the caller is a background callback.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Screen rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for an item. With a title, non-empty artist, album and yt_id (read
	 * from item.year) are added in parentheses in that order; a remote item also gets its uri.
	 * Example: title "Song", artist "A", no album, yt_id "1999", remote uri "u" gives "Song (A,
	 * 1999) u". Without a title only the uri is used, and a null item gives an empty text. The
	 * result always passes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album  = item.album;
				String yt_id  = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum  = (album != null && album.length() > 0);
				boolean hasYTId = (yt_id != null && yt_id.length() > 0);

				// The parenthesised part is added only when at least one of the three extra fields
				// is non-empty, so a bare title has no empty "()".
				if (hasArtist || hasAlbum || hasYTId)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYTId)
						{
							title += ", " + yt_id;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYTId)
						{
							title += ", " + yt_id;
						}
					}
					else if (hasYTId)
					{
						title += yt_id;
					}
					title += ")";
				}
				// Remote items get their uri after the parenthesised details, separated by one
				// space.
				if (item.isRemote())
				{
					if (!title.isEmpty())
						title += " ";

					title += item.uri;
				}
				text = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request and position first because both the rationale dialog and the permission
	 * callbacks read them later. If storage permission is already held the sound is set at once;
	 * otherwise permission is requested either straight away or after a rationale dialog, and the
	 * answer arrives in onRequestPermissionsResult.
	 */
	private void startRingtoneAction(int type, int item)
	{
		pendingPermissionRequest = type;
		pendingPermissionType = item;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale =
				ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The system reports that an explanation should be shown, so the request is only sent
			// after the user presses OK in the dialog.
			if (showRationale)
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, which equals type here, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Radio83238.this,
																  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																  pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, drops the pending request so a
								// later result cannot act on it.
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					};
				// Back and outside taps take the cancel listener, which also clears the pending
				// request.
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No rationale needed: the request code is the type itself, for example
				// NOTIFICATION_WRITE_REQUEST (2).
				ActivityCompat.requestPermissions(Radio83238.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission is already granted. Really set the ringtone.
			switch (type)
			{
				// Maps the request code to a RingtoneManager type; any other code does nothing and
				// only clears the pending state.
				case RINGTONE_WRITE_REQUEST:
					setRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_WRITE_REQUEST:
					setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_WRITE_REQUEST:
					setRingtone(item, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The request is finished here, so the pending pair is cleared to keep
			// onActivityResult from replaying it.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis
	 * along to it. The answer comes back as PLAYLIST_LOADED, after which the manager's playlist is
	 * taken over, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.action.LOAD",
									   null,
									   this,
									   Radio83238_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83238_playlist.json");
		loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	// The track-info steps EmptyTrackInfoTask call by name.
	void resetTrackInfo() {
		// Drops the task reference and the pending item without cancelling the task.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfoViews() {
		// Only moves the saved scroll position of the track info text back to the top.
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		// The station's own track-info code has no step here.
	}

	/**
	 * Called with the metadata from a track info task; the references are cleared at once and all
	 * dialog and field work is posted to the UI handler, whatever thread delivers the result.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					// The progress dialog shown by showDialog(PROGRESS_DIALOG_ID) is removed
					// before the info dialog opens, so the two never stack.
					removeDialog(PROGRESS_DIALOG_ID); // Close the already open progress dialog
					// The StreamMetadata.empty() object is rejected by identity, which is how the
					// live-stream path without new data (onPrepareDialog) asks for title and
					// description only.
					if (info != null && info != StreamMetadata.empty())
					{
						String lineBreak = System.getProperty("line.separator");
						String title = info.getSongTitle(), status;
						// With a song title the dialog heading becomes the item title, two line
						// breaks and the song, for example "Station", blank line, "Tune"; an empty
						// song title leaves the item title alone.
						trackInfoTitle = (title.length() > 0) ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
						// A non-zero status reads as online. The text then lists current and
						// unique listeners, peak, max and bitrate, one per line, and fills the
						// Shoutcast section of the dialog.
						status = getString((info.status != 0) ?
											   R.string.metadata_status_online :
											   R.string.metadata_status_offline);
						status += lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak;
						status += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak;
						status += getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak;
						status += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = status;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked so onPrepareDialog hides those
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be a
	 * different object, then writes it under PLAYLIST_MODE so getPlaylistMode and later expansions
	 * pick it up; commit writes synchronously. A null or empty toastText shows nothing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		if (audioService != null)
		{
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null)
			{
				playlist.shuffleMode = mode;
			}
		}
		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null)
		{
			SharedPreferences.Editor prefEditor = playerPreferences.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for the repeat mode, stored under REPEAT_MODE. A later
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast sets the local playlist back to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null)
		{
			SharedPreferences.Editor prefEditor = playerPreferences.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		Dialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * A device without a TelephonyManager is treated as phone-capable, so ringtone actions are not
	 * blocked on that ground.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null)
		{
			return true; // If no TelephonyManager, assume true
		}
		return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Exactly one of play and pause is visible. Playing counts only when the service plays this
	 * playlist, so if it plays another screen's list the play button is shown here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = (playing && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			if (isPlaying)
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
	 * Null or empty text is ignored; otherwise the shared Toast is created once with empty text
	 * and then retexted and shown on each call.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A defaultColor of -1 means no color was supplied, so the toolbar theme's primary color is
	 * used; if the theme id is 0 in that case primaryColor keeps its previous value. The secondary
	 * color comes from the theme based on the primary, or equals the primary when there is no
	 * theme. Play, pause, stop, title and time then take the primary color.
	 */
	private void applyToolbarColors(int defaultColor)
	{
		if (defaultColor == -1)
		{
			// No color supplied, use the color of the toolbar theme
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = defaultColor;
			}
		}
		else
		{
			primaryColor = defaultColor;
		}
		// A local copy that starts equal to the primary color and is stored in the field after the
		// theme lookup.
		int secondaryColor = primaryColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		this.secondaryColor = secondaryColor;

		// Make play and pause icon color match text
		ImageView playView = ((ImageView) findViewById(R.id.play));
		// SRC_IN keeps each icon's shape and replaces its pixels with primaryColor, so the icons
		// match the text color.
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = ((ImageView) findViewById(R.id.pause));
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply colors to all the needed places
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones only, that the device has telephony, each
	 * failure showing its own toast. Only then is SetRingtoneService started with the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int item, int type)
	{
		boolean canDoIt = isExternalStorageMounted();
		if (canDoIt)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(item))
				{
					audioItem = playlist.getItem(item);
				}
				if (audioItem != null)
				{
					// Live streams are refused with a message that names the sound type through
					// getRingtoneTypeName.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
									   Toast.LENGTH_LONG).show();
						return;
					}
					// Missing telephony blocks only TYPE_RINGTONE; notification and alarm sounds
					// still go ahead.
					canDoIt = hasTelephony();
					if (!canDoIt)
					{
						if (type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					// The service receives the whole AudioItem plus the folder it sits in, so it
					// can locate the track without this screen.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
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
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * From API 23 the app needs the user's grant to write system settings; earlier versions give
	 * it at install time, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Stores the pending pair, then asks through a dialog. OK opens the system write-settings
	 * screen for this package with RINGTONE_WRITE_SETTINGS_REQUEST, and onActivityResult resumes
	 * startRingtoneAction with the stored pair; Cancel or back clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = type;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
						startActivityForResult(intent,
												 RINGTONE_WRITE_SETTINGS_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Each run flips the time label between visible and invisible; it is started when playback
	 * pauses on this playlist and stopped when playback resumes, prepares or stops.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkRunnable != null)
		{
			blinkRunnable.start();
		}
	}

	/**
	 * Stopping also forces the label visible so it never stays hidden in the middle of a blink.
	 */
	private void stopBlinking()
	{
		if (blinkRunnable != null && timeCurrentView != null)
		{
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar and time label back to the start, looking the seek bar up first if it was
	 * cleared.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path getCachedPath
	 * gives exists on disk; CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getCachedPath(fileName)).exists());
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The service is handed the new playlist in every case except one: it holds a playlist
		// that differs from the local one and is not the same list as the new one, in which case
		// the method returns and the service keeps playing its own list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Get the current item the service is playing
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// See if the playlist has that item
					if (newPlaylist.isValidIndex(index))
					{
						// If so, set the index in the new one
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so list rows show the
				// right state before the next broadcast.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the local cursor, then reads the item from the adapter rather than the playlist and
	 * returns when there is none. The service gets this playlist with autoplay off and is started
	 * with a play intent for the index; if it is not bound yet the same intent is used to bind it.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		int item = trackIndex;
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(item) : null;
		if (audioItem == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", item);
			startService(playIntent);

			// updatePlaybackUi only rereads the now playing title when trackTitleView is null, so
			// clearing it here makes the next update show the new track's title.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view can't be found, so saved state and the stop
	 * handling still see the latest title.
	 */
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

	private String getRingtoneTypeName(int type)
	{
		// NOTE: RingtoneManager.TYPE_ALL not handled. Should add message specific to that
		final int stringId;
		// Maps the three RingtoneManager types to display names for error toasts; TYPE_ALL or any
		// other value throws IllegalArgumentException, and the callers in this class pass only the
		// three handled types.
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

			case RingtoneManager.TYPE_ALL:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Lowercases the fixed name and appends a suffix, so the result is "radio_event".
	 */
	private static String getEventName()
	{
		String eventName = "Radio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * The manager receives the very same Playlist object through its static slot, not a copy, and
	 * then writes it to Radio83238_playlist.json; a PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.action.SAVE",
									   null,
									   this,
									   Radio83238_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83238_playlist.json");
		Playlist copy = playlist;
		Radio83238_PlaylistManager.setLoadedPlaylist(copy);
		startService(saveIntent);
	}

	/**
	 * Builds an empty playlist with the screen's folder, the saved shuffle mode, repeat OFF and
	 * the class name as id, and hands it to the manager with the four track resource arrays so the
	 * service can fill it. SAVE_AFTER_EXPANDING makes the manager save it too, and the refresh
	 * progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.action.EXPAND",
										 null,
										 getApplicationContext(),
										 Radio83238_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio83238/radio_playlist_64";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// onCreate gives the directly built playlist the same class-name id, so both build paths
		// produce playlists with one id.
		expander.id = getClass().getName();
		Radio83238_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83238_track_files);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83238_track_titles);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83238_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83238_track_types);
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83238_playlist.json");
		expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshButton();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then restores the
	 * saved scroll position. Pending autoplay runs only when the service is stopped, or paused on
	 * another playlist, and is cleared either way; for example a service paused on this same
	 * playlist leaves playback alone and the request is dropped.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter2(this,
														 this, this, playlist,
														 R.layout.audio_list_row_radio83238));
		}
		else
		{
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if ((audioService.isStopped() ||
					 (audioService.isPaused() && !samePlaylist)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if ((audioService.isStopped() ||
					 (audioService.isPaused() && !samePlaylist)))
				{
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

 	/**
 	 * A named preferences file for shuffle and repeat modes, apart from getPreferences, which
 	 * keeps the list position and playback state.
 	 */
 	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins, and valueOf throws IllegalArgumentException if the stored name
	 * is not a ShuffleMode constant. Without one, the local playlist's mode is used, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences playerPreferences = getPlayerPreferences();
		String savedMode = (playerPreferences != null) ? playerPreferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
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
	 * Scrolls to the position saveListState stored, or to the top when none was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			int pos = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
	}

	/**
	 * Saves the first completely visible row, using 0 when none is fully visible, together with
	 * the playlist's playback state and current index. Nothing is written when the layout manager
	 * does not exist yet.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor prefEditor = pref.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", index);

					if (playlist != null)
					{
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress when the menu exists; otherwise
	 * progressWhenReady asks onCreateOptionsMenu to do it later.
	 */
	private void showRefreshButton()
	{
		boolean waiting;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			waiting = false;
		}
		else
		{
			// The menu isn't ready yet, show progress once it is
			waiting = true;
		}
		progressWhenReady = waiting;
	}

	/**
	 * Collapses the progress view if the menu exists and always cancels a deferred request.
	 */
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	// Receiver for messages from Playlist Manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's five broadcasts: a loaded or expanded playlist replaces the local
		 * one, a missing saved playlist starts an expansion, a save needs nothing, and an error
		 * status may end the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean serviceIsCurrentPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, since it compares the service with the old
				// local list; a service without a playlist also counts as current.
				serviceIsCurrentPlaylist = (audioService != null &&
											(audioService.getPlaylist() == null ||
											 audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				Playlist fromService = Radio83238_PlaylistManager.getLoadedPlaylist();
				if (fromService != null)
				{
					playlist = fromService;
					// Each loaded list gets repeat OFF and the saved shuffle mode, whatever it was
					// saved with.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// Writing the list back after loading keeps the saved file in step with the
					// modes just applied.
					savePlaylist();

					if (serviceIsCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// When the service is paused on this list, the time label starts blinking at
					// once instead of waiting for the next state broadcast.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager found no saved list it could use, so the list is rebuilt from the
				// resources.
				expandPlaylist(); // We need to expand the playlist
			}
			else if ("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same takeover as for a loaded list, but without saving, because expandPlaylist
				// already asked the manager to save after expanding; the refresh progress ends
				// here.
				serviceIsCurrentPlaylist = (audioService != null &&
											(audioService.getPlaylist() == null ||
											 audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				Playlist fromService = Radio83238_PlaylistManager.getLoadedPlaylist();
				if (fromService != null)
				{
					playlist = fromService;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (serviceIsCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshButton();
			}
			else if ("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved
			}
			else if ("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException on an unknown status name; only
					// ERROR_EXPANDING ends the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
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

	// Receiver for messages from Set Ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receiver for messages from the Audio Cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Receiver for messages from the Audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates the controls from the audio service's broadcasts. Every broadcast is ignored
		 * unless the service plays this playlist, so playback from another screen never moves
		 * these controls.
		 */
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
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				// Paused shows play and blinks the time; Playing refreshes the whole UI and stops
				// blinking; Preparing shows the service's title with the pause button and a zeroed
				// seek bar; Stopped resets the bar and clears the title.
				switch (state)
				{
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the status text when the AudioService stops.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					default:
					{
						break;
					}
				}
				// Every state change redraws all rows so each row's playback state matches the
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
					// The same position drives both the seek bar and the formatted time label;
					// without a seek bar only the label changes.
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
				// An empty text becomes the no_track string. A real title is blanked while the
				// service is stopped and a non-no_track status is already shown, which keeps the
				// title cleared after a stop.
				String title = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do for a track change
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line; a broadcast without a message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Called when the user picks an entry from the context menu of a list item.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item's id carries the list position and its group id the action, as set in
		// onCreateItemContextMenu. An id of -1 and unknown groups go to the base class.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem = null;
		boolean reportPlay = false;
		switch (item.getGroupId())
		{
			// Groups 1 to 3 set the ringtone, notification or alarm sound: with write-settings
			// access the storage permission flow starts at once, otherwise the user is first sent
			// to grant write-settings.
			case 1:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						startRingtoneAction(RINGTONE_WRITE_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_WRITE_REQUEST, position);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						startRingtoneAction(NOTIFICATION_WRITE_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_WRITE_REQUEST, position);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						startRingtoneAction(ALARM_WRITE_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_WRITE_REQUEST, position);
					}
				}
				break;
			}
			// Shares the selected row, not the playing track, as plain text; an empty text would
			// fall back to the app label.
			case 4:
			{
				if (shareAllowed)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(position);
						if (audio != null)
						{
							String nowPlaying = buildNowPlayingText(audio);
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, listIconRes));
							}
							sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Stores the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the track info task.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						pendingTrackItem = trackItem;
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;
			}
			// Downloads a downloadable, non-live item and plays it when done: the cache gets a
			// PendingIntent that starts AudioService with the position, playlist id, manager
			// prefix, title and a second PendingIntent that reloads the saved playlist.
			case 11:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					// Download the item then automatically play it
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent takes its own code from RequestCodes.next; intents
						// differing only in extras would otherwise resolve to one shared
						// PendingIntent. killeronemore holds the play intent's code.
						int killeronemore = RequestCodes.next();
						Playlist refPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
														null,
														this,
														AudioService.class);
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
						if (refPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", refPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
											Radio83238_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio83238_PlaylistManager.createLoadIntent(this,
																						"Radio83238_playlist.json");
						playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
																	 RequestCodes.next(),
																	 loadIntent,
																	 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this,
																				   killeronemore,
																				   playIntent,
																				   0);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying AUTOPLAY true and
							// the play PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							reportPlay = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only, for downloadable items that are not live streams, either through the
			// bound service or by starting it with AUTOPLAY false.
			case 12:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							Intent cacheIntent;
							if (audioCacheService == null)
							{
								cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
															null,
															getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else
							{
								audioCacheService.requestDownload(audioItem.uri);
							}
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; when it is not bound nothing happens.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups start playback of the row through playTrack.
			case 14:
			case 15:
			{
				playTrack(position);
				reportPlay = true;
				break;
			}
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null)
				{
					// Pause, like stop and progress reset below, acts only when the service plays
					// this playlist and this row is its current track.
					Playlist copy = audioService.getPlaylist();
					boolean playing = (playlist.isSameAs(copy) && playlist.isCurrentIndex(position));
					if (playing)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null)
				{
					Playlist copy = audioService.getPlaylist();
					boolean playing = (playlist.isSameAs(copy) && playlist.isCurrentIndex(position));
					if (playing)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 18:
			{
				// Reset progress
				if (audioService != null && playlist != null)
				{
					// A playing row also has the service's position reset; any other row only has
					// its stored cache progress set to 0. Rows are redrawn only when something
					// changed.
					boolean changed = false;
					Playlist copy = audioService.getPlaylist();
					boolean playing = (playlist.isSameAs(copy) && playlist.isCurrentIndex(position));
					if (playing)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Remove from cache
				if (playlist != null)
				{
					// Removes the item's cached download, through the bound service or by starting
					// it with a DELETE intent.
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
															null,
															getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.deleteDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Set only for groups 14 and 15 and for a download-and-play that was queued; they log one
		// Play event.
		if (reportPlay)
		{
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio",
							   "Play",
							   "Radio83238");
		}
		return true;
	}

	//region MivorioActivity overrides

	@Override
	protected void onToolbarSwatchReady(int rgb, int hsl)
	{
		// An rgb of -1 means no swatch color, so the controls keep their background; hsl is handed
		// on as the color to apply, where -1 means use the theme.
		if (rgb != -1)
		{
			// Use the toolbar theme on the music controls
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(hsl);
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main, which holds the recycler, the music controls stub and the ad layout
		// used in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screen class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

//endregion

//region MivorioActivity implementation

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content ad into the same layout onCreate fills.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Radio83238.this,(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83238_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

//endregion

//region Activity overrides

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {

		// Each request code maps to its RingtoneManager type and the stored position; a cancelled
		// request gives an empty grantResults and does nothing. The pending pair is cleared
		// afterwards for every code, including those passed to the base class.
		switch (requestCode) {
			case RINGTONE_WRITE_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted - set the ringtone
					int rType = RingtoneManager.TYPE_RINGTONE;
					setRingtone(pendingPermissionType, rType);
				}
				break;
			}
			case NOTIFICATION_WRITE_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted - set the notification sound
					int rType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(pendingPermissionType, rType);
				}
				break;
			}
			case ALARM_WRITE_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted - set the alarm sound
					int rType = RingtoneManager.TYPE_ALARM;
					setRingtone(pendingPermissionType, rType);
				}
				break;
			}
			default:
				// Handle any other permissions we might want to handle
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// Returning from the write-settings screen: if access is now held and a request is
			// still pending, the ringtone flow continues with the storage permission check;
			// otherwise the request is dropped. The base class is called for every request code.
			case RINGTONE_WRITE_SETTINGS_REQUEST:
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
					{
						int request = pendingPermissionRequest;
						int item = pendingPermissionType;
						startRingtoneAction(request, item);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The control bar stub is inflated before the buttons are looked up, since they live in
		// the inflated layout. Then the recycler is set up, saved state restored, autoplay decided
		// and the playlist loaded, built or awaited.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83238_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View music_controls = stub.inflate();
			if (music_controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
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

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that item changes never resize the list itself, so it can
		// skip relayouts.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (listIconRes == -1)
		{
			listIconRes = AppLabels.getLabelId(this);
		}
		// playlistMaxAge80 becomes true when recreated with the info dialog open or a track info
		// fetch pending; it then forces a maximum age of 0 on the playlist load.
		boolean playlistMaxAge80 = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			playlistMaxAge80 = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				playlistMaxAge80 = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Autoplay from the intent applies only to a fresh start; after recreation the track
			// is already playing or was chosen before.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Track 0 autoplays only on a fresh launch that did not come from a notification.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		// Load the saved playlist, or build it from the resources
		boolean isExpanding = Radio83238_PlaylistManager.isLoadingOrExpanding(this);
		// When the manager is already loading or expanding, no new request is sent and the screen
		// waits for its broadcast; after recreation playlistExpandable then keeps its restored
		// value.
		if (!isExpanding)
		{
			playlistExpandable = Playlist.isExpandable(this,
													   R.array.Radio83238_track_types,
													   R.array.Radio83238_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead when recreated
				// with track info shown or pending.
				long maxAge = (showingTrackInfo || playlistMaxAge80) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays with
				// the same folder, modes and id as expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio83238/radio_playlist_64";
				expander = expander.addTracks(this,
											  R.array.Radio83238_track_files,
											  R.array.Radio83238_track_titles,
											  R.array.Radio83238_track_descriptions,
											  R.array.Radio83238_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
														   R.array.Radio83238_track_types,
														   R.array.Radio83238_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only a running expansion, not a load, brings back the refresh progress.
			if (Radio83238_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Hook up volume keys with music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Radio83238.this,(LinearLayout) findViewById(R.id.contentAdLayout));

		// getDefaultDisplay comes from the window manager; its rotation is stored for later use.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// 0xffffffff is -1 as a Java int, so applyToolbarColors treats it as no color and reads
		// the toolbar theme.
		int color = 0xffffffff;
		applyToolbarColors(color);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running track info task and drops the references before the base class tears
		// down, so no task keeps this activity's listener alive.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list position and playback state each time the screen leaves the foreground,
		// so restoreScrollPosition finds them later.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back from the stopped state with an expandable playlist: the ad is refreshed, and
		// a manager status of EXPANDED runs the expansion again while SAVED reloads the saved list
		// with a one-day age limit; other statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio83238_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is written only when set, and onCreate reads its presence as a sign
		// that a track info fetch was interrupted.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog's scroll view; when the dialog is
		// not showing the restored value is not written again.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null)
				{
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced to an always-visible toolbar action with its own icon, or
		// removed when sharing is not an action.
		if (shareAsAction)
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

		if (needRefreshAction)
		{
			// Show refresh button?
			refreshMenuItem = menu.findItem(R.id.refresh);
			// The menu now exists, so a progress request made earlier by showRefreshButton is
			// replayed.
			if (progressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			// Never want refresh button
			refreshMenuItem = null;
			// refreshMenuItem stays null, so show and hide requests for progress only touch
			// progressWhenReady.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that leave handled false, such as the two shuffle items, are also passed to the
		// base class.
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId)
		{
			case R.id.share:
			{
				String nowPlaying = "";
				// With a service track, the text is the service's now playing title unless it
				// equals no_track, plus the uri of a remote item; otherwise it comes from the
				// playlist's current item. Example: title "Jazz FM" and remote uri "u" give the
				// listening_to text for "Jazz FM", a space and "u". An empty result falls back to
				// the app label.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							nowPlaying = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem nowPlayingItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(nowPlayingItem);
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, listIconRes));
				}
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stops whatever the service is playing, even when it belongs to another
					// screen.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved first so restoreScrollPosition can return to it when
				// the expanded list arrives.
				saveListState();
				// Expand playlist
				expandPlaylist();
				// Report expanding event to Analytics
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio83238");
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				// Always answers with the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items need a playlist; without one they are not handled here and go on to
				// the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// Note: Ad layout and related are in MivorioActivity base class
	@Override
	public void onStart()
	{
		super.onStart();

		// Binds AudioService with a START intent and the cache service, registers the three local
		// receivers, and finally refreshes the UI, which does nothing until the connection
		// callback has set audioService.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START",
											null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive notifications from the Audio Service about the state of
		// playback and current track
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop unregisters and
			// nulls them, so every start is paired with exactly one stop.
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
		// Receive notifications from the Set Ringtone service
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
			// The manager's broadcasts are matched by exact action string, so these must equal the
			// actions PlaylistManagerReceiver compares against.
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Radio83238_PlaylistManager.isSavingOrExpanding(this))
		{
			// The list is saved only when expandable and the manager is not already saving or
			// expanding it.
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding here pairs with the bind in onStart; the flags are reset so the next onStart
		// binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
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
		// Cleared so the next updatePlaybackUi rereads the title and the seek bar is looked up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	//endregion

//region PlaylistAdapter2 implementation

	@Override
	public void onItemClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83238");
	}

//endregion

//region ContextMenuListener implementation

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The position becomes each item's id and the group id selects the action in
		// onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
		// ringtone entry also needs telephony.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			String title = audioItem.title;
			menu.setHeaderTitle(title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed)
		{
			if (hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

//endregion

//region OnClickListener implementation

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			Intent intent;

			// Play starts the playlist's current index, or 0 without a playlist, after handing the
			// playlist to the service; pause and stop return early.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
					startService(intent);
					// Report play event to Analytics
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio83238");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list, previous and next go to the service;
				// otherwise only the local cursor moves and the rows redraw, without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				// No play queue for media button, just set the player's shuffle/repeat mode
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				// SEQUENTIAL turns to SHUFFLE and any other mode to SEQUENTIAL, with a toast
				// naming the new state.
				String text;
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					playlistMode = Playlist.ShuffleMode.SHUFFLE;
					text = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
					text = getString(R.string.audio_shuffle_is_off);
				}
				setPlaylistMode(playlistMode, text);
			}
			else if (id == R.id.indicator_repeat)
			{
				// No play queue for media button, just set the player's shuffle/repeat mode
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// null mode counts as OFF, so the first press gives ONE_TRACK.
				final String text;
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						text = getString(R.string.repeating_current_song);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						text = getString(R.string.repeating_all_songs);
						break;

					case ALL_TRACKS:
					default:
						repeatMode = Playlist.RepeatMode.OFF;
						text = getString(R.string.repeat_is_off);
						break;
				}
				setRepeatMode(repeatMode, text);
			}
		}
	}

	// Connection to the Audio Cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The binder holds a reference to the service. The shared cache file is selected first and
		// then the Radio83238 cache file is passed to mergeAndDelete.
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			ServiceBinder binder = (ServiceBinder) arg1;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio83238_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg1)
		{
			audioCacheBound = false;
			trackInfoReceiverTask = null;
		}
	};

	// Background task to sync cache state with the actual playlist.
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Runs on a background thread and reads the activity's playlist and service fields
		 * directly through this reference.
		 */
		Radio83238 activity;

		CacheSyncTask(Radio83238 a)
		{
			activity = a;
		}

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Brings cache entries in line with the files on disk and the player. Complete entries
			// whose file is gone become incomplete, and DOWNLOADED entries become complete or NONE
			// depending on the file. Queued entries are requested when downloading is allowed, and
			// PLAYING or STREAMING entries that are not the service's current track become
			// STOPPED.
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				boolean wifiAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean serviceIsCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist the current item is
					// AudioItem.empty(), which is not meant to match any item of this list.
					AudioItem currentItem = (serviceIsCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = (item.isSameAs(currentItem));

							if (activity.audioCacheService.isInCache(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete)
								{
									// Complete flag set, but does the file actually exist?
									boolean exists = activity.isCachedFilePresent(cacheItem.fileName);
									if (!exists)
									{
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = activity.isCachedFilePresent(cacheItem.fileName);

									if (exists)
									{
										activity.audioCacheService.setComplete(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								if (wifiAvailable && (currentState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
								else if ((currentState == CacheItem.CacheState.PLAYING ||
										  currentState == CacheItem.CacheState.STREAMING) &&
										 (!serviceIsCurrentPlaylist || !isCurrentItem))
								{
									// Turn it off unless this is the track the AudioService is playing
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the player; a stopped player leaves its entry as it was.
							if (serviceIsCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.audioCacheService.setStatus(uri, cacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run: a complete entry with
					// its file present, or a non-DOWNLOADED incomplete entry, is skipped.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete)
								{
									if (activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setComplete(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setComplete(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the UI thread; a cancelled task skips the redraw, and rows are redrawn only
			// when some entry changed.
			if (!isCancelled())
			{
				boolean changed = result;
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The item whose info is being fetched; it is set before the progress dialog opens and saved
	 * in the instance state while set.
	 */
	AudioItem pendingTrackItem;

	// Access these only from UI thread
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		   trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info text, restored by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	volatile private String lastBadHtml;
	TrackInfoTask trackInfoTask;

	/**
	 * A null uri never counts as new; any other value does unless it equals lastBadHtml.
	 */
	private boolean hasNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each of artist, album, year, Shoutcast and description shows its heading, divider
			// and text only when its text is non-empty, and hides all three otherwise; an empty
			// title reads as track_has_no_title.
			case TRACK_INFO_DIALOG_ID:
				if (showingTrackInfo)
				{
					// Update the dialog with the latest text
					if (trackInfoView != null)
					{
						TextView titleView;
						View headingView, lineView;
						TextView descriptionView;

						titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null)
						{
							String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
							titleView.setText(title);
						}
						headingView = trackInfoView.findViewById(R.id.artist_heading);
						lineView = trackInfoView.findViewById(R.id.artist_line);
						descriptionView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null)
							{
								descriptionView.setText(trackInfoArtist);
								descriptionView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (descriptionView != null)
							{
								descriptionView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						descriptionView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null)
							{
								descriptionView.setText(trackInfoAlbum);
								descriptionView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (descriptionView != null)
							{
								descriptionView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						descriptionView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null)
							{
								descriptionView.setText(trackInfoYear);
								descriptionView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (descriptionView != null)
							{
								descriptionView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						descriptionView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null)
							{
								descriptionView.setText(trackInfoShoutcast);
								descriptionView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (descriptionView != null)
							{
								descriptionView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null)
							{
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll runs after the dialog has laid out its
									// text; scrolling earlier would have nothing to scroll.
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
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (descriptionView != null)
							{
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
					return;
				}
				break;

			// Starts the fetch that matches the pending item: live streams use StreamInfoTask when
			// hasNewBadHtml is true and otherwise show the dialog at once with empty metadata,
			// assets use AssetInfoTask and other items RemoteInfoTask. Each task's result goes
			// through showTrackInfo.
			case PROGRESS_DIALOG_ID:
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (hasNewBadHtml(item.uri))
						{
							// HTML is different. Get info again.
							pendingTrackItem = item;
							TrackInfoTask.Listener trackInfoReceiver = new TrackInfoTask.Listener()
							{
								@Override
								public void onMetadata(StreamMetadata info)
								{
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(trackInfoReceiver);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoTask.Listener trackInfoReceiver = new TrackInfoTask.Listener()
						{
							@Override
							public void onMetadata(StreamMetadata info)
							{
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset())
						{
							// Local file
							Context mainContext = this;
							AssetInfoTask task = new AssetInfoTask(trackInfoReceiver);
							trackInfoTask = task;
							try
							{
								String audioFolder = playlist != null ? playlist.folder : null;
								String path = item.uri;
								// An asset inside the playlist folder is opened by joining the
								// two, for example folder "Radio83238/radio_playlist_64" and uri
								// "a.mp3" give "Radio83238/radio_playlist_64/a.mp3"; an empty or
								// missing folder uses the uri alone.
								if (audioFolder != null && !"".equals(audioFolder))
									path = audioFolder + "/" + path;
								AssetFileDescriptor fd = mainContext.getAssets().openFd(path);
								task.execute(fd);
							}
							catch (IOException ex)
							{
								// openFd throws IOException when the asset can't be opened; the
								// fetch is then dropped and the progress dialog closed.
								ex.printStackTrace();
								// Unable to open file
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										public void run()
										{
											// Posted so the removal runs after the current
											// showDialog call has returned.
											removeDialog(PROGRESS_DIALOG_ID); // Close the already open progress dialog
										}
									});
								}
							}
						}
						else
						{
							// Remote file
							RemoteInfoTask task = new RemoteInfoTask(trackInfoReceiver);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the dialog closes again.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(PROGRESS_DIALOG_ID); // Close the already open progress dialog
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is inflated once per dialog creation and kept in trackInfoView so
				// onPrepareDialog can refill it on each show.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Return to user interface, user acknowledged info
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = trackInfoDialogBuilder.create();
				break;
			}

			case PROGRESS_DIALOG_ID:
			{
				// An indeterminate spinner; cancelling it cancels the running task, clears the
				// pending item and removes the dialog, but only while a task exists.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	private void updatePlaybackUi()
	{
		// Only acts while the service plays this playlist. The title is reread only when
		// trackTitleView is null; a position of -1 shows "0:00", and while playing the progress
		// runnable starts after one second.
		if (audioService != null && isPlayingThisPlaylist())
		{
			// Set the enable state to match the current player state
			boolean hasTitle = (audioService.hasTrack());
			if (hasTitle)
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressRunnable, 1000L);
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
	 * Repeats every 1000 ms while the service plays, using the seek bar to post itself when it
	 * exists and the time label otherwise, and stops rescheduling once playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						// update timer progress again
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// repeat the process if the song is still playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * On connect the service is stored and the UI updated. If the service already holds the same
	 * list, the local list and adapter switch to the service's object so index and state match; if
	 * it holds none or an empty one, it gets this list. Pending autoplay is then handled once.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			final AudioService playService = (AudioService) binder.serviceRef.get();
			audioService = playService;
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if ((playlist != null) && (playService != null))
			{
				Playlist servicePlaylist = playService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if (samePlaylist)
					{
						// Use the service's playback information
						playlist = servicePlaylist;
						playService.playerType = 3;
						playService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					playService.setPlaylist(playlist);
					playService.playerType = 3;
					playService.setAutoPlay(false);
				}
				// As in refreshList, autoplay starts only when the service is stopped, or paused on
				// a different playlist.
				boolean samePlaylist = playlist.isSameAs(playService.getPlaylist());
				boolean canStart = (playService.isStopped() ||
					 (playService.isPaused() && !samePlaylist));
				if (autoPlayTrack >= 0)
				{
					if (canStart)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canStart)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is reset; audioService keeps its reference.
			serviceBound = false;
		}
	};

//endregion
}
