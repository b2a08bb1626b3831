/*
 * Holds the changeable state of one cache entry, with a factory for the blank value that is
 * answered for unknown uris.
 */
package com.mivorio.dev278432.app416902;

/**
 * One entry of the audio cache: its state, whether its file is complete, and the file name of the
 * download in the cache directory.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public CacheState state = CacheState.NONE;
    public boolean complete;
    public String fileName = "";
    public int progress;

    /**
     * The item answered for a uri that has no entry.
     */
    public static CacheItem empty()
    {
        // A new object on every call, so a caller that changes the answered item alters no shared
        // default.
        return new CacheItem();
    }
}
