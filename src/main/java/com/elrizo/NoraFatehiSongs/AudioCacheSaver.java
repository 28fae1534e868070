package com.elrizo.NoraFatehiSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the file of that name in the app's files folder, and
 * broadcasts SAVED, or ERROR when there is no such map or the write fails. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Id of the foreground notification of AudioCacheSaver and AudioCacheUpdater.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Started with startForegroundService, so the service goes to the foreground at once, on the
     * channel AudioCacheService creates.
     */
    static void startForegroundNotification(Service service)
    {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event = "ERROR";

        if (map != null)
        {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                map.write(out);
                event = "SAVED";
            }
            catch (IOException exception)
            {
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.elrizo.NoraFatehiSongs.AudioCacheSaver.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
