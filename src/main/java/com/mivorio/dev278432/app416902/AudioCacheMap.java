/*
 * Keeps a LinkedHashMap in access order, so reads through get (getItem, getStatus, hasCachedFile,
 * getFileName) mark an entry as recently used, while contains does not. The map object's monitor
 * guards items; AudioCacheSaver and merge lock the same object to take their snapshots. When a put
 * pushes the size above maxSize, removeEldestEntry drops the oldest entry. If that entry's
 * download is complete and named, its file is deleted on a FileDeleteTask, and deleteListener
 * hears when that ends. Paths are always getDirectory joined with the stored file name.
 */
package com.mivorio.dev278432.app416902;

import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev278432.app416902.CacheItem.CacheState;
import com.mivorio.dev278432.app416902.CacheListener.CacheStatusListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache table: a CacheItem per uri, at most maxSize of them, the least recently used
 * one leaving first. Downloads are kept in one directory on external storage under the file name
 * their item records. Status changes go to statusListener; the file of an entry that leaves the
 * table is deleted and reported to deleteListener.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String uri, String toPath, boolean deleted);
    }

    /**
     * With maxSize 0 every put is removed again right after it, so EMPTY never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * It is read when a delete finishes, not when the entry leaves the map, so the listener set at
     * that moment is the one told.
     */
    public DeleteListener deleteListener;
    public CacheStatusListener statusListener;
    /**
     * Package-visible for the loader, saver and merge. Any access must hold this map's lock.
     */
    final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Example with maxSize 2: the third put makes the size 3, so the least recently
                // used entry goes.
                if (size() <= maxSize)
                    return false;
                final String uri = eldest.getKey();
                final CacheItem item = eldest.getValue();
                if (item.complete && item.fileName.length() > 0)
                {
                    // The eldest entry is still in the map here, because LinkedHashMap removes it
                    // only after this returns true. So getFileName finds its stored name instead
                    // of taking the uri as a name.
                    final String path = getPath(uri);
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleted(boolean success)
                        {
                            if (AudioCacheMap.this.deleteListener != null)
                                AudioCacheMap.this.deleteListener.onDeleted(uri, path, success);
                        }
                    }).execute(path);
                }
                // An incomplete or unnamed entry is dropped as well, just without a file delete.
                return true;
            }
        };
    }

    /**
     * Not synchronized itself, so every caller holds the lock. Adding a new entry can evict the
     * eldest one.
     */
    private CacheItem obtain(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // A uri with no entry gets CacheItem.empty(), and no entry is added for it.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheState getStatus(String uri)
    {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheState status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(uri);
            changed = (item.state != status);
            item.state = status;
        }
        // The listener is called after the lock is released, so it can call back into the map
        // without the map held. It only hears about real changes, never about setting the same
        // state again.
        if (changed && statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        obtain(uri).complete = downloaded;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        obtain(uri).progress = progress;
    }

    /**
     * Progress and status are set under two separate lock holds, so another thread may briefly see
     * the new progress with the old status.
     */
    public void setProgressAndStatus(String uri, int progress, CacheState status)
    {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized boolean hasCachedFile(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null && item.complete && item.fileName.length() > 0);
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev278432.app416902/cache/audio").getPath();
    }

    /**
     * The file name recorded for the uri. A key with no entry is taken as a file name already,
     * which is how the stations ask for the path of an item's file.
     */
    public synchronized String getFileName(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null ? item.fileName : uri);
    }

    public String getPath(String uri)
    {
        return new File(getDirectory(), getFileName(uri)).getPath();
    }

    /**
     * Only the last name of the path is kept, so getPath always puts the file back in
     * getDirectory. For example, "/a/b/ep.mp3" is stored as "ep.mp3".
     */
    public synchronized void setPath(String uri, String path)
    {
        obtain(uri).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory named after the uri: its hash, so that two uris never share
     * a file, and its last path segment.
     */
    public String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null)
            name = "";
        // Characters other than letters, digits, '.', '_' and '-' become '_'. A segment "ep 1.mp3"
        // becomes "ep_1.mp3" after the hex hash and "_".
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Copies the entries of another map into this one; they replace entries for the same uri.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // Only one map's lock is held at a time, so two maps merging into each other can't
        // deadlock. The CacheItem objects are shared, not copied, so later changes through either
        // map show in both.
        synchronized (other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(copy);
        }
    }
}
