/*
 * Declares the callback that reports a cache entry's new CacheState by its uri; the outer
 * interface has no methods of its own.
 */
package com.mivorio.dev278432.app416902;

/**
 * Marks a party of the audio cache; its nested CacheStatusListener hears status changes of cache
 * entries.
 */
public interface CacheListener
{
    interface CacheStatusListener
    {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
