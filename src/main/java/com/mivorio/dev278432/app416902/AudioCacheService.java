/*
 * Android service that keeps a map from audio URIs to downloaded files, hands the download, save,
 * load and update work to other services, and follows their local broadcasts. Requests come in
 * through onStartCommand actions or direct method calls. download() starts the downloader and
 * records the URI as pending, and the four nested receivers update the active map, relay results
 * as AudioCache broadcasts and release foreground tasks. The receivers share the activeTasks
 * counter and the pendingDownloads set: each task taken by showForeground is released once, and at
 * zero the map is saved if it changed and the foreground notification is dropped. Maps are also
 * kept in a static registry by file name, so openCache, startSave and the merge step can find them
 * by that name.
 */
package com.mivorio.dev278432.app416902;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev278432.app416902.CacheItem.CacheState;
import com.mivorio.dev278432.app416902.CacheListener.CacheStatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
	/**
	 * Handles the result of a save started by startSave. Results are acted on only when their file
	 * name equals pendingSaveFile, so a late answer for some other file is ignored. Each accepted
	 * outcome clears pendingSaveFile, which lets startSave accept that file again, and then loads
	 * a non-empty queuedFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev278432.app416902.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// Recording the confirmed save time makes hasUnsavedChanges false until the
					// next status change moves lastAccessTime past it.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					pendingSaveFile = "";
					
					// If a file change was queued while saving, process the queued file name.
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// A cancelled save leaves lastSaveTime as it was, so hasUnsavedChanges stays
					// true and the next saveIfChanged starts the save again.
					broadcastCancelled(filename);
					pendingSaveFile = "";
					
					// If a file change was queued while saving, process the queued file name.
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// broadcastError carries an empty FILE extra, so listeners learn that a save
					// failed but get no file name with it.
					broadcastError();
					pendingSaveFile = "";
					
					// If a file change was queued while saving, process the queued file name.
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Follows downloader broadcasts. An event belongs to this service when its
	 * AUDIO_CACHE_FILENAME equals the active file (currentTask) or when the active map already
	 * holds the URI. Events that match neither are dropped, except that a DOWNLOADED event for
	 * another cache file is handed to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean foregroundTask = false;
			boolean currentTask = false;
			// This local shadows the field of the same name; the comparison below reaches the
			// field through AudioCacheService.this, while later uses in this method read the file
			// name from the intent.
			final String currentFile = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.AUDIO_CACHE_FILENAME");
			if (currentFile != null && currentFile.equals(AudioCacheService.this.currentFile))
				currentTask = true;
			
			// Marks the item as downloading and adds it to pendingDownloads. Because that is a
			// set, a repeated DOWNLOADING event for the same URI adds nothing.
			if ("com.mivorio.dev278432.app416902.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentTask || cache.contains(uri)))
				{
					final String toPath = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					addPending(uri);
					broadcastDownloading(uri, toPath);
				}
			}
			
			if ("com.mivorio.dev278432.app416902.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (currentTask || cache.contains(uri))
					{
						final String toPath = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.TO_PATH");
						// The downloaded flag is set before the status, so the item already counts
						// as complete by the time the status moves to DOWNLOADED.
						cache.setDownloaded(uri, true);
						cache.setStatus(uri, CacheState.DOWNLOADED);
						
						// If autoplay was requested, signal that playback can begin.
						if (intent.getBooleanExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(
									"com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// The autoplay target is gone; nothing to start.
								}
							}
						}
						
						// Downloads of the current cache file or tracked as pending hold the foreground state.
						if (currentTask || isPending(uri))
							foregroundTask = true;
						
						// The set is dropped when it empties, and isPending and addPending both
						// treat null as empty. The removal comes after the isPending check above,
						// because checking afterwards would never find the URI.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						broadcastDownloaded(uri, toPath);
						
						// Each foreground download releases exactly one task. Example: two
						// downloads raise activeTasks to 2; the first DOWNLOADED leaves 1 and the
						// second reaches 0, which saves the map if it changed and removes the
						// notification.
						if (foregroundTask)
						{
							--activeTasks;
							if (activeTasks <= 0)
							{
								// Clamping keeps an extra release from leaving the count negative.
								// A negative count would let a later release stop the foreground
								// state while another download is still running.
								activeTasks = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// A download for another cache file is recorded in that file by the updater.
					if (!currentTask)
					{
						// currentFile here is the local read from the intent, so the updater
						// writes into the cache file the download was started for, not into the
						// active one. The updater starts only when the file name, URI and path are
						// all non-empty.
						final String path = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.TO_PATH");
						if (currentFile != null && currentFile.length() > 0 && uri != null && uri.length() > 0 &&
								path != null && path.length() > 0)
						{
							// The updater receives every extra of the downloader broadcast, with
							// the file name, KEY and PATH set on top. Its SAVED, CANCELLED and
							// ERROR broadcasts are handled by AudioCacheUpdaterReceiver.
							Intent updaterIntent = new Intent(
									"com.mivorio.dev278432.app416902.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							
							updaterIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUDIO_CACHE_FILENAME", currentFile);
							updaterIntent.putExtra("com.mivorio.dev278432.app416902.extra.KEY", uri);
							updaterIntent.putExtra("com.mivorio.dev278432.app416902.extra.PATH", path);
							// ContextCompat calls startForegroundService on Android O and later
							// and startService before that.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentTask || cache.contains(uri)))
				{
					// Byte counts that are missing default to 0.
					long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app416902.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app416902.extra.TOTAL_BYTES", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.TO_PATH");
					
					// Only the last path segment is shown, and a null path shows as empty text.
					// Example: music/song.mp3 becomes song.mp3, and a path without '/' is split at
					// its last backslash instead.
					if (fileName == null)
						fileName = "";
					else
					{
						int index = fileName.lastIndexOf('/');
						if (index < 0)
							index = fileName.lastIndexOf('\\');
						if (index >= 0)
							fileName = fileName.substring(index + 1);
					}
					
					// Update the foreground notification.
					Notification notification = getNotificationBuilder().setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// This uses the same id as startForeground, so it replaces the foreground
					// notification in place instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev278432.app416902.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentTask || cache.contains(uri)))
				{
					// A cancel releases its foreground task the same way DOWNLOADED does, but it
					// sends no AudioCache broadcast of its own beyond the status change.
					cache.setStatus(uri, CacheState.CANCELLED);
					// Downloads of the current cache file or tracked as pending hold the foreground state.
					if (currentTask || isPending(uri))
						foregroundTask = true;
					
					if (foregroundTask)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						--activeTasks;
						if (activeTasks <= 0)
						{
							activeTasks = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentTask || cache.contains(uri)))
				{
					cache.setStatus(uri, CacheState.ERROR);
					
					// When the downloader supplies a message, it is forwarded as the FILE extra of
					// the AudioCache ERROR broadcast; otherwise broadcastError sends an empty
					// FILE.
					final String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
						broadcastError();
					
					if (currentTask || isPending(uri))
						foregroundTask = true;
					
					if (foregroundTask)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						--activeTasks;
						if (activeTasks <= 0)
						{
							activeTasks = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results. A plain LOADED result is applied only for the active file name, a
	 * MERGE_AND_DELETE result combines two maps, and pendingLoadFile decides which CANCELLED and
	 * error results are reported.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.mivorio.dev278432.app416902.extra.MERGE_AND_DELETE", false))
					{
						boolean deleteFile = false;
						// Nothing happens unless the name differs from the active file and a map
						// for it is already in the registry.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
						{
							AudioCacheMap cacheToDelete = findCache(filename);
							if (cacheToDelete != null)
							{
								deleteFile = true;
								// Merge the active cache into the loaded one, make it active, then delete its file.
								if (cacheToDelete != null)
								{
									// The listeners are moved to the loaded map so its status
									// changes and deletions reach this service. The active entries
									// are then merged into it.
									cacheToDelete.deleteListener = deleteListener;
									cacheToDelete.statusListener = statusListener;
									if (cacheToDelete != cache && cache != null)
										cacheToDelete.merge(cache);
									// The loaded map becomes the active one and is registered
									// under currentFile, so the next save writes the combined
									// entries to the active file.
									cache = cacheToDelete;
									registerCache(currentFile, cache);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs in the background and its
								// result is not used.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask
											.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean success)
										{
											// Nothing to do once the file is gone.
										}
									});
									deleteTask.execute(path);
								}

								// Marking the name as not found makes mergeAndDelete skip it from
								// now on. Removing it from the registry drops the old map
								// reference held under that name.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);
							}
						}
						// LOADED is broadcast only when a merge actually took place.
						if (deleteFile)
						{
							lastAccessTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// openCache adopts the map registered under this name and merges the
						// entries held so far into it. pendingLoadFile is cleared only afterwards,
						// so if it still names this file, the loadFile call inside openCache is
						// skipped.
						openCache(filename, true);
						if (filename.equals(queuedFile))
							queuedFile = "";
						
						lastAccessTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
				// Only the load that is being tracked is reported as cancelled.
				if (filename != null && filename.equals(pendingLoadFile))
				{
					broadcastCancelled(filename);
					pendingLoadFile = "";
				}
			}
			else if ("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
				// For a merge, a missing file is only remembered, so mergeAndDelete stops asking
				// the loader for it; no error is broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev278432.app416902.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(pendingLoadFile))
				{
					broadcastError();
					pendingLoadFile = "";
				}
			}
			else if ("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
				// Errors from a merge load are not reported. Only the tracked plain load ends with
				// an error broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev278432.app416902.extra.MERGE_AND_DELETE", false) &&
						filename != null && filename.equals(pendingLoadFile))
				{
					broadcastError();
					pendingLoadFile = "";
				}
			}
		}
	}
	
	/**
	 * Handles results of the updater, which is started for downloads that belong to another cache
	 * file. Only URIs still in pendingDownloads release a foreground task. SAVED is broadcast as
	 * downloaded whether or not the URI was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev278432.app416902.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// KEY carries the download URI, as set by FileDownloaderReceiver when it starts
				// the updater.
				final String uri = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					final String toPath = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.PATH");
					
					// If autoplay was requested, signal that playback can begin.
					if (intent.getBooleanExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(
								"com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// The autoplay target is gone; nothing to start.
							}
						}
					}
					
					// Pending downloads hold the foreground state until they are recorded.
					if (isPending(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						broadcastDownloaded(uri, toPath);
						--activeTasks;
						if (activeTasks <= 0)
						{
							activeTasks = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(uri, toPath);
				}
			}
			else if ("com.mivorio.dev278432.app416902.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.KEY");
				if (uri != null && uri.length() > 0 && isPending(uri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					--activeTasks;
					if (activeTasks <= 0)
					{
						activeTasks = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev278432.app416902.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.KEY");
				if (uri != null && uri.length() > 0 && isPending(uri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					--activeTasks;
					if (activeTasks <= 0)
					{
						activeTasks = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Capacity given to each AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Name of the cache file the active map belongs to; it is empty until openCache sets it.
	 * Downloads are tagged with it so their broadcasts can be matched back to this map.
	 */
	private String currentFile = "";
	/**
	 * Name of a file to load once the running save ends, or empty. It is cleared whenever that
	 * name is loaded.
	 */
	private String queuedFile = "";
	LocalBroadcastManager broadcastManager;
	/**
	 * Moves forward on each status change, each plain load and each merge; together with
	 * lastSaveTime it decides hasUnsavedChanges.
	 */
	private long lastAccessTime;
	/**
	 * Set only when the saver confirms a save of the tracked file.
	 */
	private long lastSaveTime;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * File name of the save in progress, or empty when none is running. It blocks a second save of
	 * the same file until the saver answers.
	 */
	private String pendingSaveFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File name of the load in progress, or empty. It blocks a repeated load of the same file and
	 * selects which loader results are reported.
	 */
	private String pendingLoadFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * When not null, receives each status change after it has been broadcast.
	 */
	private CacheStatusListener externalListener;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Count of tasks taken by showForeground and not yet released. The release code keeps it at 0
	 * or above.
	 */
	private int activeTasks;
	/**
	 * URIs whose downloads are running, or null when there are none.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Registry of maps by cache file name, shared by all instances and created on the first
	 * registerCache. A ConcurrentHashMap rejects null keys and values, and registerCache only
	 * passes non-null ones.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Given to each map this service adopts, so deletions made by a map are reported: DELETED on
	 * success, or ERROR with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String uri, String toPath, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(uri, toPath);
			else
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	/**
	 * Active map. It is replaced by openCache and by merges and is set to null in onDestroy, which
	 * is why the public methods check it for null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	/**
	 * Attached to the active map. Each status change counts as an unsaved change by moving
	 * lastAccessTime, is broadcast, and is then passed on to externalListener.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener()
	{
		@Override
		public final void onStatusChanged(String uri, CacheState status)
		{
			lastAccessTime = System.currentTimeMillis();
			broadcastStatusChange(uri, status);
			if (externalListener != null)
				externalListener.onStatusChanged(uri, status);
		}
	};
	
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	private void showForeground(Notification notification)
	{
		// Each call adds one task, which is released later by a terminal download or updater
		// event, or at once when no download is started.
		++activeTasks;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Reverse of showForeground. On the last release the map is saved if it changed, before the
	 * foreground notification is removed.
	 */
	private void releaseForeground()
	{
		--activeTasks;
		if (activeTasks <= 0)
		{
			activeTasks = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder for this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. The channel id audio_cache must
		// match the one used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel mChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
	
			notificationManager.createNotificationChannel(mChannel);
		}

		// The field initializer already created a map. This replaces it only when it is null or
		// the shared EMPTY map, and then attaches the status listener.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		cache.statusListener = statusListener;

		// Each receiver is created and registered once. onDestroy unregisters it and nulls the
		// field, so a later onCreate registers a fresh one.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev278432.app416902.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev278432.app416902.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev278432.app416902.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app416902.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app416902.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// No save counts as in progress when the service starts.
				pendingSaveFile = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				pendingLoadFile = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev278432.app416902.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app416902.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * The set is created only when needed, so pendingDownloads stays null while nothing is
	 * pending.
	 */
	private void addPending(String uri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Receivers are unregistered first, so no broadcast reaches the map after this point. The map
	 * is then saved if it changed, and the listeners are detached so a map still held in the
	 * static registry no longer calls into this instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// The saver's answer to this save can no longer be received, because the saver receiver is
		// already unregistered.
		saveIfChanged();
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent and its action are read without null checks, so every start must carry an
		// action.
		final String action = intent.getAction();
		
		if (action.equals("com.mivorio.dev278432.app416902.AudioCache.action.START"))
		{
			// Only starts the service.
		}
		else if (action.equals("com.mivorio.dev278432.app416902.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
			// A missing or empty FILENAME falls back to the active file. If both are empty,
			// startSave does nothing.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			// With ONLY_IF_CHANGED, the save is skipped unless a status change happened after the
			// last confirmed save.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev278432.app416902.extra.ONLY_IF_CHANGED", false);
			
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev278432.app416902.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			
			// loadFile ignores an empty name and a name whose load is already pending.
			loadFile(filename);
		}
		else if (action.equals("com.mivorio.dev278432.app416902.AudioCache.action.SET_ITEM"))
		{
			// Ignored.
		}
		else if (action.equals("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD"))
		{
			// The optional AUTOPLAY_INTENT is passed on to the downloader and is sent by the
			// receivers once the file is ready.
			download(intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev278432.app416902.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false),
					(PendingIntent)intent.getParcelableExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.mivorio.dev278432.app416902.AudioCache.action.DELETE"))
			deleteDownload(intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FROM_URI"));
		
		// START_NOT_STICKY: after killing the service, the system does not restart it with a null
		// intent.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	final void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty file marks an error without further details.
		String filename = "";
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FILE", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status is sent as its enum constant name.
	 */
	final void broadcastStatusChange(String uri, CacheState status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FILE", uri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Uses the same ERROR action as broadcastError, but carries a message together with the URI.
	 */
	final void broadcastErrorMessage(String uri, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FILE", uri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sent in place of a download when the file is already on disk.
	 */
	private void broadcastAlreadyCached(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true; a save
	 * confirmed at 6000 ms then makes it false again.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastAccessTime > lastSaveTime);
	}
	
	/**
	 * Saves the active map under currentFile. startSave skips the request while a save of that
	 * file is still pending.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			System.currentTimeMillis();
			startSave(currentFile, cache);
		}
	}
	
	/**
	 * The map is registered under the file name before the saver starts, so it can be found by
	 * that name with findCache. pendingSaveFile then blocks a second save of the same file until
	 * the saver answers.
	 */
	private void startSave(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.FILENAME", filename);
			pendingSaveFile = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Makes the map registered under filename the active one. Without such a map, a new empty map
	 * is registered and a load is requested to fill it. With one, the current entries are merged
	 * in when mergeCurrent is set. currentFile changes last in both cases.
	 */
	private void openCache(String filename, boolean mergeCurrent)
	{
		AudioCacheMap activeCache = findCache(filename);
		if (activeCache == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			registerCache(filename, this.cache);
			loadFile(filename);
		}
		else
		{
			activeCache.deleteListener = deleteListener;
			activeCache.statusListener = statusListener;
			if (mergeCurrent && cache != null && activeCache != cache)
				activeCache.merge(cache);
			cache = activeCache;
		}
		currentFile = filename;
	}
	
	/**
	 * Stores notfound_<filename> as true in the AudioCacheService preferences, the key that
	 * mergeAndDelete reads. apply writes the change in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Starts the loader for filename unless the name is empty or the same load is already pending.
	 * The result arrives in AudioCacheLoaderReceiver, which clears pendingLoadFile.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev278432.app416902.extra.FILENAME", filename);
			pendingLoadFile = filename;
			startService(intent);
			if (filename.equals(queuedFile))
				queuedFile = "";
		}
	}

	/**
	 * This setter and the three below forward to the active map and do nothing once onDestroy has
	 * cleared it.
	 */
	public final void setProgress(String uri, int progress)
	{
		if (cache != null)
			cache.setProgress(uri, progress);
	}

	public final void setProgressStatus(String uri, int progress, CacheState status)
	{
		if (cache != null)
			cache.setProgressAndStatus(uri, progress, status);
	}

	public final void setStatus(String uri, CacheState status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}

	public final void setComplete(String uri, boolean isComplete)
	{
		if (cache != null)
			cache.setDownloaded(uri, isComplete);
	}

	/**
	 * A plain download, with no overwrite and no autoplay.
	 */
	public final boolean requestDownload(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * The builder is created once and reused, so every notification shares the title, icon,
	 * ongoing flag and audio_cache channel; callers change only the text and the progress.
	 * setOnlyAlertOnce keeps progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when a download is started, when the URI is already pending, or when the file
	 * is already cached. Returns false when the URI is empty, no map is open, or the network is
	 * unavailable. A foreground task is taken before these checks and released on every path that
	 * starts no download.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI that is already pending returns at once without taking another task, so one
		// download never holds two.
		if (isPending(uri))
			return true;

		Notification notification = getNotificationBuilder().setContentText("").build();
		showForeground(notification);

		if (cache != null && uri != null && uri.length() > 0)
		{
			// A download is needed when overwrite is requested, the item has no cached file, or
			// its recorded path no longer exists on disk.
			if (overwrite || !cache.hasCachedFile(uri) || !new File(cache.getPath(uri)).exists())
			{
				if (NetworkState.isAvailable())
				{
					cache.setStatus(uri, CacheState.QUEUED);

					// Create the download cache directory.
					new File(cache.getDirectory()).mkdirs();
					String toPath = cache.createPath(uri);
					// Record the target path before the download finishes.
					cache.setPath(uri, toPath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TO_PATH", cache.getPath(uri));
					intent.putExtra("com.mivorio.dev278432.app416902.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", autoplay);
					// Tagging the download with currentFile lets FileDownloaderReceiver tell
					// downloads of the active file apart from those of another file.
					intent.putExtra("com.mivorio.dev278432.app416902.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.mivorio.dev278432.app416902.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", autoplayIntent);
					// The downloader always gets OVERWRITE as false; the overwrite flag only
					// decides, above, whether a download starts at all.
					intent.putExtra("com.mivorio.dev278432.app416902.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev278432.app416902.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);
					startService(intent);
					// Once pending, the URI keeps its foreground task until a terminal downloader
					// or updater event removes it.
					addPending(uri);
					return true;
				}
			}
			else
			{
				// Already downloaded: mark it ready and tell receivers where it is.
				cache.setStatus(uri, CacheState.READY);
				final String toPath = cache.getPath(uri);
				broadcastAlreadyCached(uri, toPath);
				releaseForeground();
				return true;
			}
		}
		releaseForeground();
		return false;
	}
	
	/**
	 * filename must not be null. An empty name or the active name changes nothing. With no active
	 * file, the entries collected so far are merged into the new file's map; otherwise the current
	 * map is registered and saved under its own name, and the new one is opened without a merge.
	 */
	public final void switchFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFile))
					return;
				
				if (currentFile == null || currentFile.length() <= 0)
				{
					openCache(filename, true);
					return;
				}
				
				registerCache(currentFile, cache);
				saveCache(currentFile);
			}
			openCache(filename, false);
		}
	}
	
	/**
	 * Asks the loader to read filename with MERGE_AND_DELETE. AudioCacheLoaderReceiver then
	 * combines both maps under the active file name and deletes the old file. Names marked not
	 * found earlier are skipped, and so is the active file.
	 */
	public final void mergeAndDelete(String filename)
	{
		if (filename.length() > 0)
		{
			boolean fileNotFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null)
					fileNotFound = preferences.getBoolean("notfound_" + filename, false);
			}
			
			if (!fileNotFound && !filename.equals(currentFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev278432.app416902.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev278432.app416902.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	/**
	 * Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast is
	 * handled in FileDownloaderReceiver, which sets the status and releases the task.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			CacheState status = cache.getStatus(uri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev278432.app416902.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev278432.app416902.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev278432.app416902.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the item has a cached file, even if the deletion runs later or fails.
	 * When the file is gone, the downloaded flag is cleared and the status set to READY. A
	 * recorded path that no longer exists is cleared at once.
	 */
	public final boolean deleteDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0 && cache.hasCachedFile(uri))
		{
			final String path = cache.getPath(uri);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					// Delete in the background and report the result.
					final AudioCacheMap deleteCache = cache;
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask
							.DeleteCallback()
					{
						@Override
						public final void onDeleted(boolean success)
						{
							if (success)
							{
								deleteCache.setDownloaded(uri, false);
								deleteCache.setStatus(uri, CacheState.READY);
								broadcastDeleted(uri, path);
							}
							else
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleteTask.execute(path);
				}
				else
				{
					cache.setDownloaded(uri, false);
					cache.setStatus(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * These queries return an empty string or false once onDestroy has cleared the map.
	 */
	public final String getCacheDirectory()
	{
		return (cache != null ? cache.getDirectory() : "");
	}
	
	public final String getCachedFileName(String uri)
	{
		return (cache != null ? cache.getFileName(uri) : "");
	}
	
	public final String getCachedPath(String uri)
	{
		return (cache != null ? cache.getPath(uri) : "");
	}
	
	public final boolean hasCachedFile(String uri)
	{
		return (cache != null ? cache.hasCachedFile(uri) : false);
	}
	
	public final boolean isInCache(String uri)
	{
		return (cache != null ? cache.contains(uri) : false);
	}

	/**
	 * Returns the cache item for the given URI, or an empty item when no cache is open.
	 */
	public final CacheItem getCacheItem(String uri)
	{
		return (cache != null ? cache.getItem(uri) : CacheItem.empty());
	}
	
	final boolean isPending(String uri)
	{
		// A null set or a null URI counts as not pending.
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}
	
	private void saveCache(String filename)
	{
		startSave(filename, cache);
	}
	
	/**
	 * Static, so a registered map stays reachable across service instances. An empty or null name
	 * is ignored, a null map removes the entry, and a later map under the same name replaces the
	 * earlier one.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (cache != null)
					cacheMaps.put(filename, cache);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	
	public static AudioCacheMap findCache(String filename)
	{
		// Returns null for an empty name, before the first registration, or when nothing is
		// registered under the name.
		return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
	}
}
