/*
 * Looks up the in-memory map by file name in AudioCacheService, writes a snapshot of its entries
 * in the format AudioCacheLoader.read expects, and broadcasts an action ending in the result. It
 * runs as a foreground IntentService, so intents are handled one at a time on its worker thread.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, the cache index
 * that AudioCacheLoader reads, and answers SAVED, CANCELLED (no map to save) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it has to show a notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        // Showing the notification before super.onStartCommand queues the intent keeps the
        // foreground promise in time. The id and channel are the same as AudioCacheUpdater's.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // No map is registered under that name, so there is nothing to write and the file on disk
        // is left as it was.
        if (cache == null)
            result = "CANCELLED";
        else
        {
            try
            {
                write(this, filename, cache);
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev278432.app416902.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, unlike AudioCacheLoader and AudioCacheUpdater, which copy every
        // extra of the request.
        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The index holds the entry count, then per entry its uri, state, complete flag, file name
     * and progress.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        Map<String, CacheItem> items;
        synchronized (cache)
        {
            // The entries are copied under the map's lock and the disk write runs without it, so
            // the map stays usable while the file is written.
            items = new LinkedHashMap<>(cache.items);
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            // The count comes first so the reader knows how many entries follow.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // writeUTF throws a UTFDataFormatException, an IOException, for a string longer
                // than 65535 encoded bytes, and the result becomes ERROR.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.complete);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
    }
}
