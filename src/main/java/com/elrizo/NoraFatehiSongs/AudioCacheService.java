/*
 * Keeps the current map of cached audio items and drives separate worker services for downloading,
 * saving, loading and updating, which it talks to through in-process local broadcasts. Commands
 * arrive through onStartCommand actions or bound calls. download raises the foreground
 * notification, marks the item QUEUED, starts FileDownloader and records the URL in pendingUrls.
 * The receivers then update item status, relay results to the app and lower activeDownloads; at
 * zero the cache is saved if dirty and the service leaves the foreground. Dirtiness is
 * lastChangeTime against lastSaveTime, and saverFilename and loaderFilename keep one save and one
 * load of a name in flight, while the static cacheMaps registry shares maps by filename.
 */
package com.elrizo.NoraFatehiSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Static registry of cache maps keyed by cache filename, shared by every instance.
     * registerCache creates it on first use, so it stays null until then and getCache returns null
     * meanwhile.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file cacheMap belongs to; selectCache sets it. Each download carries it so
     * replies can be matched back to this cache (isCurrent in the downloader receiver).
     */
    String currentFilename = "";
    /**
     * Name of the load in flight. loadFile skips a repeat request for the same name while it is
     * set, and loader CANCELLED, FILE_NOT_FOUND and ERROR replies for other names are ignored.
     */
    private String loaderFilename;
    /**
     * Name of the save in flight. startSaver refuses a second save of the same name until a SAVED,
     * CANCELLED or ERROR reply for it clears this back to "".
     */
    private String saverFilename;
    /**
     * URLs whose downloads are counted in activeDownloads and not yet finished. Each receiver sets
     * it back to null once its last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * A filename to load once the save in flight ends; the saver receiver loads it after any save
     * reply, and loadFile clears it when it starts that same name.
     */
    private String pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. startForegroundNotification raises
     * it, each finished pending download lowers it, it is clamped at zero, and reaching zero saves
     * the cache and calls stopForeground(true).
     */
    private int activeDownloads;

    /**
     * Optional extra listener; itemListener forwards each status change to it after sending
     * STATUS_CHANGE. Null means nothing is forwarded.
     */
    private StatusListener statusListener;
    /**
     * Time in milliseconds of the last change to the current cache; isDirty compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from saverStartTime when a matching SAVED arrives, never from the time the save
     * finished.
     */
    private long lastSaveTime;
    /**
     * When the save in flight started. A change after it stays unsaved once that save ends.
     */
    private long saverStartTime;

    /**
     * Handles replies from AudioCacheUpdater, the service that records downloads into cache files
     * other than the current one. Every branch ignores a reply with a missing or empty KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A finished update: fire the autoplay intent if asked, relay DOWNLOADED, and release
            // the download's share of the foreground count if it was pending here.
            if ("com.elrizo.NoraFatehiSongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.AUTOPLAY", false);

                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.NoraFatehiSongs.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try
                            {
                                // send throws CanceledException when the PendingIntent was
                                // cancelled; it is swallowed so the bookkeeping below still runs.
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException exception)
                            {
                            }
                        }
                    }

                    // Only a pending key was counted in activeDownloads, so only it may lower the
                    // count; a key not pending here still gets its DOWNLOADED broadcast below.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: two pending downloads make the count 2; the first SAVED lowers
                        // it to 1 and nothing else happens, the second lowers it to 0, which saves
                        // the cache and removes the notification.
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader broadcast, whichever cache started the download. An event
     * counts for this service when it names the current cache file or its URL is already an item
     * in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache selected now; a missing
            // filename extra gives false.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI");

                // Events for another cache whose URL is not in the current map are ignored here.
                if (url != null && url.length() > 0 &&
                    (isCurrent || cacheMap.hasItem(url)))
                {
                    String toPath = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH");

                    // Marks the item DOWNLOADING and counts it as pending, so its later
                    // DOWNLOADED, CANCELLED or ERROR lowers activeDownloads. The set ignores a URL
                    // already added by download.
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADING);
                    addPending(url);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI", url);
                    broadcast.putExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH", toPath);
                    // Relays the event to the app under the AudioCache action with the same URI
                    // and path.
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            // A separate if rather than else-if; the actions differ, so for one intent at most one
            // branch runs.
            if ("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI");

                if (url != null && url.length() > 0)
                {
                    if (isCurrent || cacheMap.hasItem(url))
                    {
                        String toPath = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH");

                        // Pinning the item together with DOWNLOADED status changes the map, which
                        // the next save writes out.
                        cacheMap.setItemPinned(url, true);
                        cacheMap.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.NoraFatehiSongs.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException exception)
                                {
                                }
                            }
                        }

                        // Evaluated before the URL is removed from pendingUrls below, since
                        // isPending would be false afterwards.
                        boolean isCurrentPending = isCurrent || isPending(url);

                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, toPath);

                        // Only a download counted here lowers activeDownloads; one from another
                        // cache that merely shares a URL does not.
                        if (isCurrentPending)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrent)
                    {
                        // Not the current cache: let AudioCacheUpdater record
                        // the download in the cache file it belongs to.
                        String toPath = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH");

                        // The update needs all three of cache filename, URL and saved path;
                        // without any one of them the download is not recorded anywhere else.
                        if (filename != null && !filename.isEmpty() &&
                            url != null && !url.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent(
                                "com.elrizo.NoraFatehiSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // Copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT, so the updater's SAVED reply can
                                // fire autoplay; the three puts below then set the keys it reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.elrizo.NoraFatehiSongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.elrizo.NoraFatehiSongs.extra.KEY", url);
                            updaterIntent.putExtra("com.elrizo.NoraFatehiSongs.extra.PATH", toPath);
                            // From Android O on, a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI");

                if (url != null && url.length() > 0 &&
                    (isCurrent || cacheMap.hasItem(url)))
                {
                    long progressBytes = intent.getLongExtra("com.elrizo.NoraFatehiSongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elrizo.NoraFatehiSongs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH");
                    String status = "";

                    if (toPath != null)
                    {
                        // The notification text is the file name part of toPath: after the last
                        // '/', or after the last '\\' when there is no '/'. Example:
                        // "/files/audio/a1.mp3" gives "a1.mp3"; "a1.mp3" with no separator is used
                        // whole.
                        int separatorPosition = toPath.lastIndexOf('/');

                        if (separatorPosition < 0)
                        {
                            separatorPosition = toPath.lastIndexOf('\\');
                        }

                        if (separatorPosition >= 0)
                        {
                            status = toPath.substring(separatorPosition + 1);
                        }
                        else
                        {
                            status = toPath;
                        }
                    }

                    // Reuses the shared builder, so the title, icon and ongoing flag set once in
                    // getDownloadNotificationBuilder carry over.
                    NotificationCompat.Builder builder = getDownloadNotificationBuilder();
                    Notification notification = builder
                        .setContentText(status)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                    // Same id as the foreground notification, so this update replaces what
                    // startForeground posted instead of adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI");

                if (url != null && url.length() > 0 &&
                    (isCurrent || cacheMap.hasItem(url)))
                {
                    // The status is set for any matching item, but the count is lowered only when
                    // this download is current or pending.
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.CANCELLED);

                    if (isCurrent || isPending(url))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI");

                if (url != null && url.length() > 0 &&
                    (isCurrent || cacheMap.hasItem(url)))
                {
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.ERROR);
                    // A specific message goes out through broadcastErrorMessage, with the URL as
                    // FILE. Without one, broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.ERROR_MESSAGE");

                    // Empty and missing messages both take the generic path.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(url, errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Same rule as CANCELLED: only a current or pending download lowers
                    // activeDownloads and can end the foreground state.
                    if (isCurrent || isPending(url))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply whose FILENAME equals saverFilename is acted
     * on, so replies for other saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elrizo.NoraFatehiSongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");

                // A SAVED for the name this service started; other names fall through untouched.
                if (filename != null && filename.equals(saverFilename))
                {
                    // Marks the cache clean as of the save's start. isDirty stays false until a
                    // later change sets lastChangeTime.
                    lastSaveTime = saverStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // Clearing the in-flight name lets a later startSaver of the same file go
                    // ahead.
                    saverFilename = "";

                    // A load that was waiting on this save starts now; loadFile clears
                    // pendingFilename too when the name matches.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");

                if (filename != null && filename.equals(saverFilename))
                {
                    // lastSaveTime is left unchanged, so the cache stays dirty and the next
                    // saveCurrent tries again.
                    broadcastCancelled(filename);
                    saverFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");

                if (filename != null && filename.equals(saverFilename))
                {
                    // As with CANCELLED, the cache stays dirty; the app gets a generic ERROR with
                    // an empty FILE.
                    broadcastError();
                    saverFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE set folds the loaded file
     * into the current cache; otherwise a LOADED switches to the file only while it is still
     * current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.MERGE_AND_DELETE", false);

                    // Merge loads leave loaderFilename alone; they only change the current cache
                    // when mergeAndDeleteCache finds the loaded map.
                    if (mergeAndDelete)
                    {
                        if (mergeAndDeleteCache(filename))
                        {
                            // Setting the change time marks the merged cache dirty so a later save
                            // writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // accessFileSystem true lets selectCache merge the old current map into
                        // the loaded one when they differ.
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename))
                        {
                            pendingFilename = "";
                        }

                        // Marks the cache dirty so the merged result gets saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                    else if (filename.equals(loaderFilename))
                    {
                        loaderFilename = "";
                    }
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");

                if (filename != null && filename.equals(loaderFilename))
                {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.MERGE_AND_DELETE", false);

                // A missing file in a merge is just recorded in preferences; no error is
                // broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loaderFilename))
                {
                    broadcastError();
                    loaderFilename = "";
                }
            }
            else if ("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without a broadcast, and loaderFilename is
                // left as it is.
                if (!mergeAndDelete && filename != null && filename.equals(loaderFilename))
                {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    // Merges a loaded cache file into the current cache, then deletes the file.
    private boolean mergeAndDeleteCache(String filename)
    {
        // Refuses the current file's own name, which would otherwise be deleted from under the
        // cache.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
        {
            // Uses the map the loader registered under this name; with none registered nothing
            // changes and false is returned.
            AudioCacheMap map = getCache(filename);

            if (map != null)
            {
                // Wires this service's listeners to the loaded map, which is about to become
                // current.
                map.removalListener = mapListener;
                map.itemListener = itemListener;

                if (map != cacheMap && cacheMap != null)
                {
                    // After mergeCacheInto with the old current map, the loaded map takes its
                    // place and is registered under currentFilename, so saving the current name
                    // writes it.
                    map.mergeCacheInto(cacheMap);
                }

                cacheMap = map;
                registerCache(currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String pathName = file.getAbsolutePath();

                if (file.exists())
                {
                    // Deletion runs asynchronously; CacheDeleteCallback reports only a failure.
                    new FileDeleteTask(new CacheDeleteCallback(this, pathName)).execute(new String[] { pathName });
                }

                // Records the merged file in preferences with the same notfound_ flag as
                // FILE_NOT_FOUND.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && cacheMaps != null)
                {
                    // Drops the old name from the registry so getCache(filename) no longer returns
                    // the map that is now current.
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Sets the boolean "notfound_" + filename to true in the private preferences file
     * "AudioCacheService"; apply writes it asynchronously. A null or empty filename writes
     * nothing.
     */
    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Maps a filename to a cache map; a null map removes the entry instead, since
     * ConcurrentHashMap rejects null values. A null or empty filename is ignored.
     */
    static public void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(filename, cache);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    static public AudioCacheMap getCache(String filename)
    {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            result = cacheMaps.get(filename);
        }

        return result;
    }

    /**
     * The size passed to each AudioCacheMap constructor in this class.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Set in onCreate; every broadcast in and out of this service goes through it, so none leave
     * the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    // Listener for deleted cache files.
    private AudioCacheMap.ItemRemovalListener mapListener = new AudioCacheMap.ItemRemovalListener()
    {
        @Override
        public final void onItemRemoved(String url, String path, boolean success)
        {
            if (success)
            {
                // Success sends DELETED with URL and path; failure sends ERROR with the URL as
                // FILE and a formatted message.
                broadcastDeleted(url, path);
            }
            else
            {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is constructed; onCreate replaces it if it is null or EMPTY and
     * attaches itemListener, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    // Listener for changes to individual items in the current cache.
    private StatusListener itemListener = new StatusListener()
        {
            @Override
            public final void onItemStatus(String url, CacheItem.ItemStatus status)
            {
                // Any item status change marks the cache dirty, which is what lets saveCurrent
                // write it later.
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels by enum name, which ItemStatus.valueOf turns back into the
                // value.
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.STATUS", status.name());
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FILE", url);
                localBroadcastManager.sendBroadcast(intent);

                if (statusListener != null)
                {
                    statusListener.onItemStatus(url, status);
                }
            }
        };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding hands out a ServiceBinder wrapping this service, so bound clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    private void startForegroundNotification(Notification notification)
    {
        // Each call adds one to the count; repeating startForeground with the same id updates the
        // one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        // One builder is kept for the service's life, so text and progress set for one
        // notification persist into the next build; download resets the content text to "" for
        // that reason.
        if (notificationBuilder == null)
        {
            // The "audio_cache" channel id matches the channel onCreate creates on Android O and
            // later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCurrent()
    {
        // Skips the save when nothing changed since the last SAVED; startSaver also ignores an
        // empty currentFilename and a save of that name already in flight.
        if (isDirty())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; creating one with an existing id again does not
        // make a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            // Low importance, no badge, lights or vibration, and hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Starts from a fresh map when the field holds nothing or the EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }

        cacheMap.itemListener = itemListener;

        // The null checks register each receiver only once per instance; onDestroy unregisters
        // them and sets them back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.NoraFatehiSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.NoraFatehiSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.NoraFatehiSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.NoraFatehiSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with no save in flight lets the first startSaver for any name proceed.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.NoraFatehiSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting with no load in flight lets the first loadFile for any name proceed.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.NoraFatehiSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.NoraFatehiSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.NoraFatehiSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so replies to the save started below reach no handler of
        // this instance.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a last save if the cache is dirty and currentFilename is set.
        saveCurrent();

        if (cacheMap != null)
        {
            // Detaching the listeners stops map callbacks from broadcasting for a destroyed
            // service; after cacheMap becomes null the public getters return false, "" or an empty
            // item.
            cacheMap.itemListener = null;
            cacheMap.removalListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START only brings the service up, with its receivers registered in onCreate; nothing
        // else happens.
        if (action.equals("com.elrizo.NoraFatehiSongs.AudioCache.action.START"))
        {
            ;
        }
        else if (action.equals("com.elrizo.NoraFatehiSongs.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");

            // An empty FILENAME falls back to currentFilename; when both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED true a clean cache is not saved; without it the save always
            // runs.
            boolean onlyIfModified = intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.ONLY_IF_CHANGED", false);

            if (onlyIfModified == false || isDirty())
            {
                saveFile(filename);
            }
        }
        else if (action.equals("com.elrizo.NoraFatehiSongs.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME");

            // Same fallback as SAVE_CACHE; an empty name with no current file makes loadFile do
            // nothing.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            loadFile(filename);
        }
        else if (action.equals("com.elrizo.NoraFatehiSongs.AudioCache.action.SET_ITEM"))
        {
            // No-op.
        }
        else if (action.equals("com.elrizo.NoraFatehiSongs.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elrizo.NoraFatehiSongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.NoraFatehiSongs.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used for a start command.
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.elrizo.NoraFatehiSongs.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI");
            deleteCachedFile(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    private boolean isDirty()
    {
        // Example: change at 5,000 ms and a save started at 4,000 ms leave lastSaveTime at 4,000,
        // so the cache is still dirty after that save.
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a requested URL is already cached and its file exists, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: FILE is "" rather than absent, so receivers reading it get an empty string.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.NoraFatehiSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending (pendingUrls is null) or the URL is null.
     */
    final boolean isPending(String url)
    {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or its
     * download was started; false when there is no map, the URL is empty, or
     * ConnectivityUtil.canDownloadAudio refuses.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(url))
        {
            // Already downloading.
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0)
        {
            // A cached entry whose file is gone falls through and is downloaded again; overwrite
            // true skips this check altogether.
            if (!overwrite && cacheMap.contains(url))
            {
                // Already in the cache: broadcast ALREADY_IN_CACHE.
                String toPath = cacheMap.getFilePath(url);
                File file = new File(toPath);

                if (file.exists())
                {
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(url, toPath);
                    return true;
                }
            }

            // With downloading disallowed nothing is queued and false is returned.
            if (ConnectivityUtil.canDownloadAudio())
            {
                NotificationCompat.Builder builder = getDownloadNotificationBuilder();
                Notification notification = builder
                    .setContentText("")
                    .build();

                // The service goes foreground and counts this download before FileDownloader
                // starts.
                startForegroundNotification(notification);

                // The item is QUEUED here and becomes DOWNLOADING when FileDownloader reports it.
                cacheMap.setItemStatus(url, CacheItem.ItemStatus.QUEUED);

                File directory = new File(cacheMap.getCacheDirectory());
                // mkdirs makes the cache directory and any parents; its result is not checked, and
                // an existing directory is left as it is.
                directory.mkdirs();
                // Generates the target path and stores it on the item; TO_PATH is then read back
                // through getFilePath.
                String toPath = cacheMap.generateFilePath(url);
                cacheMap.setItemFile(url, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FROM_URI", url);
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.AUTOPLAY", autoplay);
                // The current cache's name travels with the download, so its replies are matched
                // to this cache, or sent to AudioCacheUpdater if the current cache has changed by
                // then.
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Current time in milliseconds when the request is sent.
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    intent.putExtra("com.elrizo.NoraFatehiSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // FileDownloader always gets false here; the overwrite argument only decides
                // whether the cached check above is skipped.
                intent.putExtra("com.elrizo.NoraFatehiSongs.extra.OVERWRITE", false);

                // Don't save error page HTML.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                // Passed as a list of MIME types FileDownloader must not save.
                intent.putStringArrayListExtra("com.elrizo.NoraFatehiSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending right after the request is sent; the DOWNLOADING broadcast adds
                // it again, which the set ignores.
                addPending(url);
                return true;
            }
        }

        return false;
    }

    private void addPending(String url)
    {
        if (pendingUrls == null)
        {
            // ArraySet is created only when the first URL arrives and is dropped again once it is
            // empty.
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(url);
    }

    public final boolean downloadFile(String url)
    {
        // Plain download: no overwrite, no autoplay.
        return download(url, false, false, null);
    }

    public final boolean deleteCachedFile(final String url)
    {
        // Needs a cached URL and ConnectivityUtil.canDownloadAudio to allow it; otherwise returns
        // false without touching anything.
        if (cacheMap != null && url != null && url.length() > 0 &&
            ConnectivityUtil.canDownloadAudio() && cacheMap.contains(url))
        {
            final String path = cacheMap.getFilePath(url);

            if (path != null && path.length() > 0)
            {
                File file = new File(path);

                if (file.exists())
                {
                    // Runs when the task finishes: success unpins the item, sets it READY and
                    // broadcasts DELETED; failure broadcasts ERROR with the path in the message.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onDelete(boolean success)
                        {
                            if (success)
                            {
                                cacheMap.setItemPinned(url, false);
                                cacheMap.setItemStatus(url, CacheItem.ItemStatus.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                            {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };

                    // Schedule deletion of the file.
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(new String[] { path });
                }
                else
                {
                    // No file to delete.
                    cacheMap.setItemPinned(url, false);
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.READY);
                }
            }

            // True for any cached URL, even when its stored path is empty and nothing is done.
            return true;
        }

        return false;
    }

    final void selectCache(String filename, boolean accessFileSystem)
    {
        // With no map registered under the name, a new empty map is registered and filled by a
        // load; otherwise the registered map becomes current.
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.itemListener = itemListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            newCache.removalListener = mapListener;
            newCache.itemListener = itemListener;

            // The old current map is merged into the new one only when file access is allowed and
            // the two maps differ.
            if (accessFileSystem && cacheMap != null && newCache != cacheMap)
            {
                newCache.mergeCacheInto(cacheMap);
            }

            cacheMap = newCache;
        }

        // Set in both branches, so the name is current even while its load is still running.
        currentFilename = filename;
    }

    public final boolean isCached(String url)
    {
        boolean result = false;

        // Every getter below returns a default (false, "" or nothing) when cacheMap is null, as
        // after onDestroy.
        if (cacheMap != null)
        {
            result = cacheMap.contains(url);
        }

        return result;
    }

    /** Returns an empty item when there is no cache. */
    public final CacheItem getItem(String url)
    {
        // When there is no map, getItem gives CacheItem.emptyItem() instead of null.
        if (cacheMap != null)
        {
            return cacheMap.getItem(url);
        }

        return CacheItem.emptyItem();
    }

    public final boolean hasItem(String url)
    {
        boolean result = false;

        if (cacheMap != null)
        {
            result = cacheMap.hasItem(url);
        }

        return result;
    }

    public final String getItemPath(String url)
    {
        String result = "";

        if (cacheMap != null)
        {
            result = cacheMap.getFilePath(url);
        }

        return result;
    }

    public final String getItemName(String url)
    {
        String result = "";

        if (cacheMap != null)
        {
            result = cacheMap.getItemName(url);
        }

        return result;
    }

    public final String getCacheDirectory()
    {
        String result = "";

        if (cacheMap != null)
        {
            result = cacheMap.getCacheDirectory();
        }

        return result;
    }

    /**
     * The setters below do nothing when there is no map.
     */
    public final void setItemStatus(String url, CacheItem.ItemStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemStatus(url, status);
        }
    }

    public final void setItemPinned(String url, boolean pinned)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemPinned(url, pinned);
        }
    }

    public final void setItemProgress(String url, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemProgress(url, progress);
        }
    }

    public final void updateItem(String url, int progress, CacheItem.ItemStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.updateItem(url, progress, status);
        }
    }

    final void saveFile(String filename)
    {
        // Saves the current map under any filename given, not only currentFilename.
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap map)
    {
        // Ignores an empty name, a null map, or a name already being saved.
        if (filename != null && filename.length() > 0 && map != null &&
            !filename.equals(saverFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Only FILENAME travels in the intent, so the map to write is registered under that
            // name first.
            registerCache(filename, map);
            intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME", filename);
            saverFilename = filename;
            // Example: a save starting at 10,000 ms and a change at 10,500 ms leave lastSaveTime
            // at 10,000 after SAVED, so the cache stays dirty.
            saverStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String filename)
    {
        // A repeat request for the name already loading is ignored until a loader reply clears
        // loaderFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elrizo.NoraFatehiSongs.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);

            // A load waiting for this name is satisfied by this one.
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }
}
