/*
 * Streams an HTTP response into a file on the service's worker thread, one intent at a time, and
 * broadcasts each stage with the request's extras. onDestroy runs on the main thread when the
 * service stops and raises the cancelled flag, which the copy loop checks before each read. The
 * loop then stops, deletes the partial file and reports CANCELLED. A non-2xx status, a refused
 * content type or any IO failure ends in ERROR with the message attached.
 */
package com.elrizo.NoraFatehiSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * Stopping the service cancels the download under way.
 */
public class FileDownloader extends IntentService
{
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String url = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH"));

        // Without OVERWRITE, an existing file counts as already downloaded and no request is made.
        if (!intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.OVERWRITE", false) && file.exists())
        {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();

            // Integer division keeps only the status class: 200 and 206 give 2 and pass, 304 gives
            // 3 and fails, and the -1 returned for a reply that isn't valid HTTP gives 0.
            if (responseCode / 100 != 2)
            {
                throw new IOException("HTTP " + responseCode + " for " + url);
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elrizo.NoraFatehiSongs.extra.UNACCEPTABLE_MIME_TYPES");

            // Only the media type is compared, lowercased and stripped of parameters, so
            // "Audio/MPEG; charset=x" is matched as "audio/mpeg".
            if (contentType != null && unacceptableMimeTypes != null &&
                unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException("Unacceptable content type " + contentType + " for " + url);
            }

            // getContentLength gives -1 when the length is unknown, so receivers may see a
            // TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            file.getParentFile().mkdirs();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[65536];
                int count;

                while (!cancelled && (count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A copy of the request carries the running counts, so the request's own
                    // extras stay unchanged for the later broadcasts.
                    broadcast(new Intent(intent)
                        .putExtra("com.elrizo.NoraFatehiSongs.extra.PROGRESS_BYTES", progressBytes)
                        .putExtra("com.elrizo.NoraFatehiSongs.extra.TOTAL_BYTES", totalBytes), "PROGRESS");
                }
            }

            // Reached after both streams are closed, so the cancelled file is deleted only once
            // nothing writes to it.
            if (cancelled)
            {
                file.delete();
                broadcast(intent, "CANCELLED");
            }
            else
            {
                broadcast(intent, "DOWNLOADED");
            }
        }
        catch (IOException exception)
        {
            // Deletes whatever part was written, so a failed download leaves no file that a later
            // request without OVERWRITE would take as done.
            file.delete();
            broadcast(new Intent(intent)
                .putExtra("com.elrizo.NoraFatehiSongs.extra.ERROR_MESSAGE", exception.getMessage()), "ERROR");
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the event with every extra of the given intent.
     */
    private void broadcast(Intent extras, String event)
    {
        Intent broadcast = new Intent("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
