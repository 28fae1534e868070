package com.elrizo.NoraFatehiSongs;

/**
 * One song of an AudioCacheMap: the file it is downloaded to, its status, whether it is pinned,
 * and the download progress. AudioCacheMap guards every change.
 */
public final class CacheItem
{
    public enum ItemStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    volatile String path = "";
    volatile ItemStatus status = ItemStatus.READY;
    volatile boolean pinned;
    volatile int progress;

    /**
     * A new item with no file, given where there is no item.
     */
    public static CacheItem emptyItem()
    {
        return new CacheItem();
    }
}
