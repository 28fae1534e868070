/*
 * Exercises AudioCacheService under Robolectric with the helpers of ServiceTest. Each test binds
 * to the service or sends it action intents, runs any service it starts, and then checks the
 * recorded local broadcasts and the service's cache map. The bind helper stores the controller
 * that the command helper reuses, so a test must bind before it sends commands. Saving and loading
 * are done by other services that the cache service starts, so tests run them with
 * runStartedService and wait for the matching broadcast before they check results.
 */
package com.elrizo.NoraFatehiSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class AudioCacheServiceTest extends ServiceTest
{
    /**
     * Set by bind; command sends every intent to this same service instance.
     */
    private ServiceController<AudioCacheService> controller;

    /** Binds as a client does and takes the service from its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind()
    {
        // onBind gets the same intent the service was built with, as it would when a client binds.
        Intent intent = new Intent(app, AudioCacheService.class);
        controller = create(AudioCacheService.class, intent);
        // The cast is unchecked because onBind returns a plain IBinder; getService returns the
        // service object, so tests can call its methods and read its cacheMap field directly.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
    }

    private void command(String action, String extra, String value)
    {
        // Names are built from the prefix P, so action "DELETE" with extra "FROM_URI" becomes P +
        // "AudioCache.action.DELETE" carrying P + "extra.FROM_URI"; startCommand(0, 2) passes
        // flags 0 and start id 2.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 2);
    }

    /** A cache file in the app's files folder holding one downloaded song. */
    private void writeCacheFile(String filename, String url, String path) throws Exception
    {
        // The map is written with its own write method, so the file is in the format that the
        // merge test's loader reads back.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setItemFile(url, path);
        map.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADED);

        // openFileOutput puts the file in the app's private files folder, where getFileStreamPath
        // later looks for it.
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            map.write(out);
        }
    }

    private File newSong(String name) throws Exception
    {
        // An empty file is enough, because tests only check whether the service removes it.
        File file = new File(app.getCacheDir(), name);
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void startCreatesTheChannelAndListensToDownloads() throws Exception
    {
        // The receiver is registered before the service starts, so the relayed broadcast can't be
        // missed.
        listen(P + "AudioCache.broadcast.DOWNLOADING");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is absent here, so the later assert shows that starting the service created
        // it.
        assertNull(manager.getNotificationChannel("audio_cache"));

        start(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
        // Stands in for a downloader progress broadcast, with the DEFAULT category the listen
        // filters match on; the test expects the service to answer with its own DOWNLOADING
        // broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "")
            .putExtra(P + "extra.FROM_URI", "http://localhost/start.mp3"));

        assertNotNull(manager.getNotificationChannel("audio_cache"));
        awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADING");
    }

    @Test
    public void boundClientSetsAndQueriesItems() throws Exception
    {
        listen(P + "AudioCache.broadcast.STATUS_CHANGE");
        AudioCacheService service = bind();
        service.selectCache("bound.cache", false);
        String url = "http://localhost/a/song.mp3";

        // Three calls change the item: status QUEUED, then pinned, then progress 40 with status
        // DOWNLOADING.
        service.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
        service.setItemPinned(url, true);
        service.updateItem(url, 40, CacheItem.ItemStatus.DOWNLOADING);

        // awaitBroadcast returns the first STATUS_CHANGE recorded, so its status is QUEUED, the
        // first one set.
        Intent change = awaitBroadcast(P + "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(url, change.getStringExtra(P + "extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
        // Only STATUS_CHANGE is listened to, so the count is two broadcasts for the three calls
        // above.
        assertEquals(2, broadcasts.size());
        assertTrue(service.hasItem(url));
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, service.getItem(url).status);
        assertEquals(40, service.getItem(url).progress);
        assertTrue(service.getItem(url).pinned);
        // An item that has no file set reports an empty path rather than null.
        assertEquals("", service.getItemPath(url));
        assertFalse(service.hasItem("http://localhost/other.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheItem() throws Exception
    {
        listen(P + "AudioCache.broadcast.DELETED");
        AudioCacheService service = bind();
        String url = "http://localhost/delete.mp3";
        File file = newSong("delete.mp3");
        // The file goes straight into the service's map, so the item points at a real file that
        // DELETE can remove.
        service.cacheMap.setItemFile(url, file.getPath());
        service.setItemPinned(url, true);
        service.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADED);

        command("DELETE", "FROM_URI", url);

        Intent deleted = awaitBroadcast(P + "AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).pinned);
        // After a delete the item stays in the map, unpinned and back to READY.
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(url).status);
    }

    @Test
    public void anItemPastTheSizeDropsTheLeastRecentlyUsed() throws Exception
    {
        listen(P + "AudioCache.broadcast.DELETED");
        AudioCacheService service = bind();
        File file = newSong("oldest.mp3");
        // Added first, with only a file and no status, so it is the least recently used entry once
        // the loop runs.
        service.cacheMap.setItemFile("http://localhost/oldest.mp3", file.getPath());

        // With a default size of N, the loop adds N more items, one past the size, which forces
        // one eviction.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
        {
            service.setItemStatus("http://localhost/" + i + ".mp3", CacheItem.ItemStatus.READY);
        }

        Intent deleted = awaitBroadcast(P + "AudioCache.broadcast.DELETED");
        assertEquals("http://localhost/oldest.mp3", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem("http://localhost/oldest.mp3"));
        // 0.mp3, the oldest of the new items, is still present.
        assertTrue(service.hasItem("http://localhost/0.mp3"));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception
    {
        // ERROR is listened to as well, because the first load of a cache file that doesn't exist
        // yet reports one.
        listen(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR");
        AudioCacheService service = bind();
        service.selectCache("saved.cache", false);
        // Runs the load that selectCache asked for.
        runStartedService();
        // The first load finds no file; it ends before the save so that it can't read the saved file.
        awaitBroadcast(P + "AudioCache.broadcast.ERROR");
        String url = "http://localhost/saved.mp3";
        service.cacheMap.setItemFile(url, "/music/saved.mp3");
        service.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADED);

        // The command starts the saver but does not run it; the next line runs it and checks its
        // class.
        command("SAVE_CACHE", "FILENAME", "saved.cache");
        assertEquals(AudioCacheSaver.class.getName(), runStartedService().getComponent().getClassName());
        awaitBroadcast(P + "AudioCache.broadcast.SAVED");
        // Holds the map registered under this filename, so the test can show that the load
        // replaces it.
        AudioCacheMap saved = AudioCacheService.getCache("saved.cache");

        command("LOAD_CACHE", "FILENAME", "saved.cache");
        runStartedService();
        awaitBroadcast(P + "AudioCache.broadcast.LOADED");

        // The load gives the service a new map object, yet the checks below find the same values
        // in it.
        assertTrue(service.cacheMap != saved);
        assertEquals("/music/saved.mp3", service.getItemPath(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void aChangeWhileSavingIsLeftToSave() throws Exception
    {
        listen(P + "AudioCache.broadcast.SAVED");
        AudioCacheService service = bind();
        service.selectCache("busy.cache", false);
        runStartedService();

        // The short sleeps keep the save request, the change and the saver's run apart in time.
        command("SAVE_CACHE", "FILENAME", "busy.cache");
        Thread.sleep(5);
        service.setItemStatus("http://localhost/late.mp3", CacheItem.ItemStatus.READY);
        Thread.sleep(5);
        runStartedService();
        awaitBroadcast(P + "AudioCache.broadcast.SAVED");
        // Start id 3 follows the earlier commands; ONLY_IF_CHANGED asks for a save only when the
        // map has unsaved changes.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);

        // A saver is started, so the change made after the save request still counts as unsaved.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception
    {
        listen(P + "AudioCache.broadcast.ERROR");
        bind();

        // No file of this name was ever written.
        command("LOAD_CACHE", "FILENAME", "missing.cache");
        runStartedService();

        awaitBroadcast(P + "AudioCache.broadcast.ERROR");
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception
    {
        listen(P + "AudioCache.broadcast.LOADED");
        AudioCacheService service = bind();
        // The current cache keeps its own item, so the test can show that a merge adds items
        // rather than replacing them.
        service.selectCache("current.cache", false);
        service.setItemStatus("http://localhost/current.mp3", CacheItem.ItemStatus.READY);
        writeCacheFile("other.cache", "http://localhost/other.mp3", "/music/other.mp3");

        // The loader is started directly, with MERGE_AND_DELETE, so it works on other.cache rather
        // than on the selected cache.
        start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
            .putExtra(P + "extra.FILENAME", "other.cache")
            .putExtra(P + "extra.MERGE_AND_DELETE", true));

        // LOADED names the merged file, not the current one.
        assertEquals("other.cache", awaitBroadcast(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("/music/other.mp3", service.getItemPath("http://localhost/other.mp3"));
        assertTrue(service.hasItem("http://localhost/current.mp3"));
        // The service still uses the map registered as current.cache, so the merge went into it.
        assertTrue(AudioCacheService.getCache("current.cache") == service.cacheMap);
        // The file may be deleted after LOADED is sent, so the test polls for it.
        await(() -> !app.getFileStreamPath("other.cache").exists());
        // After the merge, a "notfound_" preference is set under the merged file's name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.cache", false));
    }
}
