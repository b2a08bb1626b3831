/*
 * Runs the screen for one radio station list: it shows a Playlist in a RecyclerView, drives
 * playback through a bound AudioService, tracks cached files through a bound AudioCacheService,
 * and gets its playlist from Radio83188_PlaylistManager by starting that service and listening for
 * its local broadcasts. onCreate either asks the manager to load a saved JSON playlist or builds
 * one directly from resource arrays. Each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces
 * the playlist field, syncs it into the service and redraws the list. Playback broadcasts change
 * the UI only while the service is playing a playlist that isSameAs this one. onStart binds and
 * registers everything, and onStop releases it all.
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
 * Three roles share one object: click listener for the control buttons, and the adapter's
 * item-click and context-menu callbacks. Context menu items carry the action in their group id and
 * the playlist index in their item id.
 */
public class Radio83188 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starts at -1, meaning not looked up yet; onCreate fills it from AppLabels.getLabelId, and
	 * the share paths pass it to AppLabels.getAppName when no track text is available.
	 */
	int brandIndex = -1;

    /**
     * True when the playlist comes from the manager's load/expand cycle rather than being built
     * directly from resources; it gates saving in onStop and reloading in onRestart, and it
     * survives recreation through the instance state.
     */
    private boolean playlistExpandable;
	/**
	 * Set in onCreate only on a fresh start that did not come from a notification; whichever of
	 * the service connection or refreshPlaylistView runs with both a playlist and a service first
	 * consumes it and clears it.
	 */
	private boolean shouldAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; when set it
     * wins over shouldAutoPlay, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation that was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found; it is saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only on the
     * expandable-playlist paths of onCreate and survives recreation.
     */
    private boolean needRefreshAction;
    private int controlsBackgroundColor;

    /**
     * True while the track-info dialog (id 2) should show its fields; the dialog's OK and cancel
     * listeners clear it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    private static boolean firstLaunch = true;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    /**
     * Holds the ringtone request while permission dialogs and settings screens run. 1, 2 and 3
     * match the context-menu groups for ringtone, notification and alarm. Every completion, denial
     * or cancel path puts both fields back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Inflated once per dialog creation in onCreateDialog(2); onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    private CacheListener cachedDialog;
	private AudioService audioService;

	/**
	 * Starts as STREAM and is replaced in every onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Handles the audio service bind. It first mirrors the service state in the UI, then resolves
     * which Playlist object both sides use, and only after that starts any pending auto-play.
     * Starting the track before the service holds the playlist would make playTrack hand over a
     * different object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, final IBinder service) {
            // The later null checks on audioService cover a null result from serviceRef.get().
            final ServiceBinder sb = (ServiceBinder) service;

        	audioService = (AudioService) sb.serviceRef.get();
        	serviceBound = true;

        	// Title, time and play/pause buttons are synced before playlist handling, so a screen
        	// returning to a track that is already playing shows it at once.
        	syncPlaybackUi();

            // A paused track is shown by blinking the elapsed time; the blink is restarted here
            // because a new activity instance starts with the timer idle.
            if (Radio83188.this.audioService != null && Radio83188.this.isPlayingCurrentPlaylist()) {
            	if (Radio83188.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            		if (Radio83188.this.blinkTimer != null) {
            			Radio83188.this.blinkTimer.start();
            		}
            	}
			}

        	if (playlist != null && audioService != null) {
        		// If the service already has the same playlist, track the service's copy
        		// (which may carry its own shuffle order and current track).
        		final Playlist servicePlaylist = audioService.getPlaylist();
        		// If the service already holds a non-empty playlist that isSameAs ours, its object
        		// is adopted, keeping the service's current index and shuffle state. Otherwise,
        		// for a null or empty one, our playlist is pushed into the service.
        		if (servicePlaylist != null && servicePlaylist.size() != 0) {
        			if (playlist.isSameAs(servicePlaylist)) {
        				playlist = servicePlaylist;
    					Radio83188.this.audioService.playerType = 3;
        				audioService.setAutoPlay(false);

        				// The adapter must point at the adopted object too, or row highlighting
        				// would follow a copy the service never updates.
        				final PlaylistAdapter2 adapter = (PlaylistAdapter2) Radio83188.this.recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(servicePlaylist);
        				}
        			}
        		} else {
        			audioService.setPlaylist(playlist);
    				Radio83188.this.audioService.playerType = 3;
					audioService.setAutoPlay(false);
        		}

        		// Auto-play runs only here when the playlist already existed at connect time; if
        		// it arrives later, refreshPlaylistView performs the same check. A specific track
        		// from the intent wins over starting at index 0.
        		if (autoPlayTrack >= 0) {
        			playTrack(autoPlayTrack);

        			autoPlayTrack = -1;
        			shouldAutoPlay = false;
    			} else if (shouldAutoPlay) {
       				playTrack(0);

       				shouldAutoPlay = false;
				}
        	}
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override public final void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
        }
    };

    /**
     * Binds the cache service that CacheUpdateTask and the download context actions use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder sb = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) sb.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected before the per-activity file is merged and
			// deleted, so the merge follows the switch.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio83188_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cachedDialog = null;
		}
    };

    /**
     * bindRequested stops onStart from calling bindService again while a bind is in flight; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private CacheUpdateTask cacheTask;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context-menu entries in onCreateItemContextMenu and their handling
	 * in onContextItemSelected, so a disabled action does nothing even if its group id arrives.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean showShareAction = true;

    private TextView trackTitleView;

    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible. It runs while playback
     * is paused, and every stop call is followed by forcing the view VISIBLE, because the timer
     * can stop on an invisible phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
		public final void run() {
        	if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
    });

    /**
     * Snapshot of the text shown in the track-info dialog. It is filled by showTrackInfo or the
     * track-info listener, read by onPrepareDialog(2), and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a track-info lookup for this item is pending. It is saved as a parcelable so
     * a recreated activity can restart the lookup, and onCreate then loads the playlist with max
     * age 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI in isHtmlChanged; it is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    private int lastRotation = -1;

    /**
     * Builds the share text for an item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", and a remote item then gets " " plus its uri appended. With no title
     * the bare uri is used. The result is always wrapped in the listening_to string, so even a
     * null item gives that string with an empty argument.
     */
    private String describeItem(final AudioItem item) {
		String message = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;

				message = item.title;
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty; the nested branches put ", " only between values that are present.
				if (haveAlbum || haveArtist || haveYear) {
					message += " (";
					if (haveAlbum) {
						message += album;
						if (haveArtist) {
							message += ", ";
							message += artist;
						}

						if (haveYear) {
							message += ", ";
							message += year;
						}
					} else if (haveArtist) {
						message += artist;
						if (haveYear) {
							message += ", ";
							message += year;
						}
					} else if (haveYear) {
						message += year;
					}

					message += ")";
				}

				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

    /**
     * Final step of setting a sound. The type and index are stored first because the permission
     * dialog, the system permission callback and onActivityResult all read them later rather than
     * taking parameters. If storage write is already granted, the sound is set immediately.
     */
    private void setRingtoneWithPermission(final int type, final int currentIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = currentIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Explain to the user why storage access is needed
		        final String message = getString(R.string.file_save_permission_request);
		        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(final DialogInterface dialog, final int which) {
		        		switch (which) {
					        case DialogInterface.BUTTON_POSITIVE:
					        	// The pending type doubles as the permission request code, so
					        	// onRequestPermissionsResult cases 1 to 3 map back to ringtone,
					        	// notification and alarm.
					        	ActivityCompat.requestPermissions(Radio83188.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
					        	break;
					        case DialogInterface.BUTTON_NEGATIVE:
					        default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
					        	break;
		        		}
					}
		        };
		        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
		        	@Override
					public void onCancel(final DialogInterface dialog) {
		        		pendingRingtoneType = -1;
						pendingItemIndex = -1;
		        	}
		        };

		        showPermissionDialog(message, listener, cancel);
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		    }
		} else {
			// pendingRingtoneType was just set to type, so this maps 1 to ringtone, 2 to
			// notification and 3 to alarm; any other value sets nothing but still clears the
			// pending state below.
			switch (pendingRingtoneType) {
				case 1:
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

    /**
     * Asks the playlist manager service to load the JSON file with the given maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.action.LOAD", null , this, Radio83188_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83188_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Ends a stream-info lookup. The pending state is cleared right away, but dialog and field
     * work is posted to the handler, which was created with the activity and so runs on the UI
     * thread. The caller may be a background task.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    	trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override public final void run() {
        			// The progress dialog (id 3) is removed before the info dialog (id 2) is
        			// shown, so the two never stack.
        			removeDialog(3);

        			String shoutcast = "";
        			// Metadata is checked by identity against StreamMetadata.empty(). A non-empty
        			// song title is added below the item title after two line separators, for
        			// example "Station", blank line, "Current song".
        			if (metadata != null && metadata != StreamMetadata.empty()) {
        				final String newline = System.getProperty("line.separator");
        				trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            			// A non-zero status counts as online; the remaining lines fill the
            			// dialog's stream statistics section with listener counts and bitrate.
            			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
            				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
            				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
            				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
            				+ getString(R.string.metadata_bitrate, metadata.bitrate);
        			}  else {
        				trackInfoTitle = item.title;
        			}

        			trackInfoShoutcast = shoutcast;
        			// Streams carry no artist, album or year, so these are blanked and
        			// onPrepareDialog hides those three rows.
        			trackInfoArtist = "";
        			trackInfoAlbum = "";
        			trackInfoYear = "";
        			trackInfoDescription = item.description;

        			trackInfoScrollY = 0;
        			showingTrackInfo = true;

        			// showDialog(2) goes through onPrepareDialog, which reads the fields assigned
        			// just above, so they must be set before this call.
        			showDialog(2);

					isHtmlChanged(item.uri);
        		}
			});
		}
	}

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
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
	 * OK and Cancel share one click listener that branches on which button was pressed; the
	 * separate cancel listener covers back-press and touches outside, which would otherwise leave
	 * the pending ringtone state set.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
	}

	/**
	 * The pause button shows only when the service is playing and its playlist is ours; otherwise
	 * play shows. When both buttons are found, exactly one of them is visible. The buttons are
	 * looked up lazily because onStop-era code can run before the views are cached.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean shouldPlay = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(shouldPlay ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(shouldPlay ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. A null uri returns false, which
	 * makes onPrepareDialog show empty stream metadata instead of starting a lookup.
	 */
	private boolean isHtmlChanged(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used on API 23 and later when the app cannot write system settings. OK opens the system
	 * screen for this package with request code 50, and onActivityResult then continues into
	 * setRingtoneWithPermission if access was granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int currentIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = currentIndex;

		final String message = getString(R.string.write_settings_permission_request);
	        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        	@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					    case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
							startActivityForResult(intent, 50);
					    	break;
					    case DialogInterface.BUTTON_NEGATIVE:
					    default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
					    	break;
					}
				}
	        };

	        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
	        	@Override
				public void onCancel(final DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
	        	}
	        };

	        showPermissionDialog(message, listener, cancel);
	}

	// Brings the service's playlist in line with a freshly loaded one and hands it to the service.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Callers have already stored newPlaylist in the playlist field, so this compares
				// the service's playlist with the new one. If they differ and are not the same
				// playlist either, the service keeps what it plays and nothing is handed over.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept only if it still points at the service's current
					// item. Otherwise the current item is searched in newPlaylist by identity and
					// then by uri. If neither finds it, the index stays -1, isValidIndex rejects
					// it, and newPlaylist keeps its own index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the live playback state so the adapter and saveListState see what the
				// service is doing.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached whenever the service has no playlist or the early return was not taken, so a
			// first-time service also receives the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The activity's and the service's playlists can be different objects, so both are updated.
	 * The mode is then persisted under PLAYLIST_MODE, which getPlaylistMode reads before anything
	 * else. commit() writes synchronously.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service setter rather than its playlist field. The activity's playlist is
	 * updated as well, and the choice is persisted under REPEAT_MODE. A null or empty message
	 * shows no toast, which is how the options-menu items switch silently.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so pressing shuffle or repeat quickly replaces the text rather than
	 * queueing several toasts.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private Toast statusToast = null;

	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;

	/**
	 * -1 means "take the primary color of the toolbar theme"; if that theme attribute resolves to
	 * 0, the previous toolbarColor is kept. The tint is the theme's secondary color for that base,
	 * while the control icons and texts below are painted with toolbarColor. SRC_IN keeps each
	 * icon's shape and alpha but replaces its color.
	 */
	private void applyToolbarColor(final int newToolbarColor) {
		if (newToolbarColor == -1) {
            final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			toolbarColor = newToolbarColor;
		}

		toolbarTintColor = toolbarColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
        	toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
		}

		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackView = (TextView)findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(toolbarColor);
		}

		final TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColor);
		}

		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks run in order, each failing with its own toast: external storage mounted, playlist
	 * present, valid index, not a live stream, and a phone present for the ringtone type. Only
	 * then is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(final int currentIndex, final int type) {
		if (isExternalStorageMounted()) {
			final Playlist pl = playlist;
			if (pl != null) {
				final AudioItem item = pl.isValidIndex(currentIndex) ? pl.getItem(currentIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", pl.folder);
						intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached, and onStop does not clear it, so it can be written
	 * before any sync has run.
	 */
	private void setTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The index is set on the playlist and the item is read through the adapter, so index must be
	 * a row position of the adapter's playlist. Nothing happens without a bound service or with an
	 * index that gives no item.
	 */
	private void playTrack(final int index) {
		final Playlist pl = playlist;
		if (pl != null) {
			pl.setCurrentIndex(index);
		}

		final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(pl);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes the next syncPlaybackUi set the title
				// again, because it writes the title only when this view is null.
				trackTitleView = null;

				// When the connection has dropped, the same play intent is used to bind again, and
				// the connection callback performs the UI sync; otherwise the sync runs now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
	            	syncPlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(final String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
	 * IllegalArgumentException, which is why callers pass only those constants.
	 */
	private String getSoundTypeName(final int type) {
		int id = 0;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A placeholder playlist carrying the path, shuffle and repeat settings is stored in the
	 * manager's static slot before the EXPAND intent is sent, and the manager fills it from the
	 * resource arrays. Saving is requested with the expansion. The refresh animation runs until
	 * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.action.EXPAND", null , getApplicationContext(), Radio83188_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83188/radio_playlist_7";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio83188_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83188_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83188_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83188_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83188_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83188_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist after that, then restores the
	 * saved scroll position and performs any pending auto-play. Without a recyclerView nothing
	 * happens, not even auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83188);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// With no service yet, both auto-play flags are left untouched so the service connection
		// can act on them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// A track is started when the service is active, or when it is paused on a
				// playlist other than ours. For example, paused on this same playlist gives
				// "paused" false, so nothing restarts. autoPlayTrack is cleared either way.
				final boolean playing = playlist.isSameAs(audioService.getPlaylist());
				final boolean paused = audioService.isPaused() && !playing;
				if (audioService.isActive() || paused) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!shouldAutoPlay) {
					return;
				}

				final boolean playing = playlist.isSameAs(audioService.getPlaylist());
				final boolean paused = audioService.isPaused() && !playing;
				if (audioService.isActive() || paused) {
					playTrack(0);
				}
			}

			shouldAutoPlay = false;
		}
	}

	/**
	 * A preferences file shared by name, private to the app.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins. After that come the current playlist, then the service, then
	 * SEQUENTIAL. An unknown saved name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		final SharedPreferences preferences = getAudioPreferences();
		final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				final AudioService audioService = this.audioService;
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

    /**
     * Reads the activity's own preferences file (getPreferences), not the shared audio one. With
     * no saved "listIndex" it scrolls to row 0.
     */
    private void restoreListScroll() {
		final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null) {
			final int firstItem = state.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * stored as 0. The playback state and current track are written only when a playlist exists.
	 */
	private void saveListState() {
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                final SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                    	editor.putString("playerState", playlist.playbackState.name());
                    	editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

                    editor.commit();
                }
            }
        }
	}

	/**
	 * Every playback broadcast and UI sync depends on this check, so UI from another screen's
	 * playlist never leaks into this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime check for writing settings, so it counts as granted.
	 */
	private boolean canWriteSettings() {
	    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Defaults to true, so a null TelephonyManager still allows the ringtone entry; only
	 * PHONE_TYPE_NONE turns it off.
	 */
	private boolean hasPhoneService() {
		boolean hasIt = true; // Assume true

        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
        	if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        		hasIt = false;
        	}
        }

        return hasIt;
	}

	private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expanding the refresh item's action view shows the progress. If onCreateOptionsMenu has not
	 * yet run, the request is kept in startProgressWhenReady and replayed there.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

    /**
     * Updates the screen from the service only when it is bound and plays our playlist. A position
     * of -1 shows "0:00". Playing schedules progressUpdater one second ahead, and each call to
     * this method posts another run.
     */
    private void syncPlaybackUi() {
    	final AudioService audioService = this.audioService;

    	if (audioService != null && isPlayingCurrentPlaylist()) {
    		if (audioService.hasTrack()) {
    			if (trackTitleView == null) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
    			final int position = audioService.getPosition();
    			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

    			if (audioService.isPlaying() && currentTimeView != null) {
        			currentTimeView.postDelayed(progressUpdater, 1000);
        		}
    		} else {
    			setTimeText("0:00");
    		}

    		updatePlayPauseButtons(audioService.isPlaying());
    	}
    }

	/**
	 * The playlist is put into the manager's static slot before the SAVE intent is sent, since the
	 * intent only carries the file name. The PLAYLIST_SAVED reply needs no handling in
	 * PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.action.SAVE", null , this, Radio83188_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83188_playlist.json");

		Radio83188_PlaylistManager.setCurrentPlaylist(playlist);

    	startService(intent);
	}

	/**
	 * Runs every second while the service reports playing and stops rescheduling itself once it
	 * does not. It prefers the seek bar as its timer host, and it falls back to the time view when
	 * no seek bar was found.
	 */
	private Runnable progressUpdater = new Runnable() {
    	@Override
		public final void run() {
    		if (audioService != null) {
    		    if (seekBar != null) {
    		        final int position = audioService.getPosition();
    		        if (position != -1) {
		        		seekBar.setProgress(position);
    		        	setTimeText(TimeFormatter.format(position));
    		        } else {
		        		seekBar.setProgress(position);
    		        	setTimeText("0:00");
    		        }

        			if (audioService.isPlaying()) {
        				seekBar.postDelayed(progressUpdater, 1000);
        			}
    		    } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
    		    }
	    	}
    	}
    };

    @Override
    public final void onItemClick(final int index) {
    	// Negative positions come from rows without a valid adapter position and are ignored.
    	if (index < 0) {
    		return;
    	}

    	playTrack(index);

    	getAnalyticsEventName();
    	getActivityTitleForAnalytics();
    	Analytics.logEvent("Radio", "Play", "Radio83188");
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
    	// Entries are added only for a valid index, and each entry's item id is that index. Groups
    	// 1 to 4 and 6 are decoded in onContextItemSelected. The ringtone entry also needs a
    	// phone, matching the check in setAsSound.
    	if (playlist != null && playlist.isValidIndex(index)) {
    		final AudioItem item = playlist.getItem(index);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}

    		if (ringtoneAllowed && hasPhoneService()) {
    			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    		}

    		if (notificationAllowed) {
    			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    		}

    		if (alarmAllowed) {
    			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    		}

    		if (shareAllowed) {
    			menu.add(4, index, 0, R.string.audio_context_menu_share);
    		}
    	}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio83188_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// 50 is the code requestWriteSettingsPermission uses for the settings screen. If access is
    	// now granted and a request is pending, it continues to the storage-permission step;
    	// otherwise the pending request is dropped.
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
    				setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
    			}
    		} else {
    			pendingRingtoneType = -1;
    			pendingItemIndex = -1;
    		}
    	}

    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * Registered in onStart and removed in onStop on the local broadcast manager. Every action is
     * ignored unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();

        	final boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

    	    if (!playingCurrentPlaylist) {
				return;
    	    }

    		if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
    			final String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

        		// valueOf throws on a null or unknown state name. Preparing and Playing show the
        		// pause button and stop the blink, Stopped resets time and seek bar, and Paused
        		// starts the blink.
        		switch (AudioService.PlaybackState.valueOf(stateName)) {
        		case Preparing:
        			if (audioService != null) {
            			setTrackTitle(audioService.getNowPlayingText());
        			}

                   	updatePlayPauseButtons(true);
                   	if (blinkTimer != null && currentTimeView != null) {
    					blinkTimer.stop();

    					currentTimeView.setVisibility(View.VISIBLE);
    				}

                   	if (seekBar != null) {
                   		seekBar.setProgress(0);
                   	}

        			setTimeText("0:00");

        			break;
        		case Stopped:
        			if (seekBar == null) {
        				seekBar = (SeekBar)findViewById(R.id.seekbar);
        			}

        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}

        			setTimeText("0:00");
        			updatePlayPauseButtons(false);

        			if (blinkTimer != null && currentTimeView != null) {
    					blinkTimer.stop();

    					currentTimeView.setVisibility(View.VISIBLE);
    				}

        			// After a stop, the title is cleared unless it already shows the no_track
        			// text; for example "Station – Song" becomes empty.
        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        				setTrackTitle("");
        			}

        			break;
        		case Playing:
        			syncPlaybackUi();

                   	updatePlayPauseButtons(true);
                   	if (blinkTimer != null && currentTimeView != null) {
    					blinkTimer.stop();

    					currentTimeView.setVisibility(View.VISIBLE);
    				}

        			break;
        		case Paused:
        			updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;
        		default:
        			break;
        		}

    			// Every state change redraws all rows, so the playing or paused marker on the
    			// current row follows the service.
    			final RecyclerView.Adapter adapter = recyclerView.getAdapter();

    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
    		    if (seekBar != null) {
        			final int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);

        			seekBar.setProgress(position);
        			setTimeText(TimeFormatter.format(position));
    		    } else {
                    final int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
    		    }
    		} else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// An empty text becomes the no_track string. While the service is stopped and the
    			// title is something other than no_track, a non-empty text is replaced with "".
    			String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
    			if (text != null && text.length() != 0) {
    				if (audioService != null) {
    					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
    						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                				text = "";
            				}
    					}
    				}
    			} else {
    				text = getString(R.string.no_track);
    			}

    			setTrackTitle(text);
    		} else if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)
    				&& "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
    			// Only ERROR reaches this branch; TRACK_CHANGED is registered in onStart but
    			// causes no action here.
    			final String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
    			if (text != null) {
    				setTrackTitle(text);
    			}
    		}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();

    		// Neither result needs any handling here.
    		if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
    		}
		}
	}

    /**
     * Reacts to the manager's replies. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat forced OFF and the saved shuffle mode, sync it into the service and redraw the list.
     * NOT_LOADED falls back to expanding from resources. An ERROR carrying ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();

    		if ("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist or holds one that isSameAs the old one. In those cases the new object
				// is handed to the service again after the sync.
				final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
    			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

    			final Playlist pl = Radio83188_PlaylistManager.getCurrentPlaylist();
    			if (pl != null) {
    				playlist = pl;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncServicePlaylist(playlist);

    				refreshPlaylistView();

    				// A loaded playlist is saved again right away, refreshing the file that the
    				// max-age check in loadPlaylist looks at.
    				savePlaylist();

    				if (wasPlaying) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
    				}

    				syncPlaybackUi();

    				if (audioService != null && isPlayingCurrentPlaylist()) {
    	    			if (audioService.getState() == AudioService.PlaybackState.Paused) {
    	    				if (blinkTimer != null) {
    	    					blinkTimer.start();
    	    				}
    	    			}
    				}
    			}
    		} else if ("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// Nothing usable was loaded, so the playlist is rebuilt from the bundled resource
    			// arrays; expandPlaylist also starts the refresh animation.
    			expandPlaylist();
    		} else if ("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
    			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

    			final Playlist pl = Radio83188_PlaylistManager.getCurrentPlaylist();

    			if (pl != null) {
    				playlist = pl;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncServicePlaylist(playlist);

    				refreshPlaylistView();

    				if (wasPlaying) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
    				}
    			}

				// Stops the refresh animation even when the manager returns no playlist, so the
				// spinner cannot stay on.
				stopRefreshAnimation();
    		} else if (!"com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
    				&& "com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.ERROR".equals(action)) {
    			final String statusName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
    			if (statusName != null) {
    				// valueOf throws on an unknown status name; statuses other than
    				// ERROR_EXPANDING need no reaction.
    				final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Walks the playlist in the background and brings each cached item's state in line with the
     * files and with the service. The activity field must be assigned before execute, because
     * doInBackground dereferences it with no null check. Cancellation is checked once per item.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {
		Radio83188 activity;

    	@Override
		protected Boolean doInBackground(final Object... params) {
    		boolean changed = false;

    		final Playlist pl = activity.playlist;

    		if (pl != null && activity.audioCacheService != null) {
				final boolean onWifi = NetworkState.isAvailable();
				final boolean onMobile = NetworkState.isDownloadAllowed();

    			if (activity.audioService != null) {
    				final AudioService as = activity.audioService;
    				final boolean playing = activity.playlist.isSameAs(as.getPlaylist());
    				// When the service plays a different playlist, each item is compared with
    				// AudioItem.empty() instead of the service's current item.
    				final AudioItem currentItem = playing ? as.getCurrentItem() : AudioItem.empty();

    				final int size = activity.playlist.size();
    				for (int i = 0; i < size; i++) {
    					if (isCancelled()) {
							break;
    					}

    					final AudioItem item = activity.playlist.getItem(i);
    					if (item != null) {
    						final String uri = item.uri;
    						final boolean isCurrent = item.isSameAs(currentItem);

    						if (activity.audioCacheService.isInCache(uri)) {
    							final CacheItem ci = activity.audioCacheService.getCacheItem(uri);

    							// hasFile starts as onWifi, so when onWifi is false the file is
    							// not checked and a complete item is marked incomplete. When it is
    							// true, an empty file name or a missing file does the same.
    							if (ci.complete) {
    								// If the cached file is gone, mark the item as not cached.
    								boolean hasFile = onWifi;
    								if (hasFile) {
										hasFile = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists();
    								}
									if (!hasFile) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
    								}
    							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
    								// A finished download is marked complete if its file exists.
    								boolean hasFile = onWifi;
    								if (hasFile) {
										hasFile = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists();
    								}
									if (hasFile) {
										activity.audioCacheService.setComplete(uri, true);
	    							} else {
	    								// Mark it as not being cached at all so we can try again...
	    								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	    							}

									changed = true;
    							}

	    						final CacheItem.CacheState state = ci.state;

    							// Queued items start downloading only when onMobile allows it and
    							// the item is downloadable and not a live stream. A stale PLAYING
    							// or STREAMING mark is set to STOPPED unless the item is the
    							// service's current track in our playlist.
    							if (onMobile && state == CacheItem.CacheState.QUEUED) {
    								if (item.isDownloadable() && !item.type.isLiveStream()) {
    									activity.audioCacheService.requestDownload(item.uri);
    								}
    							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
    								if (!playing || !isCurrent) {
	    								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
    								}
    							}
    						}

    						// The current track's cache state mirrors the service: STREAMING or
    						// PLAYING while playing, PAUSED while paused.
    						if (playing && isCurrent) {
                    			if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

									changed = true;
    					    	} else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
							    }
						    }
    					}
    				}
    			} else {
    				// Without an audio service only the file checks run; no playback state is
    				// mirrored and no downloads are requested.
    				final int size = activity.playlist.size();
    				for (int i = 0; i < size; i++) {
    					if (isCancelled()) {
							break;
    					}

    					final AudioItem item = activity.playlist.getItem(i);
    					if (item != null) {
    						final String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
    							final CacheItem ci = activity.audioCacheService.getCacheItem(uri);

    							if (ci.complete) {
    								// If the cached file is gone, mark the item as not cached.
    								boolean hasFile = onWifi;
    								if (hasFile) {
										hasFile = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists();
    								}
									if (!hasFile) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
    								}
    							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
    								// A finished download is marked complete if its file exists.
    								boolean hasFile = onWifi;
    								if (hasFile) {
										hasFile = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists();
    								}
									if (hasFile) {
										activity.audioCacheService.setComplete(uri, true);
	    							} else {
	    								// Mark it as not being cached at all so we can try again...
	    								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	    							}

									changed = true;
							    }
    						}
    					}
    				}
    			}
    		}

    		return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The list is redrawn only when some state changed and the task was not cancelled, so
			// a task cancelled in onStop never touches the views.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

    @Override
	public void onClick(final View v) {
		if (v != null) {
            switch (v.getId()) {
            case R.id.play:
            	if (audioService != null) {
    				// The play button always hands our playlist to the service and resumes at its
    				// current index, or 0 without a playlist, even if the service was playing
    				// another list.
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					final int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                	intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                	startService(intent);

                	getAnalyticsEventName();
                	getActivityTitleForAnalytics();
                	Analytics.logEvent("Radio", "Play", "Radio83188");
                }

            	break;
            case R.id.pause:
            	if (audioService != null) {
                	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}

            	break;
            case R.id.stop:
            	if (audioService != null) {
                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}

            	break;
            case R.id.prev:
                // If the service plays our list, it moves the track. Otherwise only the local
                // playlist cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case R.id.indicator_shuffle:
				// Reads the mode through getPlaylistMode, so the saved preference decides; any
				// mode other than SEQUENTIAL toggles to SEQUENTIAL.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

            	break;
            case R.id.indicator_repeat:
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
				case OFF:
					// Switch from no repeat to repeating the current track...
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Switch from repeating just this track to repeating all tracks...
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Switch from repeating all the tracks to no repeat...
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}

            	break;
            }
    	}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();

		// An item id of -1 carries no playlist index, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem itemData = null;

		switch (item.getGroupId()) {
		// Groups 1 to 3 first make sure system settings can be written (request code 50), and then
		// storage permission is requested, before setAsSound runs with the same type number.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			Intent itemToShare = null;
			if (shareAllowed) {
				if (playlist != null) {
					itemData = playlist.getItem(itemId);
					if (itemData != null) {
						String message = describeItem(itemData);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppLabels.getAppName(this, brandIndex));
						}

						itemToShare = new Intent(Intent.ACTION_SEND);
						itemToShare.setType("text/plain");
						itemToShare.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (itemToShare != null) {
					startActivity(itemToShare);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				itemData = playlist.getItem(itemId);
				if (itemData != null) {
					// The item is stored first because showDialog(3) leads to onPrepareDialog(3),
					// which reads pendingTrackInfoItem to choose and start the lookup.
					pendingTrackInfoItem = itemData;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				itemData = playlist.getItem(itemId);
				if (itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream()) {
					// Download-then-play: the play intent for the track, plus a PendingIntent that
					// reloads the playlist file, are passed to the cache service to fire after the
					// download. It goes directly to the service when bound, and through a DOWNLOAD
					// intent with AUTOPLAY true when not.
					final int requestCode = RequestCodes.next();

					final Playlist pl = playlist;
					final String title = itemData.title;

					final Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

					if (pl != null) {
						intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", pl.id);
					}

					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83188_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
					}

					final Intent load = Radio83188_PlaylistManager.createLoadIntent(this, "Radio83188_playlist.json");
					intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));

					final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(itemData.uri, false, true, pendingIntent);
						} else {
							final Intent cache = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cache.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", itemData.uri);
							cache.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
							cache.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(cache);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio83188");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		case 12:
			if (playlist != null) {
				itemData = playlist.getItem(itemId);
				if (itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream()) {
					// Plain download with no autoplay. An unbound cache service is reached by
					// starting it with a DOWNLOAD intent.
					if (audioCacheService == null) {
						final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", itemData.uri);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);

						startService(intent);
					} else {
						audioCacheService.requestDownload(itemData.uri);
					}
				}
			}

			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				itemData = playlist.getItem(itemId);
				if (itemData != null) {
					audioCacheService.cancelDownload(itemData.uri);
				}
			}

			break;
		case 14:
		case 15:
			playTrack(itemId);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio83188");
			break;
		case 16:
			// Pause and stop apply only when the selected row is the service's current track in
			// our playlist; other rows are ignored.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean refreshView = false;

				// Resets the service position only for the service's current track. Any row,
				// current or not, gets its cached progress set to 0 when the cache service is
				// bound, and only then is the list redrawn.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.resetPosition();

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}

					refreshView = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);

					refreshView = true;
				}

				if (refreshView) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		case 19:
			if (playlist != null) {
				itemData = playlist.getItem(itemId);
				if (itemData != null) {
					if (audioCacheService == null) {
						final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", itemData.uri);
						startService(intent);
					} else {
						audioCacheService.deleteDownload(itemData.uri);
					}
				}
			}

			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Reached for every recognized group, even when an allowed flag made the action do
		// nothing.
		return true;
	}

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83188_activity_title);

    	// The controls layout is swapped into the stub. -1 is View.NO_ID, so the inflated root
    	// keeps the id from its own layout instead of taking one from the stub.
    	final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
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
        // The recycler view is assumed to be in audio_main; the calls here would throw if it were
        // missing.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (brandIndex == -1) {
			brandIndex = AppLabels.getLabelId(this);
		}

		boolean gettingTrackInfo = false;

        final Bundle oldState = savedInstanceState;
        // Restores the dialog, title and refresh-menu state saved in onSaveInstanceState. A
        // restored pending lookup is counted so the playlist load below uses max age 0.
        if (oldState != null) {
            showingTrackInfo = oldState.getBoolean("ShowingTrackInfo");
            lastBadHtml = oldState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)oldState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = oldState.getString("TrackInfoTitle");
            trackInfoAlbum = oldState.getString("TrackInfoAlbum");
            trackInfoArtist = oldState.getString("TrackInfoArtist");
            trackInfoYear = oldState.getString("TrackInfoYear");
            trackInfoShoutcast = oldState.getString("TrackInfoShoutcast");
            trackInfoDescription = oldState.getString("TrackInfoDescription");

            trackInfoScrollY = oldState.getInt("TrackInfoScrollY", 0);

            statusText = oldState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            startProgressWhenReady = oldState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = oldState.getBoolean("NeedRefreshAction");
            playlistExpandable = oldState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
        	// The auto-play extras are read only on a fresh start, so rotating the screen does not
        	// start the track again.
        	autoPlayTrack = oldState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = oldState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded through the manager, with the
        // answer arriving via PlaylistManagerReceiver after onStart registers it; otherwise the
        // playlist is built directly from the four resource arrays. While the manager is busy, its
        // reply is awaited and the spinner is shown if it is expanding.
        if (!Radio83188_PlaylistManager.isSavingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio83188_track_types, R.array.Radio83188_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;

        		final long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L; // One day...

        		loadPlaylist(maxAge);
        	} else {
        		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.path = "Radio83188/radio_playlist_7";
        		final Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio83188_track_files, R.array.Radio83188_track_titles, R.array.Radio83188_track_descriptions, R.array.Radio83188_track_types);
        		resources.source = Playlist.PlaylistSource.AUTOMATIC;
        		resources.shuffleMode = getPlaylistMode();
        		resources.repeatMode = Playlist.RepeatMode.OFF;
        		resources.ownerClassName = getClass().getName();

        		playlist = resources.build();

        		refreshPlaylistView();
        	}
        } else {
        	if (oldState == null) {
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83188_track_types, R.array.Radio83188_track_files);
        	}

            if (Radio83188_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color for the controls until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			// Dialog 2 shows track info. Both the OK button and cancel clear showingTrackInfo, so
			// a later recreation does not reopen it.
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
	    				@Override
	    				public final void onClick(final DialogInterface dialog, final int which) {
	    				    showingTrackInfo = false;
	    				}
	    			};
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
	    				@Override
	    				public final void onCancel(final DialogInterface dialog) {
	    				    showingTrackInfo = false;
	    				}
	    			};

				return builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, onClickListener)
					.setOnCancelListener(onCancelListener)
					.create();

			case 3:
				// Dialog 3 is the indeterminate progress shown during a lookup. Cancelling it
				// stops a running task and clears the pending item, so the result never opens the
				// info dialog.
				final ProgressDialog pd = new ProgressDialog(this);

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				final DialogInterface.OnCancelListener onCancelInfoGettingListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				};

				pd.setOnCancelListener(onCancelInfoGettingListener);

				return pd;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	final MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

    	// The share item is pinned to the toolbar with its icon, or removed when showShareAction
    	// is false.
    	if (showShareAction) {
        	final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
        	menu.removeItem(R.id.share);
        }

    	// The refresh item is kept only for expandable playlists, and a spinner requested before
    	// the menu existed is started now.
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// -1 means no swatch color, so the controls keep their background; the text color still
		// goes to applyToolbarColor, where -1 again selects the theme color.
		if (color != -1) {
			controlsBackgroundColor = color;

			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

        // Repeat items are handled only with a playlist loaded. Shuffle items change the mode but
        // leave handled false, so the base class also sees them.
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
        	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

        	break;
		case R.id.shuffle_mode_on:
		    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
		case R.id.shuffle_mode_off:
		    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.refresh:
        	{
            	// The scroll position is saved before expanding, so refreshPlaylistView can
            	// restore it once PLAYLIST_EXPANDED arrives.
            	saveListState();
            	expandPlaylist();

            	getAnalyticsEventName();
            	getActivityTitleForAnalytics();
            	Analytics.logEvent("Radio", "Refresh", "Radio83188");
        		handled = true;
        	}

        	break;
		case R.id.share:
			{
	    		String shareText = "";

	    		// The service's now-playing text is preferred, unless it is empty or equal to
	    		// no_track, with the uri added for remote items; without a service track the
	    		// playlist's current item is described. Empty text falls back to "listening to"
	    		// plus the app name.
	    		if (audioService != null && audioService.hasTrack()) {
	    			final String trackTitle = audioService.getNowPlayingText();
	    			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
	    				shareText = getString(R.string.listening_to, trackTitle);
	    			}

            		final AudioItem item2 = audioService.getCurrentItem();
            		if (item2 != null) {
            			if (item2.isRemote()) {
            				if (shareText.length() > 0) {
								shareText += " ";
							}

	    					shareText += item2.uri;
	    				}
	    			}
	    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}

	    		if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabels.getAppName(this, brandIndex));
	    		}

	    		Intent itemToShare = new Intent(Intent.ACTION_SEND);
	    		itemToShare.setType("text/plain");
	    		itemToShare.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(itemToShare);

				handled = true;
			}
			break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;

			break;
        case R.id.stop:
        	if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

        	handled = true;

        	break;
        }

        return handled || super.onOptionsItemSelected(item);
	}

	@Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause, so restoreListScroll finds
        // them later.
        saveListState();

		retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

    	switch (id) {
    	case 2:
    		// Each optional section (artist, album, year, stream statistics, description) shows
    		// its heading, divider line and text together when its value is non-empty, and hides
    		// all three otherwise. An empty title shows the track_has_no_title text.
    		if (showingTrackInfo && trackInfoView != null) {
    			final String none = getString(R.string.track_has_no_title);
    			final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (titleView != null) {
        			titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : none);
				}

        		View heading = trackInfoView.findViewById(R.id.artist_heading);
        		View line = trackInfoView.findViewById(R.id.artist_line);
        		TextView view = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoArtist);
    					view.setVisibility(View.VISIBLE);
					}
				} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
	    				view.setVisibility(View.GONE);
					}
				}

        		heading = trackInfoView.findViewById(R.id.album_heading);
        		line = trackInfoView.findViewById(R.id.album_line);
        		view = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

        		heading = trackInfoView.findViewById(R.id.year_heading);
        		line = trackInfoView.findViewById(R.id.year_line);
        		view = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

        		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		line = trackInfoView.findViewById(R.id.shoutcast_line);
        		view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

        		heading = trackInfoView.findViewById(R.id.description_heading);
        		line = trackInfoView.findViewById(R.id.description_line);
        		final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
    					descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the new
							// description text is in place rather than to the old content.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionView != null) {
	    				descriptionView.setVisibility(View.GONE);
					}
				}
    		}

    		break;
    	case 3:
    		final AudioItem itemData = pendingTrackInfoItem;
    		if (itemData != null) {
        		// A live stream whose uri passes isHtmlChanged gets a StreamInfoTask whose
        		// listener leads on to showTrackInfo; otherwise showTrackInfo gets empty metadata
        		// directly. Other items are read from bundled assets or fetched remotely.
        		if (itemData.type.isLiveStream()) {
					if (isHtmlChanged(itemData.uri)) {
						pendingTrackInfoItem = itemData;

						final StreamInfoTask.DownloadListener2 taskListener = new Radio83188MetadataListener(this, itemData);

						final StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {itemData.uri});
					} else {
						showTrackInfo(itemData, StreamMetadata.empty());
					}
        		} else {
        			pendingTrackInfoItem = itemData;

					// The listener clears the pending state at once but changes dialogs and fields
					// on the UI thread through the handler, since the task calls it from outside
					// the UI flow.
					final TrackInfoListener.EmptyOnFailure taskListener = new TrackInfoListener.EmptyOnFailure() {
						@Override
						public void onTrackInfo(final TrackInfo result) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);

										trackInfoTitle = result.title;
										trackInfoArtist = result.artist;
										trackInfoAlbum = result.album;
										trackInfoYear = result.year;
										trackInfoShoutcast = "";
										trackInfoDescription = itemData.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(2);
									}
								});
							}
						}
					};

					if (itemData.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
						trackInfoTask = assetInfoTask;

	    				try {
	    					final String fileName = itemData.uri;
	    					final String path = playlist != null ? playlist.folder : null;
	    					// The asset path is the playlist folder and the uri joined with "/",
	    					// for example folder "station" and uri "a.mp3" give "station/a.mp3"; a
	    					// null or empty folder uses the uri alone.
	    					final String assetName = path != null && !"".equals(path) ? path + "/" + fileName : fileName;

	    					assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
	    				} catch (final IOException e) {
	    					// Opening the asset failed, so the lookup is abandoned: the pending
	    					// state is cleared, the progress dialog removed and an error toast
	    					// shown.
	    					e.printStackTrace();

	    					trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
	            						Toast.makeText(Radio83188.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
	    			} else {
	    				final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskListener);
	    				trackInfoTask = remoteInfoTask;
	    				remoteInfoTask.execute(new String[] {itemData.uri});
	        	    }
				}
    		} else if (handler != null) {
        		// With no pending item, for example when the platform re-shows the progress dialog
        		// after recreation, the dialog is simply removed.
        		handler.post(new Runnable() {
                	@Override public final void run() {
                		removeDialog(3);
                	}
                });
        	}

        	break;
    	}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Request codes 1 to 3 come from setRingtoneWithPermission. A grant sets the matching
		// sound, while a denial or empty result does nothing; the pending pair is cleared in every
		// case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed here: an EXPANDED status triggers a new
        // expansion, and a SAVED one reloads the file if it is at most one day old.
        if (playlistExpandable) {
        	AdManager.refresh();

        	final PlaylistStatus playlistStatus = Radio83188_PlaylistManager.getStatus(this);
        	if (playlistStatus == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	} else if (playlistStatus == PlaylistStatus.SAVED) {
        		loadPlaylist(24 * 60 * 60 * 1000);
        	}
        }
    }

    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onResume() {
        super.onResume();
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a lookup runs, and its presence is what onCreate
        // checks. The dialog scroll offset is read from the live view only while the info dialog
        // is showing; otherwise the key is not written and restores as 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	final View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();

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
	public void onStart() {
    	super.onStart();

		// Re-read on every start so changes to the preference made on other screens take effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with the START action, and bindRequested blocks a second bind
		// until the connection arrives or onStop resets it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

        // Each receiver is registered only if it was cleared by onStop, so repeated starts do not
        // register duplicates. They listen on LocalBroadcastManager, which carries only this app's
        // in-process broadcasts.
        if (audioServiceReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");

        	filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);

        	setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.PLAYLIST_LOADED");

        	filter.addAction("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);

        	playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date right away when the service is already bound from an
        // earlier start.
        syncPlaybackUi();
	}

    @Override
	public void onStop() {
        super.onStop();

		// An expandable playlist is saved unless the manager is still saving or expanding, which
		// would overlap its own write.
		if (playlistExpandable && !Radio83188_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

    	// Unbinding also resets bindRequested, so the next onStart binds again.
    	if (serviceBound) {
    		unbindService(audioServiceConnection);

    		serviceBound = false;
			bindRequested = false;
    	}
    	if (cacheServiceBound) {
    		unbindService(cacheServiceConnection);
    		cacheServiceBound = false;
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

    	// The cached title view and seek bar are dropped so the next start looks them up again and
    	// syncPlaybackUi rewrites the title.
    	trackTitleView = null;
    	seekBar = null;

    	stopRefreshAnimation();
    }

    @Override
	protected void onUserLeaveHint() {
	}
}
