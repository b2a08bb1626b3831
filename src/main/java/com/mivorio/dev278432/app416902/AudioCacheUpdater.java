/*
 * Handles only the SET_DOWNLOADED action. It takes the named map from memory if it is registered,
 * otherwise reads it from its file or starts an empty one. It then marks KEY as downloaded under
 * PATH's file name and writes the whole map back with AudioCacheSaver.write. Requests with another
 * action are dropped without a broadcast.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records in the cache index AUDIO_CACHE_FILENAME, which is not the active one, that KEY was
 * downloaded to PATH (action SET_DOWNLOADED), and answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it has to show a notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        // super.onStartCommand queues the intent, which onHandleIntent handles on the worker
        // thread after the notification is up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.mivorio.dev278432.app416902.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.KEY");
        String result = "SAVED";
        try
        {
            // A map still in memory is updated, or its next save would undo this one.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null)
                cache = (getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
            // The path is set before complete turns true, so hasCachedFile never reports the entry
            // with a missing or old file name.
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev278432.app416902.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        }
        catch (IOException | IllegalArgumentException e)
        {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev278432.app416902.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request comes back, so the sender can tell which KEY and PATH the
        // result is for.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
