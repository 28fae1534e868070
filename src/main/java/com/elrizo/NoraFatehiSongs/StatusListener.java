package com.elrizo.NoraFatehiSongs;

/**
 * Told of each status set on an item of an AudioCacheMap.
 */
public interface StatusListener
{
    void onItemStatus(String url, CacheItem.ItemStatus status);
}
