package com.elrizo.NoraFatehiSongs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The songs of one cache file, keyed by URL in least-recently-used order. It holds at most size
 * items: past that the least recently used one is dropped and its file deleted. Every method is
 * synchronized, as loaders and savers read maps on their worker threads while the main thread
 * changes them.
 */
public class AudioCacheMap
{
    public interface ItemRemovalListener
    {
        void onItemRemoved(String url, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile ItemRemovalListener removalListener;
    volatile StatusListener itemListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, ItemRemovalListener removalListener)
    {
        this.size = size;
        this.removalListener = removalListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                boolean full = size() > AudioCacheMap.this.size;

                if (full)
                {
                    removeItem(eldest.getKey(), eldest.getValue());
                }

                return full;
            }
        };
    }

    /**
     * Deletes a dropped item's file and tells removalListener whether it is gone.
     */
    private void removeItem(String url, CacheItem item)
    {
        File file = new File(item.path);
        boolean success = item.path.length() == 0 || file.delete() || !file.exists();
        ItemRemovalListener listener = removalListener;

        if (listener != null)
        {
            listener.onItemRemoved(url, item.path, success);
        }
    }

    private CacheItem getOrCreate(String url)
    {
        CacheItem item = items.get(url);

        if (item == null)
        {
            item = new CacheItem();
            items.put(url, item);
        }

        return item;
    }

    private void notifyStatus(String url, CacheItem.ItemStatus status)
    {
        StatusListener listener = itemListener;

        if (listener != null)
        {
            listener.onItemStatus(url, status);
        }
    }

    public synchronized boolean hasItem(String url)
    {
        return items.containsKey(url);
    }

    /**
     * True when the URL has an item with a file path.
     */
    public synchronized boolean contains(String url)
    {
        CacheItem item = items.get(url);

        return item != null && item.path.length() > 0;
    }

    public void setItemStatus(String url, CacheItem.ItemStatus status)
    {
        synchronized (this)
        {
            getOrCreate(url).status = status;
        }

        notifyStatus(url, status);
    }

    public synchronized void setItemPinned(String url, boolean pinned)
    {
        getOrCreate(url).pinned = pinned;
    }

    public synchronized void setItemFile(String url, String path)
    {
        getOrCreate(url).path = path;
    }

    public synchronized void setItemProgress(String url, int progress)
    {
        getOrCreate(url).progress = progress;
    }

    public void updateItem(String url, int progress, CacheItem.ItemStatus status)
    {
        synchronized (this)
        {
            CacheItem item = getOrCreate(url);
            item.progress = progress;
            item.status = status;
        }

        notifyStatus(url, status);
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);

        return item != null ? item : CacheItem.emptyItem();
    }

    public synchronized String getFilePath(String url)
    {
        return getItem(url).path;
    }

    /**
     * The file-name part of the item's path.
     */
    public String getItemName(String url)
    {
        return new File(getFilePath(url)).getName();
    }

    /**
     * The app's folder on external storage that songs are downloaded to.
     */
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.elrizo.NoraFatehiSongs/cache/audio").getPath();
    }

    /**
     * A path in the cache directory for this URL, keeping the URL's file name behind a hash of the
     * whole URL, so that URLs with the same file name get different paths.
     */
    public String generateFilePath(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();

        return new File(getCacheDirectory(),
            Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    /**
     * Adds to this map copies of the items of other that this map lacks.
     */
    public void mergeCacheInto(AudioCacheMap other)
    {
        LinkedHashMap<String, CacheItem> otherItems;

        synchronized (other)
        {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                if (!items.containsKey(entry.getKey()))
                {
                    CacheItem item = getOrCreate(entry.getKey());
                    item.path = entry.getValue().path;
                    item.status = entry.getValue().status;
                    item.pinned = entry.getValue().pinned;
                    item.progress = entry.getValue().progress;
                }
            }
        }
    }

    /**
     * Writes one line an item, least recently used first: URL, path, status and pinned, split by
     * tabs.
     */
    public synchronized void write(OutputStream out) throws IOException
    {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t" + item.pinned + "\n");
        }

        writer.flush();
    }

    /**
     * Reads the items that write wrote into this map.
     */
    public synchronized void read(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;

        while ((line = reader.readLine()) != null)
        {
            String[] fields = line.split("\t", -1);

            if (fields.length != 4)
            {
                throw new IOException("Not a cache line: " + line);
            }

            CacheItem item = getOrCreate(fields[0]);
            item.path = fields[1];
            item.pinned = Boolean.parseBoolean(fields[3]);

            try
            {
                item.status = CacheItem.ItemStatus.valueOf(fields[2]);
            }
            catch (IllegalArgumentException exception)
            {
                throw new IOException("Not a cache status: " + fields[2]);
            }
        }
    }
}
