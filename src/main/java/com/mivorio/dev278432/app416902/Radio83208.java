/*
 * Shows a list of radio and audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second bound AudioCacheService for downloads. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves the list, unbinds the services
 * and unregisters the receivers. The service connection callback, the playback receiver and the
 * playlist manager receiver all feed state back into mPlaylist and into the play, pause, title and
 * time views. The playlist either comes from a file through Radio83208_PlaylistManager, when the
 * track resources are expandable, or is built straight from resource arrays. Context-menu actions
 * set ringtones through a write-settings step followed by a storage-permission step, share tracks,
 * fetch track info in background tasks and manage cached downloads.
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
import android.content.res.Resources;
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

public class Radio83208
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ParentChecker mParentChecker = new MivorioActivity.ParentChecker();
    
    private static boolean mFirstLaunch = true;
    
    private boolean mRetainingInstance;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces it with the toolbar theme's
     * primary colour or with the text colour that onToolbarSwatchReady passes in.
     */
    private int mPrimaryColor = 0xdfffffff;
    private int mSecondaryColor = 0xdfffffff;
    /**
     * Set only from a swatch colour other than -1, and used as the background of the
     * music_controls layout.
     */
    private int mToolbarColor;
    
    // Playlist management
    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;
    private Playlist mPlaylist;
    /**
     * True when the track resources must be expanded by the playlist manager service; it gates the
     * refresh action, the reload in onRestart and the save in onStop, and it is carried across
     * recreation in the instance state.
     */
    private boolean mPlaylistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared once a
     * playlist and the service are both present, in refreshList or in onServiceConnected.
     */
    private boolean mAutoPlayOnLoad;
    /**
     * Row to start from the launch intent's "AutoPlayTrack" extra; -1 means none, and a recreated
     * activity always starts with -1 so a rotation does not restart playback.
     */
    private int mAutoPlayTrackIndex = -1;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null until the
     * menu is built, or when the refresh action was removed.
     */
    private MenuItem mRefreshItem;
    private boolean mRefreshActionNeeded;
    /**
     * Remembers a refresh animation that was asked for before the options menu existed;
     * onCreateOptionsMenu replays it once mRefreshItem is found.
     */
    private boolean mStartProgressOnReady;

    // Music playback
    private PlayerType mPlayerType = PlayerType.STREAM;
    private AudioService mAudioService;
    /**
     * mServiceBound turns true only in onServiceConnected, while mBindPending is set as soon as
     * bindService is called, so onStart does not send a second bind while one is outstanding;
     * onStop resets both after unbinding.
     */
    private boolean mServiceBound = false;
    private boolean mBindPending = false;
    private AudioServiceReceiver mAudioReceiver;
    /**
     * Runs when the playback service binds: it takes the service, refreshes the controls, settles
     * which playlist object both sides use and then fires any pending auto-play.
     */
    private ServiceConnection mPlaybackConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			mAudioService = (AudioService)binder.serviceRef.get();
			mServiceBound = true;
			updatePlaybackUi();
			if (mAudioService != null)
			{
				// A service already paused on this playlist gets the blinking time display back,
				// as after a Paused broadcast.
				if (isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}
			if (mPlaylist != null && mAudioService != null)
			{
				Playlist servicePlaylist = mAudioService.getPlaylist();
				// If the service holds a non-empty list that isSameAs ours, its instance is
				// adopted so the current index and state come from the service, and the adapter is
				// pointed at it; a service holding a different list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (mPlaylist.isSameAs(servicePlaylist))
					{
						mPlaylist = servicePlaylist;
						mAudioService.playerType = PLAYER_TYPE_RADIO;
						mAudioService.setAutoPlay(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2)mRecyclerView.getAdapter();
	                	if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
	            else
	            {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = PLAYER_TYPE_RADIO;
					mAudioService.setAutoPlay(false);
	            }
				// A track index from the launch intent wins over plain auto-play. As in refreshList,
				// either starts only when the service is stopped, or paused on some other playlist.
				// Both are cleared once acted on, so a later reconnect does not start playback again.
				if (mAutoPlayTrackIndex >= 0)
				{
					if (mAudioService.isStopped()
						|| (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist())))
					{
						playTrack(mAutoPlayTrackIndex);
					}
					mAutoPlayTrackIndex = -1;
					mAutoPlayOnLoad = false;
				}
    			else if (mAutoPlayOnLoad)
    			{
    				if (mAudioService.isStopped()
    					|| (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist())))
    				{
    					playTrack(0);
    				}
    				mAutoPlayOnLoad = false;
    			}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mServiceBound = false;
		}
	};

    // Track info
	boolean mTrackInfoShowing;
	private View mTrackInfoView;
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	TrackInfoTask mTrackInfoTask;
	AudioItem mGettingTrackInfoItem;
    
    // Ringtone setting
	int mThemeColor = -1;
	private boolean mCanSetRingtone = false;
	private boolean mCanSetNotificationSound = false;
	private boolean mCanSetAlarm = false;
	private boolean mCanShare = true;
	private boolean mShareInMenu = true;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private int mPendingRingtoneType = -1;
    private int mPendingTrackIndex = -1;

    // Local audio playback
    private boolean mCacheBound;
    private AudioCacheService mCacheService;
    private ServiceConnection mCacheConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			mCacheService = (AudioCacheService)binder.serviceRef.get();
			mCacheBound = true;
        	mCacheService.switchFile("audio_cache.dat");
        	mCacheService.mergeAndDelete("Radio83208_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mCacheBound = false;
			mTrackInfoLoader = null;
		}
	};
    private CacheSyncTask mCacheSyncTask;
    
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mBroadcastManager;
    
    private boolean mBlinkVisible = false;
    /**
     * Each tick shows or hides the time text and then flips mBlinkVisible, so ticks alternate:
     * starting from false the first tick hides the text, the next shows it. stopBlinking forces it
     * back to visible.
     */
    private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (mTimeText != null)
			{
				mTimeText.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});
    /**
     * One toast is reused by showToast, so quick repeated mode changes replace the text on screen
     * instead of queueing new toasts.
     */
    private Toast mToast = null;
    private TextView mTitleText;
    private TextView mTimeText;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * Last text passed to setTitleText; it is kept even when the title view is missing, is saved
     * in the instance state and is compared with the no_track placeholder when playback stops.
     */
    private String mStatusText;
    
    volatile String mLastBadHtml;	// Last stream URL whose info page didn't contain data.
    private CacheListener mTrackInfoLoader;
	
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted to it run
	 * on the UI thread; background lookup callbacks use it to touch dialogs and fields.
	 */
	private final Handler mMainHandler = new Handler();
	private int mDisplayRotation = -1;
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Radio83208_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
		Resources resources = getResources();
		String[] classes = resources.getStringArray(R.array.activity_000_classes);
		return classes;
    }

	/**
	 * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
	 * counts as able to make calls. It hides the ringtone context entry and blocks setting a
	 * ringtone in setTrackAsSound.
	 */
	private boolean hasPhoneService()
	{
        TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr == null) return true;	// If can't determine, assume can make phone calls
        if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
	}

    private static String getEventName()
    {
    	return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Routes taps on the control buttons by view id; play, pause and stop always go to the service
	 * as start intents, while previous and next only move our own list when the service is not on
	 * this playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (mAudioService != null)
				{
					// The service is handed our playlist and started at its current index, or at 0
					// when there is no playlist.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this,
							mAudioService.getClass());
					int index = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, index);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
				}
			}
			else if (id == R.id.pause)
			{
				if (mAudioService != null)
				{
					Intent intent = new Intent(mAudioService.getPauseAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (mAudioService != null)
				{
					Intent intent = new Intent(mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
		    	// When the service plays this list it moves to the previous track itself;
		    	// otherwise only the highlighted current row moves and no playback starts.
		    	if (isPlayingThisPlaylist())
		    	{
					Intent intent = new Intent(mAudioService.getPreviousAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
		    	else
		    	{
			    	if (mPlaylist != null)
			    	{
			    		mPlaylist.previous();
		    			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		            	if (adapter != null) adapter.notifyDataSetChanged();
			    	}
			    	else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
			}
			else if (id == R.id.next)
			{
		    	if (isPlayingThisPlaylist())
		    	{
					Intent intent = new Intent(mAudioService.getNextAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
		    	else
		    	{
			    	if (mPlaylist != null)
			    	{
			    		mPlaylist.next(Playlist.AdvanceReason.MANUAL);
		    			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		            	if (adapter != null) adapter.notifyDataSetChanged();
			    	}
			    	else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
			}
	    	else if (id == R.id.indicator_shuffle)
	    	{
	    		// Only SEQUENTIAL switches to SHUFFLE; any other current mode goes back to
	    		// SEQUENTIAL, and setShuffleMode stores the choice so getShuffleMode returns it
	    		// next time.
	    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    	}
	    	else if (id == R.id.indicator_repeat)
	    	{
	    		// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat
	    		// mode counts as OFF, so the first tap then selects ONE_TRACK.
	    		switch (mPlaylist != null && mPlaylist.repeatMode != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF)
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
	}
	
	/**
	 * Polls the service position once per second and reschedules itself only while the service is
	 * playing, so the loop ends by itself on pause or stop; updatePlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (mAudioService != null)
			{
				if (mSeekBar != null)
				{
					int pos = mAudioService.getPosition();
					// A position of -1 means there is nothing to report, so the time reads "0:00".
					if (pos != -1)
					{
						mSeekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						mSeekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (mAudioService.isPlaying()) mSeekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int pos = mAudioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}
					if (mAudioService.isPlaying()) mTimeText.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver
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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
    
	/**
	 * Builds the options menu: share is pinned as an always-visible action when mShareInMenu is
	 * set and removed otherwise, and refresh is kept only while a refresh action is needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (mShareInMenu)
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
		else menu.removeItem(R.id.share);
		if (mRefreshActionNeeded)
		{
			mRefreshItem = menu.findItem(R.id.refresh);
			// Replays a refresh animation requested before this menu existed, now that
			// mRefreshItem can be expanded.
			if (mStartProgressOnReady) startRefreshAnimation();
		}
		else
		{
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu items that act report handled, so the base class sees only the rest; repeat items act
	 * only when a playlist exists.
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
			// The scroll position is saved first so that refreshList, run when the expanded list
			// arrives, can scroll back to the same row.
			saveListPosition();
	    	expandPlaylist();
	    	getEventName();
	    	getActivityTitleForAnalytics();
	    	Analytics.logEvent(EVENT_CATEGORY, "Refresh", EVENT_LABEL);
			handled = true;
			break;
		}
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
		case R.id.repeat_mode_off:
			if (mPlaylist != null)
			{
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (mPlaylist != null)
			{
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		handled = true;
			}
    		break;
		case R.id.repeat_mode_all:
			if (mPlaylist != null)
			{
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		handled = true;
			}
    		break;
		case R.id.share:
		{
			String text = "";
			// With a track in the service, the share text is "listening to" the now-playing text,
			// skipping the no_track placeholder, and a remote item's URI is appended after a
			// space.
			if (mAudioService != null && mAudioService.hasTrack())
			{
				String nowPlaying = mAudioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = mAudioService.getCurrentItem();
				if (current != null && current.isRemote())
				{
					if (text.length() > 0) text = text + " ";
					text = text + current.uri;
				}
			}
			else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
			{
				text = describeTrack(mPlaylist.getCurrentItem());
			}
			// Nothing found to describe, so the app's label fills the share text.
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppLabels.getLabel(this, mThemeColor));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
    	case R.id.stop:
    		if (mAudioService != null)
    		{
				Intent intent = new Intent(mAudioService.getStopAction(), null, this,
						mAudioService.getClass());
				startService(intent);
    		}
    		handled = true;
    		break;
    	default:
    		break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The request codes are the ringtone request constants 1 to 3 that setAudioWithPermission
	 * passed as request codes; a grant applies the matching sound type to the pending row. Pending
	 * state is cleared afterwards for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		mPendingRingtoneType = -1;
		mPendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one click listener that tells them apart by whichButton; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Stores the pending type and row, then either asks for storage permission, finishing later in
	 * onRequestPermissionsResult, or, with permission already granted, sets the sound at once and
	 * clears the pending state.
	 */
	private void setAudioWithPermission(final int type, int position)
	{
		mPendingRingtoneType = type;
		mPendingTrackIndex = position;

		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the request is made only after the
			// user confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							switch (whichButton)
						    {
						    case DialogInterface.BUTTON_POSITIVE:
						    {
								// The pending type doubles as the request code, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Radio83208.this,
		                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                mPendingRingtoneType);
						        break;
						    }
						    case DialogInterface.BUTTON_NEGATIVE:
						    default:
						    {
						    	// Declined
						    	mPendingRingtoneType = -1;
						    	mPendingTrackIndex = -1;
						    	break;
						    }
						    }
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
					    	mPendingRingtoneType = -1;
					    	mPendingTrackIndex = -1;
					    }
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}
		
		// Permission already granted
		switch (type)
		{
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
			setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		mPendingRingtoneType = -1;
		mPendingTrackIndex = -1;
	}

	/**
	 * Request code for the system write-settings screen, kept apart from the permission request
	 * codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Back from the write-settings screen: with the permission granted the pending request goes on
	 * to the storage-permission step; without it the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (mPendingRingtoneType != -1 && mPendingTrackIndex != -1)
				{
					setAudioWithPermission(mPendingRingtoneType, mPendingTrackIndex);
				}
			}
			else
			{
		    	mPendingRingtoneType = -1;
		    	mPendingTrackIndex = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Each entry's item id is the row position and its group id names the action, so
     * onContextItemSelected can read both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
		if (mPlaylist != null && mPlaylist.isValidIndex(position))
		{
			AudioItem item = mPlaylist.getItem(position);
			if (item != null)
			{
		        menu.setHeaderTitle(item.title);
		        menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
	        
	        // A ringtone can only be offered on devices with a phone radio.
	        if (mCanSetRingtone && hasPhoneService()) menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
	        if (mCanSetNotificationSound) menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
	        if (mCanSetAlarm) menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	        if (mCanShare) menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    	}
    }

	/**
	 * Reads the action from the group id and the row from the item id; every recognised group
	 * returns true, and unknown groups or an id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
			case CONTEXT_GROUP_TRACK_INFO:
				if (mPlaylist != null)
				{
					AudioItem infoItem = mPlaylist.getItem(id);
					if (infoItem != null)
					{
						// The row is stored and the progress dialog shown; onPrepareDialog for
						// that dialog starts the actual lookup.
						mGettingTrackInfoItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_GROUP_RINGTONE:
				if (mCanSetRingtone)
				{
					// Where settings can already be written, which includes every release before
					// API 23, the flow goes straight to the storage-permission step; otherwise the
					// write-settings dialog comes first.
					if (canWriteSettings()) setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
					else setAudioWithWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (mCanSetNotificationSound)
				{
					if (canWriteSettings()) setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, id);
					else setAudioWithWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, id);
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (mCanSetAlarm)
				{
					if (canWriteSettings()) setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
					else setAudioWithWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (mCanShare)
				{
					Intent intent = null;
					if (mPlaylist != null)
					{
						AudioItem shareItem = mPlaylist.getItem(id);
						if (shareItem != null)
						{
							String text = describeTrack(shareItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppLabels.getLabel(this, mThemeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) startActivity(intent);
				}
				break;
			case CONTEXT_GROUP_CACHE_AND_PLAY:
				if (mPlaylist != null)
				{
					AudioItem item2 = mPlaylist.getItem(id);
					// Live streams and items that cannot be downloaded are skipped without
					// feedback.
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
				        // The audio service is started through this pending intent once the file has downloaded.
						int manualRequestId = RequestCodes.next();
				        Playlist playlist = mPlaylist;
				        String title = item2.title;

						Intent playTrackIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this,
								AudioService.class);
						playTrackIntent.putExtra(EXTRA_TRACK_INDEX, id);
						playTrackIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
						if (playlist != null) playTrackIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlist.id);
						String prefix = Radio83208_PlaylistManager.getPreferencePrefix();
						playTrackIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (title != null && !title.isEmpty()) playTrackIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
						// A second PendingIntent to reload the playlist file travels with the play
						// intent, so the service has a way to get the list back when it plays the
						// downloaded file.
						Intent loadPlaylistIntent = Radio83208_PlaylistManager.createLoadIntent(
								this, PLAYLIST_FILENAME);
						PendingIntent creationIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadPlaylistIntent, 0);
						playTrackIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", creationIntent);
						PendingIntent pendingPlayIntent = PendingIntent.getService(
							this, manualRequestId, playTrackIntent, 0);

						if (pendingPlayIntent != null)
						{
							// With the cache service bound the download is requested directly;
							// otherwise a start intent carries the URI, the autoplay flag and the
							// play PendingIntent.
							if (mCacheService != null)
							{
								mCacheService.download(item2.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, item2.uri);
								intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_GROUP_DOWNLOAD:
				if (mPlaylist != null)
				{
					AudioItem item2 = mPlaylist.getItem(id);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// Same download path as above, but with autoplay false and no play intent.
						if (mCacheService != null) mCacheService.requestDownload(item2.uri);
						else
						{
							Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, item2.uri);
							intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (mPlaylist != null && mCacheService != null)
				{
					AudioItem item2 = mPlaylist.getItem(id);
					if (item2 != null)
					{
						mCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_PLAY_NOW:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
				break;
			case CONTEXT_GROUP_PAUSE:
				// Pause and stop act only when the row is the service's current track of this same
				// playlist.
				if (mAudioService != null && mPlaylist != null
					&& mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(id))
				{
					mAudioService.playerType = PLAYER_TYPE_RADIO;
					mAudioService.setAutoPlay(false);
					Intent intent = new Intent(mAudioService.getPauseAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_GROUP_STOP:
				if (mAudioService != null && mPlaylist != null
					&& mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(id))
				{
					mAudioService.playerType = PLAYER_TYPE_RADIO;
					mAudioService.setAutoPlay(false);
					Intent intent = new Intent(mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_GROUP_RESET:
			{
				if (mAudioService != null && mPlaylist != null)
				{
					boolean listChanged = false;
					// For the row the service is on, the playback position and the cached progress
					// are both reset; for any other row only the cached progress is, which needs
					// the cache service. The list redraws only when something was reset.
					if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(id))
					{
						mAudioService.playerType = PLAYER_TYPE_RADIO;
						mAudioService.setAutoPlay(false);
						mAudioService.resetPosition();
						if (mCacheService != null) mCacheService.setProgress(mPlaylist.getUri(id), 0);
						listChanged = true;
					}
					else if (mCacheService != null)
					{
						mCacheService.setProgress(mPlaylist.getUri(id), 0);
						listChanged = true;
					}
					if (listChanged)
					{
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case CONTEXT_GROUP_DELETE:
			{
				if (mPlaylist != null)
				{
					AudioItem item2 = mPlaylist.getItem(id);
					if (item2 != null)
					{
						// Deletion goes through the bound cache service when present, otherwise
						// through a DELETE start intent.
						if (mCacheService != null) mCacheService.deleteDownload(item2.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, item2.uri);
							startService(intent);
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
	 * Stores the pending type and row, then explains the write-settings need; the positive button
	 * opens the system screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
	 * continues from there.
	 */
	private void setAudioWithWriteSettings(int ringtoneType, int position)
	{
		mPendingRingtoneType = ringtoneType;
		mPendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					switch (whichButton)
				    {
				        case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
					        Radio83208.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
				            break;
				        }
				        case DialogInterface.BUTTON_NEGATIVE:
				        default:
						{
							Radio83208.this.mPendingRingtoneType = -1;
							Radio83208.this.mPendingTrackIndex = -1;
				        	break;
				        }
				    }
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Radio83208.this.mPendingRingtoneType = -1;
					Radio83208.this.mPendingTrackIndex = -1;
			    }
			});
	}

    /**
     * Updates the controls from playback broadcasts, but drops every broadcast while the service
     * is not on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
			String action = intent.getAction();
	    	if (!isPlayingThisPlaylist())
	    	{
	    		// Only update UI items if we're playing this playlist
	    		return;
	    	}
			if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra must hold the name of a PlaybackState constant, since
				// Enum.valueOf throws for a null or unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
				// Preparing shows the upcoming title at once, resets the time to zero and treats
				// the buttons as playing.
				case Preparing:
				{
					if (mAudioService != null)
					{
						setTitleText(mAudioService.getNowPlayingText());	// Show next track name right away.
					}
			        updatePlayPauseButtons(true);
			        stopBlinking();
					if (mSeekBar != null) mSeekBar.setProgress(0);
					setTimeText("0:00");
					break;
				}
				case Stopped:
			    {
					// onStop clears mSeekBar, so it is looked up again here before being reset.
					if (mSeekBar == null) mSeekBar = (SeekBar)findViewById(R.id.seekbar);
					if (mSeekBar != null) mSeekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
			    	// The title is blanked unless it already shows the no_track placeholder.
			    	if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
			    	{
			    		setTitleText("");
			    	}
					break;
				}
				case Playing:
				{
					updatePlaybackUi();
			        updatePlayPauseButtons(true);
			        stopBlinking();
					break;
				}
				case Paused:
				{
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				default:
					break;
				}
				
				// Rows show per-track state, so every state change redraws the list.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            	if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches show the position as text; the seek bar moves only when it exists.
				if (mSeekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is shown as the no_track placeholder.
				if (message != null && message.length() != 0)
				{
					if (mAudioService != null
						&& mAudioService.getState() == AudioService.PlaybackState.Stopped
						&& mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
					{
						// Old track info may come out slightly after it stops playing
						message = "";
					}
				}
				else message = getString(R.string.no_track);
		    	setTitleText(message);
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
				if (message != null)
				{
			    	setTitleText(message);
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
	 * Handles when user selects audio to play
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
	}

	/**
	 * Receives the playlist manager service's results: a loaded or expanded list replaces
	 * mPlaylist, no stored list triggers an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
	            boolean playing = true;
	            // Parsed as no service, or a service holding another non-null playlist; both give
	            // false. A service with no playlist at all still gives true, so it is handed the
	            // new list below.
	            if (mAudioService == null || mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSameAs(mPlaylist)) playing = false;
	        	// A loaded list always starts with repeat OFF and takes the shuffle mode that
	        	// getShuffleMode reports.
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist savedList = Radio83208_PlaylistManager.getCurrentPlaylist();
	        	if (savedList != null)
	        	{
	        		mPlaylist = savedList;
	        		mPlaylist.repeatMode = repeatMode;
	        		mPlaylist.shuffleMode = shuffleMode;

	        		// Syncing with the service happens before refreshList so the adapter shows the
	        		// service's current row, and refreshList may then run the pending auto-play.
	        		setCurrentPlaylistState(mPlaylist);
	        		refreshList();
					savePlaylist();

					if (playing)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = PLAYER_TYPE_RADIO;
					}
					
					updatePlaybackUi();
    	            if (mAudioService != null)
    	            {
    	            	if (isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused)
    	            	{
    						startBlinking();
    	            	}
    	            }
	            }
            }
            else if ("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// No local stored playlist exists, so ask it to expand
            	expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
    			boolean playing = true;
	            // Same rule as for a loaded list; this branch does not call savePlaylist, and
	            // expandPlaylist sends SAVE_AFTER_EXPANDING as true.
	            if (mAudioService == null || mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSameAs(mPlaylist)) playing = false;
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist expandedList = Radio83208_PlaylistManager.getCurrentPlaylist();
    			if (expandedList != null)
    			{
    				mPlaylist = expandedList;
    				mPlaylist.repeatMode = repeatMode;
    				mPlaylist.shuffleMode = shuffleMode;

            		setCurrentPlaylistState(mPlaylist);
    				refreshList();
    				
    				if (playing)
    				{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = PLAYER_TYPE_RADIO;
    				}
    			}
    			// The refresh animation stops whether or not an expanded list came back.
    			stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.ERROR".equals(action))
            {
    			String statusName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
    			if (statusName != null)
    			{
    				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
    				// has an effect here.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
    				switch (status)
    				{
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
    }
    
	/**
	 * Builds the controls and list, restores the track-info and refresh state from a saved bundle,
	 * decides auto-play from the launch intent, and starts loading, building or waiting for the
	 * playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83208_activity_title);
		
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	if (stub != null)
    	{
    		stub.setLayoutResource(R.layout.radio_controls);

    		stub.setInflatedId(View.NO_ID);	// Keep the ViewStub's own ID for the inflated layout
    		View view = stub.inflate();
	        if (view == null)
	        {
				stub.setVisibility(View.GONE);
	        }
    	}

        // The buttons are looked up once and send their taps to onClick.
        if (mPlayButton == null) mPlayButton = (ImageButton)findViewById(R.id.play);
        if (mPlayButton != null) mPlayButton.setOnClickListener(this);
        if (mPauseButton == null) mPauseButton = (ImageButton)findViewById(R.id.pause);
        if (mPauseButton != null) mPauseButton.setOnClickListener(this);
        if (mStopButton == null) mStopButton = (ImageButton)findViewById(R.id.stop);
        if (mStopButton != null) mStopButton.setOnClickListener(this);
		
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

		if (mThemeColor == -1) mThemeColor = AppLabels.getLabelId(this);

    	boolean afterTrackInfo = false;
		if (savedInstanceState != null)
		{
			afterTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mTrackInfoShowing = afterTrackInfo;
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mGettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running at save time counts like an open track-info dialog for the
			// load below.
			if (mGettingTrackInfoItem != null) afterTrackInfo = true;
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");
	    	if (mStatusText != null) setTitleText(mStatusText);
			mStartProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mRefreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Only a fresh launch reads the auto-play extras; a recreated activity keeps -1 and
			// false so it does not start playback again.
			mAutoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		mAutoPlayOnLoad = savedInstanceState == null && !fromNotification;
		
		// When the manager service is already loading or expanding, no new request is sent; its
		// broadcast will deliver the list.
		if (!Radio83208_PlaylistManager.isLoadingOrExpanding(this))
		{
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio83208_track_types, R.array.Radio83208_track_files);
			if (mPlaylistExpandable)
			{
				mRefreshActionNeeded = true;
				
				// Use existing playlist saved to the file
				loadPlaylist(!mTrackInfoShowing && !afterTrackInfo ? MILLIS_PER_DAY : 0L);
			}
			else
			{
				// Non-expandable tracks need no manager service: the list is built straight from
				// the resource arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio83208/radio_playlist_28";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio83208_track_files,
						R.array.Radio83208_track_titles, R.array.Radio83208_track_descriptions,
						R.array.Radio83208_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				mPlaylist = tracks.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// A recreated activity got these flags from the bundle, so only a fresh one works
				// them out again.
				mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio83208_track_types, R.array.Radio83208_track_files);
				mRefreshActionNeeded = mPlaylistExpandable;
			}
			if (Radio83208_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// View won't exist until content view is set
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) mDisplayRotation = display.getRotation();

        // -1 asks applyToolbarColor to take the primary colour from the toolbar theme.
        applyToolbarColor(-1);
	}
	
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}
	
    /**
     * These request codes also serve as sound selectors in setAudioWithPermission and
     * onRequestPermissionsResult, which map them to RingtoneManager types.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones, that the device has a phone, then hands the
	 * item, folder and type to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setTrackAsSound(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (mPlaylist != null)
			{
				AudioItem originalItem = null;
				if (mPlaylist.isValidIndex(position))
				{
					originalItem = mPlaylist.getItem(position);
				}
				if (originalItem != null)
				{
					if (originalItem.type.isLiveStream())
					{
						String soundType = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType),
								Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", originalItem);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			String soundType = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws for any type but ringtone, notification and alarm; setTrackAsSound, its only caller,
	 * receives only those three RingtoneManager types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int id;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
        	id = R.string.ringtone;
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	id = R.string.notification_sound;
        	break;
        case RingtoneManager.TYPE_ALARM:
        	id = R.string.alarm_sound;
        	break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
	}

	/**
	 * Creates the managed dialogs; the track-info view is kept in mTrackInfoView so
	 * onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(mTrackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
			    	// Closing the info dialog by OK or cancel clears the flag saved across
			    	// rotation, so it is not reopened.
			    	mTrackInfoShowing = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					mTrackInfoShowing = false;
				}
			})
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the running lookup and removes the
					// dialog, so the next showDialog builds a fresh one; with no task running
					// nothing happens.
					if (mTrackInfoTask != null)
					{
						mTrackInfoTask.cancel(true);
						mTrackInfoTask = null;
						mGettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running track information task still needs to be canceled here.
		if (mTrackInfoTask != null)
		{
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfoItem = null;
		// Dropped before super.onDestroy so nothing in this activity keeps using the service
		// afterwards.
		mAudioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Saved on every pause so restoreListPosition, run by refreshList, can scroll back to the
		// same row.
		saveListPosition();
		
		mRetainingInstance = false;
	}
	
	/**
	 * Runs on each showDialog: the info dialog is filled from the trackInfo fields, and the
	 * progress dialog starts the lookup for mGettingTrackInfoItem.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
        if (mTrackInfoShowing && mTrackInfoView != null)
        {
			TextView textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				// An empty or missing title falls back to the track_has_no_title text.
				String title = mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
					mTrackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(title);
			}
			View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
			View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
			// Each optional section shows its heading, line and text only when the value is
			// non-empty; otherwise all three are GONE so the layout closes up.
			if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(mTrackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
			View albumLine = mTrackInfoView.findViewById(R.id.album_line);
			textView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
			if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(mTrackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
			View yearLine = mTrackInfoView.findViewById(R.id.year_line);
			textView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
			if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(mTrackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
			if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(mTrackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
			textView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
			if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(mTrackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
						(ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
		    		if (scrollView != null)
		    		{
		    			// Posted so the scroll happens after the restored text has been laid out;
		    			// scrolling before layout would have no content height to move into.
		    			scrollView.post(new Runnable()
		    			{
		    				@Override
		    				public void run()
		    				{
		    					scrollView.scrollTo(0, mTrackInfoScrollY);
		    				}
		    			});
		    		}
				}
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
        }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
        	final AudioItem originalItem = mGettingTrackInfoItem;
			if (originalItem != null)
			{
				if (originalItem.type.isLiveStream())
				{
					// Get track info from the stream's server
    				boolean notLastBadHtml = isDifferentFromLastHtml(originalItem.uri);
    				if (notLastBadHtml)
					{
						mGettingTrackInfoItem = originalItem;	// In case activity gets rotated in between
						StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2()
						{
						@Override
						public void onMetadata(final StreamMetadata remoteItem)
						{
							onGetStreamMetadata(remoteItem, true);
						}

						// A failed lookup is the empty() sentinel, not downloaded.
						@Override
						public void onFailure(String url, int code)
						{
							onGetStreamMetadata(StreamMetadata.empty(), false);
						}

						public void onGetStreamMetadata(final StreamMetadata remoteItem, boolean downloaded)
						{
							if (!downloaded)
							{
								// A failed download arrives as the empty() sentinel, so that
								// stream's URI is remembered as bad; any successful download
								// clears the mark.
								mLastBadHtml = remoteItem != null && remoteItem == StreamMetadata.empty() ?
										originalItem.uri : null;
								showTrackInfoDialog(originalItem, StreamMetadata.empty());
							}
							else
							{
								mLastBadHtml = null;
								// Downloaded but with no metadata: the progress dialog closes and
								// a toast says the info is gone, with no info dialog.
								if (remoteItem != null) showTrackInfoDialog(originalItem, remoteItem);
								else
								{
									mMainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);	// post() to prevent re-showing dialog
											Toast.makeText(Radio83208.this, R.string.track_info_no_longer_available, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						mTrackInfoTask = task;
						String[] tasks = new String[1];
						tasks[0] = originalItem.uri;
						task.execute(tasks);
					}
					else
					{
						showTrackInfoDialog(originalItem, StreamMetadata.empty());
					}
				}
				else
				{
					mGettingTrackInfoItem = originalItem;	// In case activity gets rotated in between

					// Embedded media info is read off the UI thread
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onMetadata(StreamMetadata metadata)
						{
							mTrackInfoTask = null;
							mGettingTrackInfoItem = null;

							if (mMainHandler != null)
							{
								mMainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);	// post() to prevent re-showing dialog
									}
								});
							}
							
							showTrackInfoDialog(originalItem, metadata);
						}
					};
					// Asset tracks are read from the assets folder, with the playlist folder as a
					// prefix: folder "radio" and URI "a.mp3" open "radio/a.mp3", while an empty or
					// missing folder opens the URI alone. Other tracks are read from their URI by
					// RemoteInfoTask.
					if (originalItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						mTrackInfoTask = task;
						try
						{
							String filename = originalItem.uri;
							String assetFolder = mPlaylist != null ? mPlaylist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								filename = assetFolder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						}
						catch (IOException e)
						{
							// The asset could not be opened, so the lookup state is cleared and
							// the progress dialog is replaced by an error toast naming the track.
							e.printStackTrace();
							mTrackInfoTask = null;
							mGettingTrackInfoItem = null;
		
							if (mMainHandler != null)
							{
								mMainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);	// post() to prevent re-showing dialog
										String message = getString(R.string.error_getting_track_info,
											originalItem != null ? originalItem.title : "");
										Toast.makeText(Radio83208.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						mTrackInfoTask = task;
						task.execute(new String[] {originalItem.uri});
					}
				}
			}
			else
			{
				// With no item to look up, the progress dialog is just closed.
				if (mMainHandler != null)
				{
					mMainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);	// post() to prevent re-showing dialog
						}
					});
				}
			}
        }
    }
	
	/**
	 * False for a null URL or for the URL that last failed; for example, with mLastBadHtml set to
	 * U, U gives false and any other non-null URL gives true.
	 */
	private boolean isDifferentFromLastHtml(String url)
	{
		return url != null && !url.equals(mLastBadHtml);
	}
	
	/**
	 * The lookup is over, as at the start of showTrackInfoDialog.
	 */
	void stopTrackInfoLoading() {
		mTrackInfoTask = null;
		mGettingTrackInfoItem = null;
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
		mTrackInfoScrollY = 0;
	}

	/**
	 * Fills the trackInfo fields and shows the info dialog inside a Runnable posted to the main
	 * handler, so callers on any thread can use it; onPrepareDialog then reads the fields.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata remoteItem)
	{
		// Clear the task before showing the dialog so a cancel right after doesn't find a stale task.
		mTrackInfoTask = null;
		mGettingTrackInfoItem = null;

		if (mMainHandler != null)
		{
			mMainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);	// post() to prevent re-showing dialog
					
					// Metadata other than the empty() sentinel, which is compared by reference,
					// adds the song title under the station title after a blank line, such as
					// "Station" then "Song", and builds the status, listener and bitrate lines.
					if (remoteItem != null && remoteItem != StreamMetadata.empty())
					{
						String nl = System.getProperty("line.separator");
						
						mTrackInfoTitle = remoteItem.getSongTitle().length() > 0 ?
							item.title + nl + nl + remoteItem.getSongTitle() : item.title;
						
						mTrackInfoShoutcast =
							(remoteItem.status != 0 ?
							getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
							+ nl +
							getString(R.string.metadata_current_listeners, remoteItem.currentListeners, remoteItem.uniqueListeners)
							+ nl +
							getString(R.string.metadata_peak_listeners, remoteItem.peakListeners)
							+ nl +
							getString(R.string.metadata_max_listeners, remoteItem.maxListeners)
							+ nl +
							getString(R.string.metadata_bitrate, remoteItem.bitrate);
					}
					else
					{
						mTrackInfoTitle = item.title;
						mTrackInfoShoutcast = "";
					}
					// Artist, year and album are blanked so onPrepareDialog hides those sections;
					// the description comes from the playlist item.
					mTrackInfoArtist = "";
					mTrackInfoYear = "";
					mTrackInfoAlbum = "";
					mTrackInfoDescription = item.description;
					mTrackInfoScrollY = 0;
	
					mTrackInfoShowing = true;
					
			    	showDialog(DIALOG_TRACK_INFO);

			    	isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Null or empty messages are ignored; otherwise the one reused toast is shown with the new
	 * text.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
    	{
        	if (mToast == null) mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		if (mToast != null)
    		{
    			mToast.setText(message);
    			mToast.show();
    		}
    	}
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, then stores its name under
	 * "PLAYLIST_MODE", where getShuffleMode looks first; commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (mPlaylist != null) mPlaylist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (mAudioService != null) servicePlaylist = mAudioService.getPlaylist();
		else servicePlaylist = null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Applies the mode through the service and to our playlist, then stores its name under
	 * "REPEAT_MODE"; a toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (mAudioService != null) mAudioService.setRepeatMode(mode);
		if (mPlaylist != null) mPlaylist.repeatMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	// The stored shuffle mode wins; without one the playlist's or the service's mode is used.
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored value must be the name of a ShuffleMode constant, since valueOf throws for
		// anything else.
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null)
		{
			if (mPlaylist != null) mode = mPlaylist.shuffleMode;
			else if (mAudioService != null) mode = mAudioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		mRetainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Coming back to an expandable list, the manager's last status decides: EXPANDED expands
	 * again, SAVED reloads with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Re-create the file if it doesn't exist or if stale (only if expandable)
		if (mPlaylistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Radio83208_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(MILLIS_PER_DAY);
		}
	}
	
    /**
     * Asks the manager service to load the playlist file; the answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
    	Intent load = new Intent("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.action.LOAD", null, this, Radio83208_PlaylistManager.class);
    	load.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
    	load.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(load);
    }

    private void savePlaylist()
    {
    	Intent save = new Intent("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.action.SAVE", null, this, Radio83208_PlaylistManager.class);
    	save.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
    	// The list is placed in the manager's static slot before the service is started, since the
    	// service reads it from there.
    	Radio83208_PlaylistManager.setCurrentPlaylist(mPlaylist);
    	startService(save);
    }
    
    /**
     * Seeds the manager with an empty list carrying the path, modes and owner, passes the track
     * resource ids, and starts the refresh animation; the result arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast.
     */
    private void expandPlaylist()
    {
		Intent expand = new Intent("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83208_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83208/radio_playlist_28";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio83208_PlaylistManager.setCurrentPlaylist(expander.build());	// The service picks the initial playlist up from here
		expand.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83208_track_files);
		expand.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83208_track_titles);
		expand.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83208_track_descriptions);
		expand.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83208_track_types);
		expand.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		expand.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshAnimation();
    }
    
    /**
     * Creates the adapter the first time and otherwise rebinds it to mPlaylist, restores the
     * scroll position, and then runs any pending auto-play once a playlist and the service are
     * both present.
     */
    private void refreshList()
    {
    	if (mRecyclerView == null) return;		// onCreate() probably not called yet.
		RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		if (adapter == null)
		{
	        mRecyclerView.setAdapter(new PlaylistAdapter2(this, this, this, mPlaylist, R.layout.audio_list_row_radio83208));
		}
		else
		{
			PlaylistAdapter2 adapter2 = ((PlaylistAdapter2)mRecyclerView.getAdapter());
			if (adapter2 != null)
			{
				adapter2.setPlaylist(mPlaylist);
			}
		}
    	restoreListPosition();
		if (mPlaylist != null && mAudioService != null)
		{
			if (mAutoPlayTrackIndex >= 0)
			{
				boolean play = false;
				boolean thisPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another list; a
				// service playing anything, or paused on this list, is left alone.
				if (mAudioService.isStopped()) play = true;
				else if (mAudioService.isPaused() && !thisPlaylist) play = true;
				if (play)
				{
					playTrack(mAutoPlayTrackIndex);
				}
				mAutoPlayTrackIndex = -1;
			}
			else if (mAutoPlayOnLoad)
			{
                boolean play = false;
                boolean thisPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped()) play = true;
                else if (mAudioService.isPaused() && !thisPlaylist) play = true;
                if (play)
                {
					playTrack(0);
                }
			}
			// Cleared only when the service is present; otherwise onServiceConnected makes the
			// same check once the service binds.
			mAutoPlayOnLoad = false;
		}
    }

	/**
	 * Sets the current row even without a service, then starts the service on that row when the
	 * adapter has an item there; an unbound activity binds with the same intent and leaves the UI
	 * update to onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (mPlaylist != null) mPlaylist.setCurrentIndex(index);
		PlaylistAdapter2 adapter = (PlaylistAdapter2)mRecyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && mAudioService != null)
		{
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = PLAYER_TYPE_RADIO;
			mAudioService.setAutoPlay(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
			// again.
			mTitleText = null;
			if (!mServiceBound)
			{
				mBindPending = true;
				bindService(intent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle inState)
    {
		super.onRestoreInstanceState(inState);
    }

	/**
	 * A named preferences file for the playback modes, unlike getPreferences used for the list
	 * position, which is private to this activity class.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
	}

	private void saveListPosition()
	{
		if (mLayoutManager == null) return;

		// Saves the first fully visible row; -1, when no row is fully visible or the list is
		// empty, is stored as 0.
		int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) index = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(P_TRACK_INDEX, index);
				if (mPlaylist != null)
				{
					editor.putString(P_PLAYER_STATE, mPlaylist.playbackState.name());
					editor.putInt(P_CURRENT_TRACK, mPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Falls back to row 0, the top, when nothing was saved.
			int index = prefs.getInt(P_TRACK_INDEX, 0);

			if (mLayoutManager != null)
			{
				mLayoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
    public void onResume()
    {
		super.onResume();
	}

	/**
	 * The keys here must match those read in onCreate; the scroll offset is captured only while
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    
	    if (mGettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
	    outState.putString("LastBad7Html", mLastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", mTrackInfoShowing);
		if (mTrackInfoShowing && mTrackInfoView != null)
		{
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressOnReady);
		outState.putBoolean("NeedRefreshAction", mRefreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
		outState.putString("StatusText", mStatusText);
	}

	/**
	 * Binds the playback service with the START action and the radio player type unless a bind is
	 * bound or pending, binds the cache service, and registers each receiver once, with null
	 * checks mirrored by onStop.
	 */
	@Override
    public void onStart()
    {
    	super.onStart();
        
        mPlayerType = PodcastPreferences.getPlayerType(this);

        if (!mServiceBound && !mBindPending)
        {
        	mBindPending = true;
			Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
			bindService(intent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!mCacheBound)
        {
        	bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }
        
	    if (mAudioReceiver == null)
	    {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioReceiver = new AudioServiceReceiver();
			if (mAudioReceiver != null)
			{
				mBroadcastManager.registerReceiver(mAudioReceiver, filter);
			}
	    }

	    if (mSetRingtoneReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	mSetRingtoneReceiver = new SetRingtoneReceiver();
        	if (mSetRingtoneReceiver != null)
        	{
        		mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
        	}
        }

	    if (mPlaylistManagerReceiver == null)
	    {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	mPlaylistManagerReceiver = new PlaylistManagerReceiver();
	    	if (mPlaylistManagerReceiver != null)
	    	{
	    		mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
	    	}
	    }

        updatePlaybackUi();
    }

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
	 * task, unbinds both services and unregisters the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (mPlaylistExpandable && !Radio83208_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		
	    if (mServiceBound)
        {
        	unbindService(mPlaybackConnection);
        	mServiceBound = false;
        	mBindPending = false;
        }
	    
	    if (mCacheBound)
        {
        	unbindService(mCacheConnection);
        	mCacheBound = false;
        }
	    
		if (mAudioReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}
	    if (mSetRingtoneReceiver != null)
    	{
    		mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
    		mSetRingtoneReceiver = null;
    	}
		if (mPlaylistManagerReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again, and the title is refreshed on
		// the next updatePlaybackUi.
		mTitleText = null;
		mSeekBar = null;
		stopRefreshAnimation();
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
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return mParentChecker.isReachable(this, "material");
    }
    
	@Override
	protected void onUserLeaveHint()
	{
	}
	
    /**
     * True when the service holds a playlist that isSameAs ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
    	return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }
    
    /**
     * Builds the share text: title with album, artist and year in parentheses, then the URI for
     * remote items, all wrapped in listening_to. Example: title "Song", album "A", year "1999" and
     * no artist give "Song (A, 1999)"; an item without a title gives its URI alone.
     */
    private String describeTrack(AudioItem item)
    {
    	String result = "";
    	if (item != null)
    	{
    		if (item.title != null && item.title.length() > 0)
    		{
    			String album = item.album;
    			String artist = item.artist;
    			String year = item.year;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (!hasAlbum && !hasArtist && !hasYear) result = item.title;
    			else
    			{
    				String text = item.title + " (";
	    			if (hasAlbum)
	    			{
	    				text = text + album;
	    				if (hasArtist) text = text + ", " + artist;
	    				if (hasYear) text = text + ", " + year;
	    			}
	    			else if (hasArtist)
	    			{
	    				text = text + artist;
	    				if (hasYear) text = text + ", " + year;
	    			}
	    			else if (hasYear) text = text + year;
	    			text = text + ")";
    				result = text;
    			}
    			if (item.isRemote())
    			{
    				if (result.length() > 0) result = result + " ";
    				result = result + item.uri;
    			}
    		}
    		else if (item.uri != null && item.uri.length() > 0)
    		{
    			result = item.uri;
    		}
    	}
    	return getString(R.string.listening_to, result);
    }

    /**
     * Acts only for this playlist: shows the title when the title view is not cached, the time or
     * "0:00", starts the one-second progress loop while playing, and sets the buttons.
     */
    private void updatePlaybackUi()
    {
    	if (mAudioService != null && isPlayingThisPlaylist())
    	{
			if (mAudioService.hasTrack())
			{
				if (mTitleText == null) setTitleText(mAudioService.getNowPlayingText());
		    	int position = mAudioService.getPosition();
	        	setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
	        	if (mAudioService.isPlaying() && mTimeText != null)
	        	{
	        		mTimeText.postDelayed(progressUpdater, 1000);
	        	}
			}
			else setTimeText("0:00");
	    	updatePlayPauseButtons(mAudioService.isPlaying());
    	}
    }

    private void setTimeText(String text)
    {
    	if (mTimeText == null) mTimeText = (TextView)findViewById(R.id.time_current);
    	if (mTimeText != null) mTimeText.setText(text);
    }

    /**
     * The text is stored in mStatusText even when the view cannot be found, so it survives into
     * the instance state.
     */
    private void setTitleText(String text)
    {
    	mStatusText = text;
    	if (mTitleText == null) mTitleText = (TextView)findViewById(R.id.track_title);
    	if (mTitleText != null) mTitleText.setText(text);
    }

    private void startBlinking()
    {
    	if (mBlinkTimer != null) mBlinkTimer.start();
    }

    /**
     * The time text is forced visible so blinking never stops on its hidden phase.
     */
    private void stopBlinking()
    {
    	if (mBlinkTimer != null && mTimeText != null)
    	{
    		mBlinkTimer.stop();
    		mTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
    	// A service playing another list counts as not playing here; for example, true with a
    	// different playlist shows the play button and hides pause.
    	playing &= isPlayingThisPlaylist() ? true : false;
    	
    	if (mPlayButton == null) mPlayButton = (ImageButton)findViewById(R.id.play);
    	if (mPlayButton != null)
    	{
    		if (playing) mPlayButton.setVisibility(View.GONE);
    		else mPlayButton.setVisibility(View.VISIBLE);
    	}
    	
    	if (mPauseButton == null) mPauseButton = (ImageButton)findViewById(R.id.pause);
    	if (mPauseButton != null)
    	{
    		if (playing) mPauseButton.setVisibility(View.VISIBLE);
    		else mPauseButton.setVisibility(View.GONE);
    	}
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists, the
     * request is kept in mStartProgressOnReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
		if (mRefreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
			mStartProgressOnReady = false;
		}
		else mStartProgressOnReady = true;	// Start once the refresh action exists
    }

    private void stopRefreshAnimation()
    {
		if (mRefreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
		mStartProgressOnReady = false;
    }

    /**
     * Brings the cache service's per-track states in line with the local files and with what the
     * service plays, in the background; the activity field must be set before execute, since every
     * method dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Radio83208 activity;

		/**
		 * True only with a bound cache service, a non-empty file name and an existing file at the
		 * cached path.
		 */
		private boolean therePossiblySource(String cachePath)
		{
			return activity.mCacheService != null && cachePath != null && cachePath.length() > 0
					&& new File(activity.mCacheService.getCachedPath(cachePath)).exists();
    	}
    	
		@Override
		protected Object doInBackground(Object... urls)
		{
			boolean updateAdapter = false;
			if (activity.mPlaylist != null && activity.mCacheService != null)
			{
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (activity.mAudioService != null)
				{
					boolean thisPlaylist = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
					// When another list plays, the empty item is used so no row here counts as
					// current.
					AudioItem nowPlaying = thisPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.mPlaylist.size();
						i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);

						if (item != null)
						{
							String path = item.uri;
							boolean current = item.isSameAs(nowPlaying);
							if (activity.mCacheService.isInCache(path))
							{
								CacheItem cacheItem = activity.mCacheService.getCacheItem(path);
								if (cacheItem.complete)
								{
									// A downloaded flag survives only while the local file
									// exists. Otherwise it is cleared.
									boolean inputsExist = therePossiblySource(cacheItem.fileName);
									if (!inputsExist)
									{
										activity.mCacheService.setComplete(path, false);
										updateAdapter = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An item in DOWNLOADED state without the flag gets the flag
									// back when the local file exists, or is reset to NONE.
									boolean inputsExist = therePossiblySource(cacheItem.fileName);
									if (inputsExist) activity.mCacheService.setComplete(path, true);
									else activity.mCacheService.setStatus(path, CacheItem.CacheState.NONE);
									updateAdapter = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are requested only when the network allows
								// downloads; stale PLAYING or STREAMING marks on rows that are not
								// current become STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream()) activity.mCacheService.requestDownload(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !current))
								{
									activity.mCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									updateAdapter = true;
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// it unchanged.
							if (thisPlaylist && current)
							{
								if (activity.mAudioService.isPlaying())
				                {
				                	if (activity.mAudioService.isStreaming()) activity.mCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
				                	else activity.mCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
				                	updateAdapter = true;
				                }
				                else if (activity.mAudioService.isPaused())
				                {
				                	activity.mCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
				                	updateAdapter = true;
				                }
							}
						}
					}
				}
				else
				{
					for (int i = 0, count = activity.mPlaylist.size();
						i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						
						if (item != null)
						{
							String path = item.uri;
							if (activity.mCacheService.isInCache(path))
							{
								CacheItem cacheItem = activity.mCacheService.getCacheItem(path);
								if (cacheItem.complete)
								{
									boolean inputsExist = therePossiblySource(cacheItem.fileName);
									if (!inputsExist)
									{
										activity.mCacheService.setComplete(path, false);
										updateAdapter = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean inputsExist = therePossiblySource(cacheItem.fileName);
									if (inputsExist) activity.mCacheService.setComplete(path, true);
									else activity.mCacheService.setStatus(path, CacheItem.CacheState.NONE);
									updateAdapter = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updateAdapter);	// Tell onPostExecute() if it should notifyDataSetChanged()
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			boolean updateAdapter = ((Boolean)result).booleanValue();
			// A cancelled task, or one with no change to show, leaves the list as it is.
			if (!isCancelled() && updateAdapter && activity.mRecyclerView != null)
        	{
    			RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
            	if (adapter != null) adapter.notifyDataSetChanged();
        	}
		}
		
		@Override
		protected void onCancelled()
		{
		}
    }
    
    /**
     * Brings the given playlist in line with the one the audio service holds and hands it to the service.
     */
    private void setCurrentPlaylistState(Playlist playlist)
    {
    	if (mAudioService != null && playlist != null)
    	{
    		Playlist servicePlaylist = mAudioService.getPlaylist();
    		if (servicePlaylist != null)
    		{
    			Playlist.ensureInitialized();
    			// When the service's list differs from mPlaylist, the passed list must still be
    			// isSameAs the service's list, or nothing is handed over.
    			if (!servicePlaylist.isEqualTo(mPlaylist))
    			{
    				if (!servicePlaylist.isSameAs(playlist)) return;
    				int index = servicePlaylist.getCurrentIndex();
    				// The service's index counts only when its item matches the current item;
    				// otherwise that item is looked up in the new list by item, then by URI. For
    				// example, index 3 with the current item at row 5 of the new list selects 5.
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem()))
    				{
    					AudioItem current = mAudioService.getCurrentItem();
    					if (current != null)
    					{
    						index = playlist.indexOf(current);
    						if (index == -1) index = playlist.indexOfUri(current.uri);
    					}
    					else index = -1;
    				}
    				if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
    			}
    			// The service's playback state is copied whenever it holds a playlist; a service
    			// without one just receives the new list.
    			playlist.playbackState = mAudioService.getState();
    		}
    		mAudioService.setPlaylist(playlist);
    		mAudioService.playerType = PLAYER_TYPE_RADIO;
    	}
    }

	/**
	 * A swatch colour of -1 leaves the controls background unchanged; the text colour then tints
	 * the controls, with -1 falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			mToolbarColor = color;
			
	        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
		    if (layout != null)
		    {
		    	layout.setBackgroundColor(mToolbarColor);
		    }
		}

		applyToolbarColor(textColor);
	}

	/**
	 * For -1, the primary colour comes from the toolbar theme when that attribute resolves and
	 * otherwise stays as it was; the result tints the play, pause and stop icons and the title and
	 * time texts.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
				mPrimaryColor = color;
			}
		}
		else mPrimaryColor = color;
		mSecondaryColor = mPrimaryColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			mSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), mPrimaryColor);
		}

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
        	imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
        	imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
        	textView.setTextColor(mPrimaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
        	textView.setTextColor(mPrimaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
        	imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
	}

    /**
     * Only API 23 and later have a runtime check here; earlier releases return true.
     */
    private boolean canWriteSettings()
    {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	{
    		return Settings.System.canWrite(this);
    	}
    	else return true;
	}
    
    /**
     * 24 × 60 × 60 × 1000 milliseconds, used as the age limit for loading the playlist file.
     */
    private static final int MILLIS_PER_DAY = 86400000;
    
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Sent in play intents and set on the service's playerType wherever this activity hands it a
	 * playlist.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * The group id picks the action in onContextItemSelected, while the item id carries the row
	 * position.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * The file the manager service loads, saves and expands into, also given to createLoadIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Radio83208_playlist.json";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev278432.app416902.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev278432.app416902.extra.FROM_URI";
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD";

	private static final String EVENT_CATEGORY = "Radio";
	private static final String EVENT_LABEL = "Radio83208";
	
	/**
	 * Keys in this activity's own preferences, written by saveListPosition; only "listIndex" is
	 * read back, by restoreListPosition.
	 */
	private static final String P_TRACK_INDEX = "listIndex";
	private static final String P_PLAYER_STATE = "playerState";
	private static final String P_CURRENT_TRACK = "currentTrack";
}
