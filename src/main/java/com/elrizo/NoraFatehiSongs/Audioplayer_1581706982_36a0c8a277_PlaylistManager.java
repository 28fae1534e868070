/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by intents whose actions and extras are declared below. Each job records progress through
 * setStatus, which keeps the status in a field and commits it to a private SharedPreferences file
 * that the static readStatus helpers read from any context. Outcomes go out as
 * LocalBroadcastManager broadcasts. A static currentPlaylist links the jobs: load and expand
 * replace it, expand rebuilds from it, save writes it. CANCEL is acted on in onStartCommand,
 * setting flags that the worker checks.
 */
package com.elrizo.NoraFatehiSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent takes intents one after another, so a CANCEL would reach it only after earlier
 * jobs finish; that is why cancelling happens in onStartCommand instead.
 */
public class Audioplayer_1581706982_36a0c8a277_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.action.CANCEL";

    /**
     * NOT_LOADED and ERROR broadcasts carry EXTRA_STATUS with the PlaylistStatus name current when
     * they are sent.
     */
    public static final String PLAYLIST_NOT_LOADED =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_LOADED =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_EXPANDED =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ERROR =
            "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter prefix than the actions, so getActionPrefix matches actions and
     * broadcasts but not these keys.
     */
    public static final String EXTRA_FILENAME =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS =
            1000L * 60L * 60L * 24;

    /**
     * A value of 0 or less turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elrizo.NoraFatehiSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS = "STATUS";

    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read by the job on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives service instances and is shared through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1581706982_36a0c8a277_PlaylistManager() {
        super(Audioplayer_1581706982_36a0c8a277_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load a playlist from a file,
     * with no limit on the age of the file.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String playlistId) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581706982_36a0c8a277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistId);
        // 0 disables the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read is not cancelled, not FAILED and within the age limit;
     * otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a
     * cancelled or failed read.
     */
    private Playlist loadPlaylist(String playlistId, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // Taken before reading, so age is measured from the start of the load.
                long loadTimestamp = System.currentTimeMillis();
                loader.readExisting(this, playlistId);
                if (!loader.isCancelled() &&
                    loader.state != Playlist.PlaylistFile.State.FAILED) {
                    long age = loadTimestamp - loader.timestamp;
                    // Example: with the one-day default, a file written 90,000,000 ms earlier is
                    // older than 86,400,000 and becomes STALE; a future timestamp gives a negative
                    // age and is rejected too.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        //too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the PLAYLIST_LOADED broadcast
                        // that onHandleIntent sends afterward.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reports the current status of the PlaylistManager service.
     *
     * @param context A context.
     * @return        A PlaylistStatus value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one in persistStatus, or this only ever returns UNKNOWN.
        SharedPreferences prefs =
                context.getSharedPreferences("com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                // valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus name; persistStatus stores name() values.
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Prefix shared by every ACTION_ and broadcast constant, but not by the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager.";
    }

    /**
     * Sets the playlist that is shared app-wide.
     *
     * @param playlist A playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Any null playlist, null or empty id, or failed write ends as ERROR_SAVING plus an ERROR
     * broadcast; only a completed write gives SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String playlistId) {
        boolean error = true;
        if (playlist != null && playlistId != null && !"".equals(playlistId)) {
            setStatus(PlaylistStatus.SAVING);
            // loader now holds the writer, and onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, playlistId);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistId);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The id goes in the filename slot, so this ERROR carries EXTRA_FILENAME but no
            // EXTRA_PLAYLIST_ID.
            broadcastError(playlistId, null);
        }
    }

    /**
     * broadcastError reads this field for EXTRA_STATUS, so callers set the status before
     * broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void broadcastSaved(String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences("com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reports whether the stored status is EXPANDING.
     *
     * @param context A context.
     * @return        True if it is/was expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Reports whether the stored status is LOADING or EXPANDING.
     *
     * @param context A context.
     * @return        True if it is/was loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Because the status is persisted, a process that dies mid-load leaves LOADING stored, so
        // these helpers can return true with no job running.
        PlaylistStatus s = readStatus(context);
        return s.equals(PlaylistStatus.LOADING) ||
               s.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Reports whether the stored status is SAVING or EXPANDING.
     *
     * @param context A context.
     * @return        True if it is/was saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s.equals(PlaylistStatus.SAVING) ||
               s.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcaster without a null check, and onCreate runs before
        // any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; otherwise a pending or running reader is marked
        // CANCELLED.
        if (!status.equals(PlaylistStatus.SAVING)) {
            if (loader != null) {
                if (loader.state == Playlist.PlaylistFile.State.PENDING ||
                        loader.state == Playlist.PlaylistFile.State.RUNNING) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistBuilder.State.PENDING ||
                    expander.state == Playlist.PlaylistBuilder.State.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistId = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty id is rejected as ERROR_LOADING without reading.
                if (playlistId != null && !"".equals(playlistId)) {
                    Playlist playlist = loadPlaylist(playlistId, maxAgeMillisecs);
                    // Any of three cancel signals, the service flag, the reader or the builder,
                    // makes the outcome CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                Audioplayer_1581706982_36a0c8a277_PlaylistManager.currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Reached for a missing, stale, unreadable or failed file;
                            // EXTRA_STATUS tells receivers which.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistId,null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistId,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String sourceId = source.id;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none, and getStringArray then throws Resources.NotFoundException.
                    int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistId = intent.getStringExtra(EXTRA_FILENAME);
                    // A null id passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(playlistId) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist playlist = null;
                    // A cancel seen here skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);
                                // The expanded list keeps the source id and name, and these copies
                                // keep the playback index, repeat, shuffle and position.
                                expander.currentIndex = source.currentIndex;
                                expander.repeat = source.repeat;
                                expander.shuffle = source.shuffle;
                                expander.position = source.position;
                                playlist = expander.addTracks(files,titles,descriptions,types).build();
                            }
                        }
                    }
                    // A cancel seen before building was reported above, and left playlist null.
                    if (playlist != null && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        // On success the status, AudioService, shared playlist and broadcast are
                        // updated before the optional save, so receivers hear of the expansion
                        // first.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1581706982_36a0c8a277_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, playlistId);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // There is nothing to expand until a load succeeds or setCurrentPlaylist is
                    // called.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here; savePlaylist turns that into ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, ahead of queued work, so the running
        // job sees these flags.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any reader or builder still pending or
            // running.
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
