/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast inside the app. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static query methods can read progress
 * from any component without binding to the service. A loaded or expanded playlist is kept in a
 * static field that outlives the service instance. Expand and save work on that playlist, so a
 * successful load or a setLastPlaylist call must come first. A cancel request is acted on as soon
 * as it arrives, ahead of any queued work.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio83226_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83226.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;		// 1 day
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it survives the service being destroyed between requests and can be read through
	 * getLastPlaylist by other components.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Nothing here sets it
	 * back to false, so once set it also marks later requests handled by the same instance as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the latest loader, whether it was created for loading or for saving, so cancel and
	 * onDestroy can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio83226_PlaylistManager() {
		super("Radio83226_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise valueOf turns the stored enum
	 * name back into a constant, so the stored text must match a current constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String prefStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(prefStr);
			}
		}
		return status;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand request
	 * may end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio83226_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish. Only a loading loader is marked cancelled,
		// while any pending or running expander is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Checked after loading because a cancel can arrive on the main thread
					// mid-load. The expander test also catches an expander cancelled during an
					// earlier expand request of this instance.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getLastPlaylist see
							// the new playlist.
							lastPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static reference is read once, so a concurrent setLastPlaylist cannot change
				// which playlist is expanded.
				Playlist origPlaylist = lastPlaylist;
				if (origPlaylist != null) {
					String origPlaylistId = origPlaylist.id;
					// Each resource id must be supplied, because getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename also passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id and title, then copies the remaining
							// metadata, and expand combines the four parallel string arrays into
							// tracks.
							this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = origPlaylist.description;
								this.expander.imageUrl = origPlaylist.imageUrl;
								this.expander.author = origPlaylist.author;
								this.expander.category = origPlaylist.category;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported with the original playlist id instead
					// of delivering a partial result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, and is called before lastPlaylist is
						// replaced with it.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// With no loaded playlist the save fails and is reported as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running work at
	 * once rather than after it. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled  = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The playlist is wrapped in a new loader stored in this.loader so a cancel can reach it.
	 * Invalid input or an IOException falls through to an ERROR_SAVING broadcast carrying the
	 * filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null for every outcome except FRESH and leaves the reason in status. A cancelled
	 * loader leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so age is measured from when the request started.
				long start = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled()) {
					if (!this.loader.hasFailed()) {
						// With the default max age of 86,400,000 ms, a start of 100,000,000 and a
						// timestamp of 10,000,000, the age is 90,000,000, which exceeds the max,
						// giving STALE.
						long ageMS = start - this.loader.timestamp;
						// too old, or dated in the future
						if (maxAgeMS > 0 && (ageMS < 0L || ageMS > maxAgeMS)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = this.loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist before onHandleIntent stores it in
							// lastPlaylist and broadcasts.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, status.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value. Blocking is acceptable because setStatus is called only from the
				// worker thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The field serves this instance and its broadcasts, while the preference serves the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * The current status is included so receivers can tell which stage failed. The filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}	
}
