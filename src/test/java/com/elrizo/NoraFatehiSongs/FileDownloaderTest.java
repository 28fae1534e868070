/*
 * Runs downloads end to end against an HttpServer on a loopback port. setUp binds
 * AudioCacheService, selects a fresh cache file, consumes the ERROR broadcast from loading that
 * missing file and clears the recorded broadcasts, so each test sees only its own. Tests send
 * DOWNLOAD commands, run the FileDownloader the service starts, and check the broadcasts, the
 * item's state and the files on disk. The server answers .html paths as HTML and holds /slow/
 * paths halfway, which give the error and cancel cases; stopServer frees any held answer before
 * stopping.
 */
package com.elrizo.NoraFatehiSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/**
 * Downloads through AudioCacheService and FileDownloader from an HTTP server on the loopback
 * address.
 */
public class FileDownloaderTest extends ServiceTest
{
    /**
     * Each answer writes these bytes twice, so a complete download is SONG.length * 2 bytes long.
     */
    private static final byte[] SONG = "not really an mp3".getBytes();
    /** Cache maps stay registered from test to test, so each test selects a new cache file. */
    private static int tests;

    /**
     * The pre-increment runs before the name is built, so the first test uses downloads1.cache,
     * the second downloads2.cache.
     */
    private final String cacheName = "downloads" + ++tests + ".cache";

    /** Holds the answer to /slow/ paths back until it counts down. */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            // Only the HTML content type marks the error case; every other path is served as
            // audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length covers both copies, so the body is complete only after the
            // second write.
            exchange.sendResponseHeaders(200, SONG.length * 2);

            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(SONG);
                out.flush();

                // Slow paths send half the body and wait for release, so a test can see progress
                // and cancel before the rest arrives.
                if (exchange.getRequestURI().getPath().startsWith("/slow/"))
                {
                    release.await();
                }

                out.write(SONG);
            }
            catch (InterruptedException exception)
            {
            }
        });
        // The handler runs on the server's own threads, so the service's downloads go through a
        // real socket.
        server.start();
        Intent intent = new Intent(app, AudioCacheService.class);
        controller = create(AudioCacheService.class, intent);
        // The cast is unchecked because onBind returns a plain IBinder; getService returns the
        // service object itself.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
        listen(P + "AudioCache.broadcast.ERROR");
        service.selectCache(cacheName, false);
        // Runs the load started by selectCache; the cache file doesn't exist yet, so an ERROR
        // follows.
        runStartedService();
        // The new cache file is not there yet.
        awaitBroadcast(P + "AudioCache.broadcast.ERROR");
        // The ERROR from setUp would otherwise match the ERROR awaited in the HTML test.
        broadcasts.clear();
    }

    @After
    public void stopServer()
    {
        // Counting down first frees a handler still waiting on a slow answer; stop(0) then closes
        // the server without waiting for exchanges to finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String url, PendingIntent autoplayIntent)
    {
        // AUTOPLAY is true only when an autoplay intent is given, so a null intent means no
        // autoplay.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
            .putExtra(P + "extra.FROM_URI", url)
            .putExtra(P + "extra.AUTOPLAY", autoplayIntent != null)
            .putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent)).startCommand(0, 2);
    }

    @Test
    public void downloadSavesTheSongAndPlaysIt() throws Exception
    {
        listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        String url = url("/songs/first.mp3");
        // The action "test.AUTOPLAY" is unique to this test, so the broadcast check below can only
        // match this intent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        download(url, autoplay);
        // The DOWNLOAD command starts a FileDownloader, which runStartedService runs here.
        assertEquals(FileDownloader.class.getName(), runStartedService().getComponent().getClassName());

        Intent downloaded = awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        File file = new File(service.getItemPath(url));
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The saved file's name ends with the last part of the URL.
        assertTrue(file.getName().endsWith("first.mp3"));
        // Both halves of the body arrived, 2 * SONG.length bytes.
        assertEquals(SONG.length * 2, Files.readAllBytes(file.toPath()).length);
        assertTrue(service.getItem(url).pinned);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url).status);
        // The autoplay intent goes out as an app-wide broadcast, not a local one, so it is read
        // from the shadow's broadcast list.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // After the download, the service starts a saver for the selected cache file.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals(cacheName, saver.getStringExtra(P + "extra.FILENAME"));

        // A second request for the same URL reports the existing path instead of downloading
        // again.
        download(url, null);
        assertEquals(file.getPath(), awaitBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aRepeatRequestForACachedSongLeavesTheNextDownloadToSaveTheCache() throws Exception
    {
        listen(P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DOWNLOADED");
        String cached = url("/songs/cached.mp3");
        File file = new File(app.getCacheDir(), "cached.mp3");
        new FileOutputStream(file).close();
        // The file is registered directly, so the first request finds the song already cached.
        service.cacheMap.setItemFile(cached, file.getPath());
        download(cached, null);
        awaitBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE");

        // The repeat request above starts no saver, so the next started service here is the
        // downloader for the new song.
        download(url("/songs/new.mp3"), null);
        runStartedService();

        awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        // After the new download, a saver is started for the selected cache file.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals(cacheName, saver.getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndLeavesNoFile() throws Exception
    {
        String url = url("/error.html");

        // The server answers .html paths with an HTML content type, which the download is expected
        // to reject.
        download(url, null);
        runStartedService();

        awaitBroadcast(P + "AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url).status);
        // The item still has a path, but no file exists there.
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() throws Exception
    {
        listen(P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.CANCELLED");
        String url = url("/slow/song.mp3");
        download(url, null);
        // The downloader is built by hand so the test keeps its controller and can destroy it
        // mid-download.
        ServiceController<FileDownloader> downloader = create(FileDownloader.class, shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // PROGRESS comes after the first half, while the server holds the rest back.
        awaitBroadcast(P + "FileDownloader.broadcast.PROGRESS");

        // Destroying first and releasing after means the rest of the body arrives only after the
        // downloader has stopped.
        downloader.destroy();
        release.countDown();

        awaitBroadcast(P + "FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception
    {
        listen(P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCache.broadcast.DOWNLOADED");
        String url = url("/songs/later.mp3");
        download(url, null);
        // The downloader's intent is taken but not yet run, so the cache can change before the
        // download finishes.
        Intent downloader = shadowOf(app).getNextStartedService();
        // Switching to other.cache starts a loader, which the next line runs.
        service.selectCache("other.cache", false);
        runStartedService();

        start(FileDownloader.class, downloader);
        // Polls until the finished downloader has asked for a service.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(AudioCacheUpdater.class.getName(), runStartedService().getComponent().getClassName());

        Intent downloaded = awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        Intent saved = received(P + "AudioCacheUpdater.broadcast.SAVED");
        // The updater's SAVED broadcast has to be recorded before DOWNLOADED.
        assertTrue(saved != null && broadcasts.indexOf(saved) < broadcasts.indexOf(downloaded));
        // The first cache file is read straight from disk to see what the updater wrote to it.
        AudioCacheMap recorded = new AudioCacheMap(1024, null);

        try (InputStream in = app.openFileInput(cacheName))
        {
            recorded.read(in);
        }

        assertTrue(recorded.getItem(url).pinned);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, recorded.getItem(url).status);
        assertTrue(new File(recorded.getFilePath(url)).exists());
        // The item is not in the map of the cache now selected.
        assertFalse(service.hasItem(url));
    }
}
