/*
 * Runs playlist loading, expansion and saving as queued background jobs of an IntentService, and
 * reports each outcome as a local broadcast. Callers send intents with LOAD, EXPAND, SAVE or
 * CANCEL actions. onHandleIntent handles the first three one at a time on the worker thread, while
 * CANCEL is caught in onStartCommand so it can stop a running loader or expander at once. Every
 * step goes through setStatus, which keeps the status both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * component. The latest loaded or expanded playlist sits in a static field that the load, expand
 * and save paths all use.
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

public class Radio83202_PlaylistManager extends IntentService {

	/**
	 * Prefix of every action and broadcast name; getActionPrefix exposes it so other code can
	 * build matching names.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83202.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action."
			+ "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action."
			+ "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action."
			+ "EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action."
			+ "CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	// status fields
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83202.PlaylistManager";

	/**
	 * Key in the PREFS_NAME preferences that holds the status as its enum constant name.
	 */
	private static final String FIELD_STATUS = "STATUS";

	/**
	 * In-memory copy of the persisted status; broadcasts read the name from here, so setStatus
	 * must run before any broadcast that reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; it is set by a successful load or expand
	 * and read by save and expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Kept in fields so onStartCommand on the main thread and onDestroy can cancel the job the
	 * worker thread is running; volatile makes each new reference visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set only by a CANCEL intent and read by the LOAD and EXPAND paths.
	 */
	private volatile boolean cancelled = false;

	public Radio83202_PlaylistManager() {
		super("Radio83202_PlaylistManager");
	}

	public static String getActionPrefix() {
		return Radio83202_PlaylistManager.ACTION_PREFIX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL is acted on here because onHandleIntent only sees an intent after the queued
			// job before it finishes. The intent is still passed to super, so it is queued and
			// then falls through as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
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

	// Used to start loading a Playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio83202_PlaylistManager.ACTION_LOAD,
				null, context, Radio83202_PlaylistManager.class);
		intent.putExtra(Radio83202_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness test in loadPlaylist, so a playlist started
		// through this intent is accepted however old its file is.
		intent.putExtra(Radio83202_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving below also counts it as saving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when the key was never written; a stored value matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Radio83202_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Radio83202_PlaylistManager.FIELD_STATUS)) {
				String str = prefs.getString(
						Radio83202_PlaylistManager.FIELD_STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(str);
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio83202_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result broadcast goes through this manager, so it reaches receivers inside this
		// app's process only.
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Radio83202_PlaylistManager.EXTRA_FILENAME);
				// 60*60*24*1000 = 86,400,000 ms, one day; it applies only when the intent has no
				// max-age extra.
				long maxAge = 60 * 60 * 24 * 1000; // cache this long in milliseconds
				maxAge = intent.getLongExtra(
						Radio83202_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						maxAge);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancelled loader makes loadPlaylist return null and leaves the status at
					// LOADING. This test must come before the null check so that case reports
					// CANCELLED_LOADING instead of NOT_LOADED.
					if (this.cancelled
							|| ((this.loader != null) && this.loader.isCancelled())
							|| ((this.expander != null) && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// NOT_LOADED carries the status loadPlaylist left behind. That is STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Radio83202_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									Radio83202_PlaylistManager.EXTRA_STATUS,
									this.status.name());
							broadcastIntent
									.putExtra(
											Radio83202_PlaylistManager.EXTRA_FILENAME,
											filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(Radio83202_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on success, so a failed or stale
								// load keeps the previous playlist.
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												Radio83202_PlaylistManager.EXTRA_FILENAME,
												filename);
								broadcastIntent.putExtra(
										Radio83202_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a concurrent setCurrentPlaylist cannot change which playlist
				// is expanded partway through.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					// Missing ids default to 0. Each must name a string array, because
					// getStringArray throws Resources.NotFoundException otherwise.
					int filesResID = intent.getIntExtra(
							Radio83202_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(
							Radio83202_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(
							Radio83202_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(
							Radio83202_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio83202_PlaylistManager.EXTRA_FILENAME);

					boolean save = false;
					// Only an empty filename blocks saving here; a null one still lets the flag be
					// read, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								Radio83202_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								// The expander starts from the old playlist's id and title, and
								// its metadata is copied below, so only the track lists come from
								// the four arrays.
								this.expander = new Playlist.PlaylistExpander(
										oldPlaylist.id, oldPlaylist.title);
								if (this.expander != null) {
									String[] files = res
											.getStringArray(filesResID);
									String[] titles = res
											.getStringArray(titlesResID);
									String[] descr = res
											.getStringArray(descriptionsResID);
									String[] types = res
											.getStringArray(trackTypesResID);
									this.expander.author = oldPlaylist.author;
									this.expander.imageUrl = oldPlaylist.imageUrl;
									this.expander.description = oldPlaylist.description;
									this.expander.category = oldPlaylist.category;
									playlist = this.expander.expand(
											files, titles, descr, types).build();
								}
							}
						}
					}
					// A CANCEL can arrive through onStartCommand while expand runs. This is
					// checked before the success branch, so a cancelled expansion never replaces
					// currentPlaylist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}  else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told about the new playlist before the EXPANDED
							// broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(Radio83202_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												Radio83202_PlaylistManager.EXTRA_PLAYLIST_ID,
												playlist.id);
								this.broadcastManager
										.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the EXPANDED broadcast and moves the status on to
							// SAVED or ERROR_SAVING, each with its own broadcast.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra(Radio83202_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is young enough. Otherwise it
	 * returns null and sets NOT_FOUND, STALE or ERROR_LOADING, or leaves the status unchanged when
	 * the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.loader
						.load(this, filename);
				if (!this.loader.isCancelled()) {
					if (!this.loader.hasFailed()) {
						// With maxAge 86,400,000 and a timestamp 7,200,000 ms before now, age is
						// 7,200,000, which gives FRESH. A timestamp 90,000,000 ms back gives
						// STALE, and a future timestamp gives a negative age, also STALE unless
						// maxAge is 0 or less.
						long age = now - this.loader.timestamp;
						if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
							playlist = this.loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);

							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left to finish; otherwise a pending or running load is
		// marked cancelled as the service goes away.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio83202_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always attached so receivers can tell the cause; filename and
		// playlist id are added only when known.
		broadcastIntent.putExtra(Radio83202_PlaylistManager.EXTRA_STATUS,
				this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					Radio83202_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(
					Radio83202_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, and because the status is SAVING at this point,
			// onDestroy leaves it alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader
							.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(Radio83202_PlaylistManager.FIELD_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(Radio83202_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio83202_PlaylistManager.EXTRA_FILENAME,
				filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				Radio83202_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}
}
