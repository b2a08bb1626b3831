/*
 * Turns a LOAD request into a broadcast whose action ends in the result. The request's own extras
 * are copied onto the broadcast, so receivers can match it to what they asked for. The map is only
 * registered with AudioCacheService when the whole index was read.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache index FILENAME written by AudioCacheSaver into a new map, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.FILENAME");
        String result = "LOADED";
        // A missing index is not an error: the receiver learns FILE_NOT_FOUND and no map is
        // registered.
        if (!getFileStreamPath(filename).exists())
            result = "FILE_NOT_FOUND";
        else
        {
            try
            {
                AudioCacheService.registerCache(filename, read(this, filename));
            }
            catch (IOException | IllegalArgumentException e)
            {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev278432.app416902.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        // The map is built with the default size and no delete listener. An index with more
        // entries than that size keeps only the last ones read, and the map deletes the files of
        // dropped complete entries.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            // The count written first by AudioCacheSaver.write drives the loop. A count of 0 or
            // less gives an empty map.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem();
                // The fields are read in the same order AudioCacheSaver.write writes them: uri,
                // state name, complete flag, file name, progress.
                String uri = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.complete = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                cache.items.put(uri, item);
            }
        }
        finally
        {
            // The stream is closed even when a read fails partway, and the exception still reaches
            // the caller.
            in.close();
        }
        return cache;
    }
}
