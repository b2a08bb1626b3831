/*
 * Activity that lists a station playlist, drives playback through a bound AudioService and mirrors
 * per-track cache state from a bound AudioCacheService. The playlist is either built at once from
 * resource arrays in onCreate or, when those resources need expanding, loaded and expanded by
 * Radio83237_PlaylistManager, whose local broadcasts install the result, sync it with the service
 * queue and refresh the RecyclerView. Service bindings and the three broadcast receivers live from
 * onStart to onStop; list position and shuffle mode persist in shared preferences, and dialog
 * state in the instance bundle. Autoplay fires once, from whichever of the service connection or
 * refreshList finds both playlist and service ready. Context menu actions cover track info
 * lookups, sharing, downloads and setting a track as ringtone, notification or alarm sound behind
 * a two-step permission flow.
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
import android.text.format.DateUtils;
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
 * The activity is itself the click listener for the transport buttons and the adapter's item-click
 * and context-menu listener; refreshList passes this for each of those roles when it creates the
 * PlaylistAdapter2.
 */
public class Radio83237 extends MivorioActivity
		implements View.OnClickListener,
		           PlaylistAdapter2.ItemClickListener,
		           PlaylistAdapter2.ContextMenuListener
{
	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism. Showing
	 * DIALOG_GETTING_TRACK_INFO is what starts a metadata lookup, because onPrepareDialog launches
	 * the task for pendingItem, and the lookup's result later shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	static private boolean firstRun = true;

	/**
	 * Create and maintain a single instance of the ParentChecker class.
	 *
	 * {@code ParentChecker} is shared by all instances of this activity
	 * so we make it a static member.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio83237_activity_title);
	}

	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppLabels.getLabelId, and it is later
	 * passed to AppLabels.getAppName to build the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Ringtone action waiting for a permission answer. Type uses the same codes as the context
	 * menu groups and the permission request codes: 1 ringtone, 2 notification sound, 3 alarm.
	 * Target is the playlist index. Both return to -1 once the action runs or is refused, so a
	 * stale request is never replayed.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTarget = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track info dialog contents. onSaveInstanceState writes all of these and onCreate reads them
	 * back, so after recreation onPrepareDialog can refill the dialog without a new lookup;
	 * showingTrackInfo turns false when the dialog is confirmed or cancelled.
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
	 * Content view of DIALOG_TRACK_INFO, inflated each time that dialog is created;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Item whose metadata lookup is running. It is saved as a parcelable, and a restored non-null
	 * value makes onCreate reload an expandable playlist with a zero age limit.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; cancelled by onDestroy or by cancelling the progress dialog, and
	 * cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose lookup returned no metadata. A later request for the same
	 * URI skips the network and shows empty metadata; it is written in the lookup callback, hence
	 * volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * Null until onCreate builds it or a PlaylistManagerReceiver broadcast installs it, so most
	 * handlers check it before use.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources require expansion by the playlist manager; enables the refresh
	 * action, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * True only for a fresh launch not opened from a notification; cleared after the first
	 * autoplay decision so playback starts at most once per launch.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on fresh creation; -1
	 * means none. It takes precedence over autoPlayOnStart.
	 */
	private int autoPlayTrackIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshMenu runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh indicator once the item is found; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;

	/**
	 * One toast reused by showToast, so quick repeated mode changes replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int displayRotationValue = -1;
	/**
	 * Defaults until applyThemeColor replaces them from the toolbar theme or the swatch callback.
	 */
	private int textColor = 0xDFFFFFFF;
	private int secondaryTextColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * serviceBound holds from onServiceConnected until onStop or a disconnect. bindRequested stops
	 * onStart from binding again while a bind is still pending and is reset in onStop together
	 * with serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;

	private AudioCacheService cacheService;

	/**
	 * Feature switches for the context menu and toolbar: ringtone, notification and alarm entries
	 * are offered only when their flag is set, share when shareEnabled is set, and showShareAction
	 * decides whether the share item stays in the toolbar.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Each receiver is registered with the local broadcast manager in onStart and unregistered in
	 * onStop; null means not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Cleared in onStop; only the Stopped branch of AudioServiceReceiver looks it up again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Last text handed to setTrackTitle, kept so it survives recreation and so the Stopped
	 * handling can compare it with the no-track text.
	 */
	private String statusText;
	private TextView currentTimeView;

	private boolean blinkState = false;

	/**
	 * Toggles the elapsed-time view on each tick to make it blink. It is started while playback is
	 * paused and stopped on Preparing, Playing and Stopped, which also force the view back to
	 * visible.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Handler used to move dialog work from lookup callbacks onto the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position and updates the seek bar and time text. It reposts itself a
	 * second later only while the service is playing, so one pause or stop ends the loop; a
	 * position of -1 shows 0:00.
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
					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else // no seek bar present
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener pendingCallback;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio83237.BackgroundCacheTask backgroundCacheTask;
	private LocalBroadcastManager broadcastManager;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The layout must contain the recycler view, because onCreate dereferences it without a null
	 * check, along with the music_controls stub and the contentAdLayout container.
	 */
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions, such as the adapter's no-position value, are ignored; otherwise the row
	 * plays at once and a Play analytics event is logged.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		this.playTrack(position);
		Radio83237.getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio83237");
	}

	/**
	 * Each entry uses its group id for the action and its item id for the playlist position, which
	 * onContextItemSelected reads back. Group 6 is track info and is offered only for an existing
	 * item; groups 1 to 4 are ringtone, notification, alarm and share, each behind its feature
	 * flag, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist == null || !this.playlist.isValidIndex(position))
			return;
		AudioItem item = this.playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.ringtoneEnabled && this.isGsmPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reconciles the cache record of each playlist item with the files on disk and, when the
	 * service is bound, with the service's playback state. It returns a Boolean telling whether
	 * any record changed, and onPostExecute redraws the list only then. The activity field must be
	 * set before execute, as doInBackground dereferences it.
	 */
	final class BackgroundCacheTask extends AsyncTask<Object, Integer, Object>
	{
		Radio83237 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			// Boxed false, so the Boolean cast in onPostExecute still holds.
			if (activity.playlist == null || activity.cacheService == null)
			{
				return false;
			}
			// Of these flags, downloadInProgress from NetworkState.isDownloadAllowed gates whether
			// items still QUEUED are handed to requestDownload.
			boolean reasonablePeriodAvailable = NetworkState.isAvailable();
			boolean downloadInProgress = NetworkState.isDownloadAllowed();
			boolean temp;
			if (activity.audioService != null)
			{
				// updateReady is true when this playlist is the service's queue; only then is
				// playableItem the service's current item, otherwise it is AudioItem.empty(),
				// which isPlaybackIntent compares each row against.
				boolean updateReady = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem playableItem = updateReady ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				boolean updateDone = false;
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						boolean isPlaybackIntent = item.isSameAs(playableItem);
						if (activity.cacheService.isInCache(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A record marked complete whose file name is null or empty, or whose
							// file no longer exists under the cache path, is demoted to
							// incomplete.
							if (cacheItem.complete)
							{
								boolean hasFile = activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
								if (!hasFile)
								{
									activity.cacheService.setComplete(uri, false);
									updateDone = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasFile = activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
								if (hasFile)
								{
									activity.cacheService.setComplete(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updateDone = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are requested only when downloads are allowed and the
							// item is downloadable and not a live stream.
							if (downloadInProgress && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.requestDownload(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!updateReady || !isPlaybackIntent))
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updateDone = true;
							}
						}
						// For the item the service is playing from this queue, the record mirrors
						// the service: STREAMING or PLAYING while playing, PAUSED while paused.
						// When the service is neither, continue moves to the next item without
						// counting a change.
						if (updateReady && isPlaybackIntent)
						{
							AudioCacheService audioCacheService;
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								audioCacheService = activity.cacheService;
								if (activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								audioCacheService = activity.cacheService;
								newState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							audioCacheService.setStatus(uri, newState);
							updateDone = true;
						}
					}
				}
				temp = updateDone;
			}
			else
			{
				int count = activity.playlist.size();
				boolean updateDone = false;
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						if (activity.cacheService.isInCache(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.complete)
							{
								boolean hasFile = activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
								if (hasFile)
									continue;
								activity.cacheService.setComplete(uri, false);
								updateDone = true;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasFile = activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
								if (hasFile)
									activity.cacheService.setComplete(uri, true);
								else
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								updateDone = true;
							}
						}
					}
				}
				temp = updateDone;
			}
			return temp;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updateDone = (Boolean)result;
			// A cancelled task or a false result leaves the list alone; otherwise every row is
			// rebound, since any item's status may have changed.
			if (!isCancelled() && updateDone && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the views, restores saved state, reads the autoplay extras and then either builds the
	 * playlist at once or asks the playlist manager for it. The manager path ends in
	 * PlaylistManagerReceiver, which installs the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio83237_activity_title);

		// Inflates the radio control layout into the stub. With NO_ID as inflated id the inflated
		// root keeps the id from its own layout; a null result hides the stub.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null)
				controls.setVisibility(View.GONE);
		}
		// Buttons are looked up only if not cached yet; each sends its clicks to onClick.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.themeColor == -1)
		{
			this.themeColor = AppLabels.getLabelId(this);
		}

		// isPlaybackIntent becomes true when a track info lookup was pending at save time; it,
		// like a visible info dialog, makes the reload below ask for an age limit of 0 instead of
		// a day.
		boolean isPlaybackIntent = false;
		boolean autoPlayIntent = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				isPlaybackIntent = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Read only on fresh creation, so a rotation or other recreation does not replay the
			// requested track.
			this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoPlayIntent = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a fresh launch without the fromNotification extra gives true; a recreation, or
		// a launch with fromNotification set, gives false.
		this.autoPlayOnStart = ((savedInstanceState == null) && !autoPlayIntent);

		// Starts a load only when the manager is neither loading nor expanding for this screen.
		// For an expandable list the request goes out with an age limit, DAY_IN_MILLIS or 0 as
		// above, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		if (!Radio83237_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio83237_track_types, R.array.Radio83237_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				this.requestPlaylistLoad((this.showingTrackInfo || isPlaybackIntent) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio83237/radio_playlist_59";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Radio83237_track_files,
						R.array.Radio83237_track_titles,
						R.array.Radio83237_track_descriptions,
						R.array.Radio83237_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = this.getPlaybackMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = this.getClass().getName();
				this.playlist = tracks.build();
				this.refreshList();
			}
		}
		else
		{
			// A load is already running, for example after a rotation, so no second one starts; a
			// fresh instance still computes the flags so the refresh action appears, and a running
			// expansion shows its progress indicator.
			if (savedInstanceState == null)
			{
				this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio83237_track_types, R.array.Radio83237_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio83237_PlaylistManager.isExpanding(this))
			{
				this.showRefreshMenu();
			}
		}
		// Volume keys adjust the music stream while this screen has focus.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotationValue = display.getRotation();
		}

		// -1 asks applyThemeColor to derive the text color from the toolbar theme.
		this.applyThemeColor(-1);
	}

	/**
	 * The share item is pinned to the toolbar or removed according to showShareAction. The refresh
	 * item is kept and cached only when needRefreshAction is set, and if showRefreshMenu ran
	 * before the menu existed its progress display starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		if (this.showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.showRefreshMenu();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any running metadata lookup and drops references to the pending item and the service
	 * before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result is true only for handled items; the shuffle cases leave it false, so
	 * super.onOptionsItemSelected also sees them. Repeat items do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		Playlist.ShuffleMode mode;
		switch (item.getItemId())
		{
		case R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(mode, null);
			break;
		case R.id.shuffle_mode_on:
			mode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(mode, null);
			break;
		case R.id.repeat_mode_off:
		{
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeat, null);
				result = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeat, null);
				result = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeat, null);
				result = true;
			}
			break;
		}
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		case R.id.stop:
		{
			if (this.audioService != null)
			{
				// Stop goes to the service as a start-service intent with its stop action rather
				// than a direct call.
				Intent in2 = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(in2);
			}
			result = true;
			break;
		}
		case R.id.refresh:
		{
			// Refresh saves the list position and playback state first, then asks the manager to
			// rebuild the playlist from resources.
			this.savePlayerState();
			this.expandPlaylist();
			Radio83237.getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio83237");
			result = true;
			break;
		}
		// Share text priority: the service's now-playing text when it has a track (unless it is
		// the no-track text), followed by the URI for remote items; otherwise the playlist's
		// current item through getListeningText; otherwise a listening line naming the app.
		case R.id.share:
			Intent intent = null;
			String tt = "";
			if (this.audioService != null && this.audioService.hasTrack())
			{
				String t1 = this.audioService.getNowPlayingText();
				if (t1 != null && t1.length() > 0 && !t1.equals(this.getString(R.string.no_track)))
				{
					tt = this.getString(R.string.listening_to, t1);
				}
				AudioItem item1 = this.audioService.getCurrentItem();
				if (item1 != null && item1.isRemote())
				{
					if (tt.length() > 0)
					{
						tt += " ";
					}
					tt += item1.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
			{
				AudioItem item1 = this.playlist.getCurrentItem();
				tt = this.getListeningText(item1);
			}
			if (tt.length() == 0)
			{
				tt = this.getString(R.string.listening_to, AppLabels.getAppName(this, this.themeColor));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, tt);
			startActivity(intent);
			result = true;
			break;
		default:
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Formats an item as a listening line. Example: title Morning, artist A, no album, year 1999
	 * gives Morning (A, 1999), and a remote item then gets a space and its URI. An empty title
	 * falls back to the bare URI with nothing appended, and a null item leaves the inner text
	 * empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				title = item.uri;
				if (title != null && title.length() > 0)
				{
					text = item.uri;
				}
			}
			else
			{
				boolean hasAlbum;
				boolean hasArtist;
				String artistLine = item.artist;
				hasArtist = artistLine != null && artistLine.length() > 0;
				String albumLine = item.album;
				hasAlbum = albumLine != null && albumLine.length() > 0;
				boolean hasYear;
				String yearLine = item.year;
				hasYear = yearLine != null && yearLine.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					text = title + " (";
					if (hasArtist)
					{
						text += artistLine;
						if (hasAlbum)
						{
							text += ", " + albumLine;
						}
						if (hasYear)
						{
							text += ", " + yearLine;
						}
					}
					else if (hasAlbum)
					{
						text += albumLine;
						if (hasYear)
						{
							text += ", " + yearLine;
						}
					}
					else if (hasYear)
					{
						text += yearLine;
					}
					text += ")";
				}
				else
				{
					text = title;
				}
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
		}
		text = this.getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Binding callbacks for AudioService. The service comes from the binder's serviceRef, whose
	 * get() may return null, so later steps check audioService again.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder audioBinder = (ServiceBinder)binder;
			audioService = (AudioService)audioBinder.serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			if (audioService != null && isPlaylistPlaying())
			{
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinkRunnable != null)
						blinkRunnable.start();
				}
			}
			// An empty service queue takes this playlist. When the service already holds the same
			// playlist, this screen adopts the service's instance, so its current index and
			// playback state come from the service, and the adapter is pointed at it.
			if (playlist != null && audioService != null)
			{
				Playlist queue = audioService.getPlaylist();
				if (queue == null || queue.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(queue))
				{
					playlist = queue;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(queue);
				}
				// Autoplay fires from whichever arrives last: this connection, which needs
				// playlist, or refreshList, which needs audioService. An explicit AutoPlayTrack
				// index beats autoPlayOnStart, and both flags are cleared so playback starts only
				// once. As in refreshList, it starts only when the service is stopped, or paused on
				// a different playlist.
				boolean mainQueue = playlist.isSameAs(audioService.getPlaylist());
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !mainQueue);
				if (autoPlayTrackIndex >= 0)
				{
					if (canStart)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canStart)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for the cache service. On connect it switches the service to the shared
	 * audio_cache.dat file and calls mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio83237_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCallback = null;
		}
	};

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted and an action is still pending, the flow continues with the
	 * storage permission step; otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTarget != -1)
					this.handleStoragePermission(pendingPermissionType, pendingPermissionTarget);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTarget = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Marks that the instance is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while the info dialog shows;
	 * otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Only for expandable lists: refreshes ads, then an EXPANDED manager status expands again and
	 * a SAVED status reloads with a one-day age limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus loadState;
			loadState = Radio83237_PlaylistManager.getStatus(this);
			if (loadState == PlaylistStatus.EXPANDED)
				this.expandPlaylist();
			else if (loadState == PlaylistStatus.SAVED)
				this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Binds to AudioService with the START action and player type 3, unless already bound or a
	 * bind is pending, and binds to the cache service when not bound. Then it registers the audio,
	 * ringtone and playlist receivers on the local broadcast manager, each only if not registered
	 * yet.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true;
			Intent in = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			in.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			this.bindService(in, playerConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound)
		{
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		this.syncPlayerUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A swatch of -1 leaves the control background unchanged; the title color is applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor)
	{
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
		this.applyThemeColor(titleTextColor);
	}

	/**
	 * A titleTextColor of -1 means derive it from the primary color of the toolbar theme; if the
	 * theme attribute is missing, textColor keeps its previous value. The secondary color is
	 * derived from the same theme, and the primary color tints the play, pause and stop icons with
	 * SRC_IN and colors the title and time text.
	 */
	private void applyThemeColor(int titleTextColor)
	{
		if (titleTextColor == -1)
		{
            int toolbarThemeValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeValue != 0)
            {
                titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeValue));
                this.textColor = titleTextColor;
            }
		}
		else
		{
			this.textColor = titleTextColor;
		}
		this.secondaryTextColor = this.textColor;
		int toolbarThemeValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeValue != 0)
		{
			this.secondaryTextColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeValue), this.textColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(this.textColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(this.textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Transport buttons. Play, pause and stop do nothing until the service is connected, and all
	 * three go to the service as start-service intents.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				// Play resumes at the playlist's current index, or 0 without a playlist, after
				// making this playlist the service queue.
				int position = 0;
				if (this.playlist != null)
					position = this.playlist.getCurrentIndex();
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent in1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				in1.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
				in1.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
				this.startService(in1);
				Radio83237.getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio83237");
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent in2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(in2);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent in2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(in2);
			}
		}
		else if (id == R.id.prev)
		{
			// With this playlist as the service queue the service moves to the previous track;
			// otherwise only the local cursor moves and the list is redrawn, and without a
			// playlist an error toast appears.
			if (this.isPlaylistPlaying())
			{
				Intent in2 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(in2);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
			if (this.isPlaylistPlaying())
			{
				Intent in2 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(in2);
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
			if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A null repeat mode or missing playlist counts as OFF; each tap cycles OFF to
			// ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeat = (this.playlist != null && this.playlist.repeatMode != null)
					? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat)
			{
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The item id carries the playlist position and the group id the action; an id of -1 and
	 * unknown groups go to super. Every handled group returns true, even when a guard skips the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case 6:
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null)
				{
					this.pendingItem = audioItem;
					// Preparing that dialog starts the lookup for pendingItem.
					this.showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		// Ringtone, notification and alarm need two permissions in turn: write-settings, which
		// sends the user to the system screen when missing, and then storage through
		// handleStoragePermission.
		case 1:

			if (this.ringtoneEnabled)
			{
				if (this.canWriteSettings())
					handleStoragePermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
			}
			break;

		case 2:

			if (this.notificationEnabled)
			{
				if (this.canWriteSettings())
					handleStoragePermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
			}
			break;

		case 3:

			if (this.alarmEnabled)
			{
				if (this.canWriteSettings())
					handleStoragePermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
			}
			break;

		case 4:

			if (this.shareEnabled)
			{
				// Shares the selected item's listening line; a missing item or playlist shows an
				// error toast and shares nothing.
				String t1 = null;
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						t1 = getListeningText(audioItem);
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
				if (t1 != null)
				{
					if (t1.length() == 0)
					{
						t1 = this.getString(R.string.listening_to, AppLabels.getAppName(this, this.themeColor));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, t1);
					startActivity(intent);
				}
			}
			break;
		// Group 16 pauses and 17 stops, but only when the row is the current item of the service's
		// queue and that queue is this playlist.
		case 16:
		case 17:
			boolean handledPlayback = audioService != null && this.playlist != null &&
					this.playlist.isSameAs(audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position);
			if (handledPlayback)
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent in3 = (item.getGroupId() == 16)
						? new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
						: new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(in3);
			}
			break;
		// Resets saved progress. For the item now playing from this queue the service position is
		// reset too; for any other item only the cache progress is set to 0. The list is redrawn
		// when either path ran.
		case 18:
			boolean updateDone = false;
			if (audioService != null && this.playlist != null)
			{
				handledPlayback = this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position);
				if (handledPlayback)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (cacheService != null)
					{
						cacheService.setProgress(this.playlist.getUri(position), 0);
					}
					updateDone = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(this.playlist.getUri(position), 0);
					updateDone = true;
				}
			}
			if (updateDone)
			{
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			break;
		// Download then play: a PLAY intent for this track and playlist is wrapped in a
		// PendingIntent that the cache service can fire once the download finishes, with a second
		// PendingIntent for reloading the playlist. Each gets its own RequestCodes.next() value so
		// the two PendingIntents stay distinct.
		case 11:
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent in = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
						in.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
						in.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							in.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlist.id);
						in.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
								Radio83237_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							in.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
						Intent suspendIntent = Radio83237_PlaylistManager.createLoadIntent(this,
								"Radio83237_playlist.json");
						in.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), suspendIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, in, 0);
						if (autoPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else
						{
							// When bound, the cache service is called directly; otherwise it is
							// started with a DOWNLOAD action carrying the same URI and autoplay
							// intent.
							if (this.cacheService != null)
							{
								this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", autoPlayIntent);
								this.startService(intent);
							}
							Radio83237.getEventName();
							this.getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio83237");
						}
					}
				}
			}
			break;
		// Download without autoplay, for downloadable non-live items only; direct call when bound,
		// a DOWNLOAD start intent otherwise.
		case 12:
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						Intent intent;
						if (cacheService == null)
						{
							intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							cacheService.requestDownload(audioItem.uri);
					}
				}
			}
			break;
		// Cancelling a download needs the bound cache service; without it nothing happens.
		case 13:
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
		case 14:
		case 15:
		{
			playTrack(position);
			Radio83237.getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio83237");
			break;
		}
		// Deletes the cached file, directly when bound or through a DELETE start intent otherwise.
		case 19:
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null)
				{
					if (cacheService == null)
					{
						Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
						cacheService.deleteFile(audioItem.uri);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The checker is static, so all instances share one.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Saves list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		this.savePlayerState();
		this.retaining = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * cancels the cache task, unbinds both services, unregisters the receivers and drops cached
	 * views, since a later onStart binds and registers again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio83237_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();
		if (this.backgroundCacheTask != null)
		{
			this.backgroundCacheTask.cancel(true);
			this.backgroundCacheTask = null;
		}
		if (this.serviceBound)
		{
			this.unbindService(playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound)
		{
			this.unbindService(cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshMenu();
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
	 * and current index, in the activity's preferences; commit writes synchronously.
	 */
	private void savePlayerState()
	{
		if (layoutManager != null)
		{
			int dataIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (dataIndex == RecyclerView.NO_POSITION)
				dataIndex = 0;
			// The activity's own preferences. restoreScrollPosition reads the same file.
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", dataIndex);
					if (this.playlist != null)
					{
						prefsEditor.putString("playerState",
								this.playlist.playbackState.name());
						prefsEditor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int dataIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(dataIndex);
			}
		}
	}

	/**
	 * Preference file holding the shuffle and repeat mode keys, opened by a fixed name so any code
	 * using the same name reads the same values.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return this.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins, and valueOf throws for a name that is not a ShuffleMode
	 * constant. Without one the mode comes from the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getAudioPreferences();
		String saved = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (saved != null)
			mode = Playlist.ShuffleMode.valueOf(saved);
		if (mode == null)
		{
			if (this.playlist != null)
				mode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, stores its name under
	 * REPEAT_MODE, and shows the toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			this.showToast(toast);
	}

	/**
	 * Sets the mode on the local playlist and on the service queue, which may be the same object,
	 * then stores it so getPlaybackMode returns it after restarts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist audioQueue = null;
		if (this.audioService != null)
		{
			audioQueue = this.audioService.getPlaylist();
		}
		if (audioQueue != null)
		{
			audioQueue.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			this.showToast(toast);
	}

	/**
	 * Both buttons use positiveListener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener positiveListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending action, then runs it at once if storage permission is granted. Otherwise
	 * it shows a rationale dialog or asks directly, using the action type 1, 2 or 3 as request
	 * code so onRequestPermissionsResult can map the answer back to a ringtone type.
	 */
	private void handleStoragePermission(final int type, final int index)
	{
		this.pendingPermissionType = type;
		this.pendingPermissionTarget = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Permission already granted
			switch (type)
			{
			case 1: // ringtone
				this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notification
				this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarm
				this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionTarget = -1;
			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			String message = this.getString(R.string.file_save_permission_request);
			this.showConfirmDialog(
					message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio83237.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTarget = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTarget = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTarget = -1;
						}
					}
			);
			return;
		}
		else
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
		}
	}

	/**
	 * Asks for confirmation, then opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult handles; declining or cancelling drops the pending
	 * action.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		this.pendingPermissionType = type;
		this.pendingPermissionTarget = index;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(
				message,
				new DialogInterface.OnClickListener()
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
							pendingPermissionType = -1;
							pendingPermissionTarget = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTarget = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTarget = -1;
					}
				}
		);
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm for the pending index; a
	 * denial does nothing, and the pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setAsRingtone(this.pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setAsRingtone(this.pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				this.setAsRingtone(this.pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTarget = -1;
	}

	/**
	 * Checks in turn for mounted storage, a playlist, a valid item, a non-live item and, for
	 * ringtones, a phone radio, showing a toast and stopping at the first failure. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int index, final int type)
	{
		if (!isStorageMounted())
		{
			String name = this.getRingtoneTypeName(type);
			Toast.makeText(this, 
					this.getString(R.string.unable_to_set_no_external_storage, name),
					Toast.LENGTH_LONG)
			.show();
			return;
		}
		if (this.playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (this.playlist.isValidIndex(index))
			audioItem = this.playlist.getItem(index);
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream())
		{
			String name = this.getRingtoneTypeName(type);
			Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
			return;
		}

		if (!this.isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
		serviceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
		this.startService(serviceIntent);
	}

	/**
	 * The view is looked up lazily and cached; calls made before the layout has it are ignored.
	 */
	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Sets the playlist's current index even when the adapter has no item at that position, then
	 * returns. With a connected service it installs this playlist as the queue and starts the
	 * track. Clearing trackTitleView matters because syncPlayerUi refreshes the title only while
	 * that field is null.
	 */
	private void playTrack(int currentSelection)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(currentSelection);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
		AudioItem selection = null;
		if (adapter != null)
			selection = adapter.getItem(currentSelection);
		if (selection == null)
			return;
		if (this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent in1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			in1.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", currentSelection);
			this.startService(in1);
			this.trackTitleView = null;
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				this.bindService(in1, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				this.syncPlayerUi();
			}
		}
	}

	/**
	 * True when the service's queue is this playlist, whether or not audio is actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write-settings permission needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		else
			result = true;
		return result;
	}

	/**
	 * Refreshes the title, elapsed time and play/pause buttons from the service, but only when the
	 * service plays from this playlist; the progress loop starts only while playing and the time
	 * view exists.
	 */
	private void syncPlayerUi()
	{
		if (this.audioService != null)
		{
			if (this.isPlaylistPlaying())
			{
				if (this.audioService.hasTrack())
				{
					if (this.trackTitleView == null)
						this.setTrackTitle(this.audioService.getNowPlayingText());
					int position = this.audioService.getPosition();
					if (position != -1)
						this.setTimeText(TimeFormatter.format(position));
					else
						this.setTimeText("0:00");
					if (this.audioService.isPlaying() && this.currentTimeView != null)
					{
						this.currentTimeView.postDelayed(this.progressRunnable, 1000);
					}
				}
				else
				{
					this.setTimeText("0:00");
				}
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it is still saved for
	 * recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

	/**
	 * Play and pause are never visible together: pause shows only while playing from this
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaylistPlaying = playing && this.isPlaylistPlaying();
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (isPlaylistPlaying)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (isPlaylistPlaying)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String text)
	{
		if (text == null || text.length() <= 0)
			return;
		if (this.toast == null)
		{
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null)
		{
			this.toast.setText(text);
			this.toast.show();
		}
	}

	private boolean isNewBadHtml(String uri)
	{
		return uri != null && (!uri.equals(this.lastBadHtml));
	}

	/**
	 * Callable from a lookup callback, so the dialog work is posted to the handler. The pending
	 * references are cleared right away, so a cancel after this point finds no task.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		this.pendingTask = null;
		this.pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					if (info != null && info != StreamMetadata.empty())
					{
						final String lineSeparator = System.getProperty("line.separator");
						// Example: item title Jazz with current song Blue Train gives Jazz, a
						// blank line, then Blue Train; an empty song title leaves just Jazz. The
						// following statistics lines show the online or offline status, listeners,
						// peaks, maximum and bitrate.
						trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : (item.title);
						shoutcastInfo =
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// These lookups give no artist, album or year, so those sections are cleared
					// and hidden; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = (item.description);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both dialogs are created once and reused by showDialog until removeDialog discards them;
	 * DIALOG_GETTING_TRACK_INFO is removed after every lookup, so each request builds a fresh
	 * progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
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
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and forgets the pending
			// item, so no info dialog follows.
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (Radio83237.this.pendingTask != null)
							{
								Radio83237.this.pendingTask.cancel(true);
								Radio83237.this.pendingTask = null;
								Radio83237.this.pendingItem = null;
								Radio83237.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Each section of the info dialog, with its heading and divider, is shown only when its text
	 * is non-empty; the title falls back to the no-title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String trackTitle = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
					titleView.setText(trackTitle);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutCastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutCastHeading != null)
						shoutCastHeading.setVisibility(View.VISIBLE);
					if (shoutCastLine != null)
						shoutCastLine.setVisibility(View.VISIBLE);
					if (shoutCastView != null)
					{
						shoutCastView.setText(this.trackInfoShoutcast);
						shoutCastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutCastHeading != null)
						shoutCastHeading.setVisibility(View.GONE);
					if (shoutCastLine != null)
						shoutCastLine.setVisibility(View.GONE);
					if (shoutCastView != null)
						shoutCastView.setVisibility(View.GONE);
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new text has been laid out,
							// restoring the offset saved across recreation.
							scrollView.post(new Runnable() {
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Starts the lookup for pendingItem. Live streams use StreamInfoTask on the URI, asset
			// items AssetInfoTask on the asset file, and other items RemoteInfoTask on the URI;
			// without an item the progress dialog is just dismissed.
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					final String saveUri = item.uri;
					// A live stream that already returned no metadata last time shows the dialog
					// at once with empty metadata instead of querying again.
					if (!this.isNewBadHtml(saveUri))
					{
						this.showTrackInfo(item, StreamMetadata.empty());
						break;
					}
					this.pendingItem = item;
					StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
						@Override
						public void onMetadata(StreamMetadata info)
						{
							// remember streams that returned no metadata so they are not queried again
							if (info == null || info == StreamMetadata.empty())
							{
								lastBadHtml = saveUri;
							}
							showTrackInfo(item, info);
						}
					};
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					this.pendingTask = streamTask;
					streamTask.execute(saveUri);
					break;
				}
				this.pendingItem = item;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onMetadata(StreamMetadata info)
					{
						showTrackInfo(item, info);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.pendingTask = assetTask;
					try
					{
						String fileName = item.uri;
						// Asset paths are relative to the playlist folder when it is set; a file
						// that cannot be opened clears the lookup and dismisses the progress
						// dialog.
						String playlistFileName = playlist != null ? playlist.folder : null;
						if ((playlistFileName != null) && !"".equals(playlistFileName))
							fileName = playlistFileName + "/" + fileName;
						assetTask.execute(this.getAssets().openFd(fileName));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null)
						{
							this.handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				}
				else
				{
					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					this.pendingTask = remoteTask;
					remoteTask.execute(item.uri);
				}
			}
			else
			{
				if (this.handler != null)
				{
					this.handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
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
	 * Ignores every broadcast unless this playlist is the service's queue, so another screen's
	 * playback does not alter these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Radio83237.this.isPlaylistPlaying())
				return;
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// A new track is loading: its title shows, the buttons switch to pause, blinking
				// stops and the position resets to zero.
				case Preparing:
					if (Radio83237.this.audioService != null)
					{
						Radio83237.this.setTrackTitle(Radio83237.this.audioService.getNowPlayingText());
					}
					Radio83237.this.updatePlayPauseButtons(true);
					if (Radio83237.this.blinkRunnable != null && Radio83237.this.currentTimeView != null)
					{
						Radio83237.this.blinkRunnable.stop();
						Radio83237.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (Radio83237.this.seekBar != null)
					{
						Radio83237.this.seekBar.setProgress(0);
					}
					Radio83237.this.setTimeText("0:00");
					break;
				case Playing:
					Radio83237.this.syncPlayerUi();
					Radio83237.this.updatePlayPauseButtons(true);
					if (Radio83237.this.blinkRunnable != null && Radio83237.this.currentTimeView != null)
					{
						Radio83237.this.blinkRunnable.stop();
						Radio83237.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused: play shows again and the elapsed time starts blinking.
				case Paused:
					Radio83237.this.updatePlayPauseButtons(false);
					if (Radio83237.this.blinkRunnable != null)
					{
						Radio83237.this.blinkRunnable.start();
					}
					break;
				// Stopped: position and time go back to zero and the title is cleared unless it
				// already shows the no-track text.
				case Stopped:
					if (Radio83237.this.seekBar == null)
						Radio83237.this.seekBar = (SeekBar)Radio83237.this.findViewById(R.id.seekbar);
					if (Radio83237.this.seekBar != null)
						Radio83237.this.seekBar.setProgress(0);
					Radio83237.this.setTimeText("0:00");
					Radio83237.this.updatePlayPauseButtons(false);
					if (Radio83237.this.blinkRunnable != null && Radio83237.this.currentTimeView != null)
					{
						Radio83237.this.blinkRunnable.stop();
						Radio83237.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (Radio83237.this.statusText != null && !Radio83237.this.statusText.equals(Radio83237.this.getString(R.string.no_track)))
						Radio83237.this.setTrackTitle("");
					break;
				default:
					break;
				}
				// Every state change redraws the rows so their play-state markers follow the
				// service.
				RecyclerView.Adapter adapter = Radio83237.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;
				if (Radio83237.this.seekBar != null)
				{
					position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					Radio83237.this.seekBar.setProgress(position);
					Radio83237.this.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					Radio83237.this.setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no-track string. While the service is stopped, a
				// non-empty text is replaced by an empty title unless the current title is the
				// no-track text.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = Radio83237.this.getString(R.string.no_track);
				else if (Radio83237.this.audioService != null
						&& Radio83237.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio83237.this.statusText != null
						&& !Radio83237.this.statusText.equals(Radio83237.this.getString(R.string.no_track)))
					nowPlayingText = "";
				Radio83237.this.setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Radio83237.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts without changing the
	 * screen.
	 */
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

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
	 * one, a missing saved copy starts an expansion, and an expansion error hides the refresh
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the playlist field is replaced: the new list should go to the
				// service only if the service had no queue or was playing the old version of this
				// list.
				boolean isMainPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist updatedList = Radio83237_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null)
				{
					// The loaded list takes the default repeat mode and the stored shuffle mode,
					// is synced with the service's current track, shown, and saved back through
					// the manager.
					playlist = updatedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (isMainPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					// After a reload of the list the service is paused on, the elapsed time starts
					// blinking again.
					if (audioService != null && isPlaylistPlaying())
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinkRunnable != null)
								blinkRunnable.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except the list is not saved here, since the expand
				// request asks the manager to save after expanding; the refresh indicator then
				// closes.
				boolean isMainPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist updatedList = Radio83237_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null)
				{
					playlist = updatedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (isMainPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenu();
			}
			else if ("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying folder, source, modes and id, then asks it
	 * to fill that list from the four resource arrays and save it to the playlist file; the result
	 * comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio83237_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio83237/radio_playlist_59";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio83237_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83237_track_files);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83237_track_titles);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83237_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83237_track_types);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83237_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshMenu();
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu; otherwise the item's action view is expanded at once.
	 */
	private void showRefreshMenu()
	{
		this.startProgressWhenReady = this.refreshMenuItem == null;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
	}

	private void hideRefreshMenu()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, otherwise hands it the current playlist, then restores the
	 * saved scroll row. The autoplay half below mirrors the service connection, so whichever of
	 * the two finds both the playlist and the service ready starts playback.
	 */
	private void refreshList()
	{
		if (this.recyclerView == null)
			return;
		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, R.layout.audio_list_row_radio83237));
		}
		else
		{
			PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		this.restoreScrollPosition();
		if (this.playlist != null && this.audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				Playlist queue = this.audioService.getPlaylist();
				boolean mainQueue = playlist.isSameAs(queue);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !mainQueue))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				Playlist queue = this.audioService.getPlaylist();
				boolean mainQueue = playlist.isSameAs(queue);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !mainQueue))
					playTrack(0);
				autoPlayOnStart = false;
			}
		}
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The manager answers with PLAYLIST_LOADED when a saved copy within maxAge milliseconds
	 * exists, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent(
				"com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.action.LOAD", null,
				this,
				Radio83237_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83237_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Carries the service's current track into a fresh playlist before installing it as the queue.
	 * If the queue differs from the list and is not the same playlist, nothing is installed.
	 * Otherwise the queue's index is reused when it still points at the playing item, else the
	 * playing item is searched for in the new list, first as an item and then by URI. Example:
	 * queue index 3 no longer matching, playing item found at 5, so the new list's index becomes
	 * 5.
	 */
	private void syncPlaylist(Playlist updatedList)
	{
		if (this.audioService != null && updatedList != null)
		{
			Playlist queue = this.audioService.getPlaylist();
			if (queue != null)
			{
				Playlist.ensureInitialized();
				if (!queue.isEqualTo((Object) playlist))
				{
					if (!queue.isSameAs(updatedList))
						return;
					int position = queue.getCurrentIndex();
					if ((position == -1)
							|| (!AudioItem.areSame(queue.getItem(position),
										this.audioService.getCurrentItem())))
					{
						AudioItem nowPlaying = this.audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							position = updatedList.indexOf(nowPlaying);
							if (position == -1)
								position = updatedList.indexOfUri(nowPlaying.uri);
						}
						else
						{
							position = -1;
						}
					}
					if (updatedList.isValidIndex(position))
						updatedList.setCurrentIndex(position);
				}
				// The new list also takes the service's playback state before the service receives
				// it.
				updatedList.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(updatedList);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Hands the playlist to the manager through its static current-playlist slot, then asks it to
	 * write the playlist file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.action.SAVE", null,
				this,
				Radio83237_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83237_playlist.json");
		Radio83237_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * True when no TelephonyManager is available or the device reports any phone type other than
	 * NONE; the ringtone entry and ringtone setting both depend on it.
	 */
	private boolean isGsmPhone()
	{
		boolean result = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String result = null;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			result = this.getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = this.getString(R.string.notification_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

}
