/*
 * Checks AudioCacheMap on its own: the difference between having an item and having a file,
 * least-recently-used eviction with its listener, merging, and the tab-separated round trip.
 */
package com.elrizo.NoraFatehiSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies Uri and Environment, which generateFilePath and getCacheDirectory call.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    /**
     * Both URLs end in song.mp3, so only the hash of the whole URL tells their paths apart.
     */
    private static final String A = "http://localhost/a/song.mp3";
    private static final String B = "http://localhost/b/song.mp3";

    @Test
    public void containsNeedsAFileWhereHasItemDoesNot()
    {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setItemStatus(A, CacheItem.ItemStatus.QUEUED);

        assertTrue(map.hasItem(A));
        assertFalse(map.contains(A));
        assertEquals("", map.getFilePath(A));

        map.setItemFile(A, map.generateFilePath(A));
        assertTrue(map.contains(A));
        // The name is the hex hash, an underscore and the URL's last segment, so the text after
        // the first underscore is song.mp3.
        assertEquals("song.mp3", map.getItemName(A).substring(map.getItemName(A).indexOf('_') + 1));
        assertTrue(map.getFilePath(A).startsWith(map.getCacheDirectory()));
        assertNotEquals(map.generateFilePath(A), map.generateFilePath(B));
        // getItem of an unknown URL returns a fresh empty item without adding it to the map.
        assertEquals(CacheItem.ItemStatus.READY, map.getItem(B).status);
        assertFalse(map.hasItem(B));
    }

    @Test
    public void evictionSparesTheRecentlyUsedAndTellsTheListener()
    {
        List<String> removed = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> removed.add(url + " " + success));
        map.setItemFile(A, "/no/such/dir/a.mp3");
        map.setItemFile(B, "");
        // The access-ordered map moves A to most recent, which leaves B as the eldest.
        map.getItem(A);

        // A third item makes the size 3, above the limit of 2, so B is dropped; its empty path
        // counts as removed without touching the file system.
        map.setItemStatus("http://localhost/c.mp3", CacheItem.ItemStatus.QUEUED);

        assertEquals(1, removed.size());
        assertEquals(B + " true", removed.get(0));
        assertTrue(map.hasItem(A));
    }

    @Test
    public void mergeKeepsThisMapsItemsAndAddsCopiesOfTheOthers()
    {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setItemFile(A, "/mine/a.mp3");
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setItemFile(A, "/other/a.mp3");
        other.setItemFile(B, "/other/b.mp3");

        map.mergeCacheInto(other);
        // Pinning after the merge shows that the merged item is a copy, not shared.
        other.setItemPinned(B, true);

        assertEquals("/mine/a.mp3", map.getFilePath(A));
        assertEquals("/other/b.mp3", map.getFilePath(B));
        assertFalse(map.getItem(B).pinned);
        assertEquals("/other/a.mp3", other.getFilePath(A));
    }

    @Test
    public void aWrittenMapReadsBackTheSame() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(4, null);
        // A space in the path survives because fields are split on tabs only.
        map.setItemFile(A, "/music/a b.mp3");
        map.setItemPinned(A, true);
        map.setItemStatus(A, CacheItem.ItemStatus.DOWNLOADED);
        map.setItemStatus(B, CacheItem.ItemStatus.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(4, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("/music/a b.mp3", read.getFilePath(A));
        assertTrue(read.getItem(A).pinned);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, read.getItem(A).status);
        assertEquals(CacheItem.ItemStatus.ERROR, read.getItem(B).status);
        assertFalse(read.contains(B));

        try
        {
            // One line with no tabs splits into one field, not four, so read throws.
            read.read(new ByteArrayInputStream("not a cache\n".getBytes()));
            fail("read a file that is not a cache");
        }
        catch (IOException expected)
        {
        }
    }
}
