package com.elrizo.NoraFatehiSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap, registers it
 * under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * can't be read. Each result carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");
        String event;

        try (InputStream in = openFileInput(filename))
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            AudioCacheService.registerCache(filename, map);
            event = "LOADED";
        }
        catch (FileNotFoundException exception)
        {
            event = "FILE_NOT_FOUND";
        }
        catch (IOException exception)
        {
            event = "ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
