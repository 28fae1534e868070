package com.elrizo.NoraFatehiSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: in the cache file
 * AUDIO_CACHE_FILENAME, KEY gets the file PATH, pinned and DOWNLOADED. Broadcasts SAVED, or ERROR
 * when the file can't be read or written, with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.elrizo.NoraFatehiSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.KEY");
        String event = "SAVED";

        try
        {
            // The registered map if there is one, else the file, else a new cache.
            AudioCacheMap map = AudioCacheService.getCache(filename);

            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                try (InputStream in = openFileInput(filename))
                {
                    map.read(in);
                }
                catch (FileNotFoundException exception)
                {
                }
            }

            map.setItemFile(key, intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.PATH"));
            map.setItemPinned(key, true);
            map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                map.write(out);
            }
        }
        catch (IOException exception)
        {
            event = "ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.elrizo.NoraFatehiSongs.AudioCacheUpdater.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
