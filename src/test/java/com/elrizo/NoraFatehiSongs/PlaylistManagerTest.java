/*
 * Drives Audioplayer_1581706982_36a0c8a277_PlaylistManager with start commands. setUp creates the
 * service, listens for its result broadcasts and clears the static current playlist, so no test
 * sees another's playlist. savePlaylist builds a playlist, has the service expand it from the
 * app's string-array resources and save it to a file. Tests then load, cancel or save, and read
 * the status the manager stores in shared preferences. awaitStatus clears the recorded broadcasts
 * after each wait, so a later broadcast with the same action isn't hidden by an earlier one.
 */
package com.elrizo.NoraFatehiSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class PlaylistManagerTest extends ServiceTest
{
    /**
     * The class has an odd name, so tests refer to it through this constant.
     */
    private static final Class<Audioplayer_1581706982_36a0c8a277_PlaylistManager> MANAGER = Audioplayer_1581706982_36a0c8a277_PlaylistManager.class;
    /**
     * Broadcast actions are the manager's action prefix plus "broadcast." and a name such as
     * "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = Audioplayer_1581706982_36a0c8a277_PlaylistManager.getActionPrefix() + "broadcast.";

    private ServiceController<Audioplayer_1581706982_36a0c8a277_PlaylistManager> manager;

    @Before
    public void setUp()
    {
        listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
            BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        // The service is created with no intent; every command arrives later through send.
        manager = create(MANAGER, null);
        // The current playlist is static, so it would otherwise carry over from the last test.
        Audioplayer_1581706982_36a0c8a277_PlaylistManager.setCurrentPlaylist(null);
    }

    private void send(Intent intent)
    {
        // Every command uses start id 1; each send delivers its intent as one onStartCommand call.
        manager.withIntent(intent).startCommand(0, 1);
    }

    private Intent action(String action, String filename)
    {
        return new Intent(action).putExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /** Saves a playlist of the app's tracks as filename, through the service. */
    private void savePlaylist(String filename) throws Exception
    {
        Playlist.PlaylistBuilder source = new Playlist.PlaylistBuilder("mine", "My songs");
        // These values differ from what a fresh builder is likely to hold, so the load test can
        // see that they come back.
        source.currentIndex = 2;
        source.repeat = true;
        source.position = 4500;
        // The built playlist becomes current, so the expand command has a playlist to work on.
        Audioplayer_1581706982_36a0c8a277_PlaylistManager.setCurrentPlaylist(source.build());

        // The four resource ids give the arrays the service expands into tracks;
        // SAVE_AFTER_EXPANDING makes it save to filename afterwards, which is why PLAYLIST_SAVED
        // is awaited.
        send(new Intent(Audioplayer_1581706982_36a0c8a277_PlaylistManager.ACTION_EXPAND)
            .putExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
            .putExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_FILENAME, filename)
            .putExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        awaitBroadcast(BROADCAST + "PLAYLIST_SAVED");
    }

    private String awaitStatus(String broadcast) throws Exception
    {
        // received returns the first matching broadcast, so clearing the list here stops an older
        // status from being returned the next time.
        String status = awaitBroadcast(broadcast).getStringExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_STATUS);
        broadcasts.clear();
        return status;
    }

    @Test
    public void anExpandedPlaylistSavesAndLoadsBack() throws Exception
    {
        savePlaylist("mine.playlist");
        assertTrue(received(BROADCAST + "PLAYLIST_EXPANDED") != null);
        // After expanding, AudioService.playlist and the manager's current playlist are the same
        // object.
        assertTrue(AudioService.playlist == Audioplayer_1581706982_36a0c8a277_PlaylistManager.getCurrentPlaylist());
        // Clearing it means the load below has to build the playlist from the file.
        Audioplayer_1581706982_36a0c8a277_PlaylistManager.setCurrentPlaylist(null);

        send(Audioplayer_1581706982_36a0c8a277_PlaylistManager.newLoadIntent(app, "mine.playlist"));

        assertEquals("mine", awaitBroadcast(BROADCAST + "PLAYLIST_LOADED").getStringExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = Audioplayer_1581706982_36a0c8a277_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // One track per title in the resource array shows that every resource entry was expanded
        // and saved.
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals(titles[1], loaded.tracks.get(1).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], loaded.tracks.get(1).file);
        assertEquals("My songs", loaded.name);
        assertEquals(2, loaded.currentIndex);
        assertTrue(loaded.repeat);
        assertFalse(loaded.shuffle);
        assertEquals(4500, loaded.position);
        // After a successful load, the stored status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1581706982_36a0c8a277_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception
    {
        send(action(Audioplayer_1581706982_36a0c8a277_PlaylistManager.ACTION_LOAD, "missing.playlist"));
        assertEquals("NOT_FOUND", awaitStatus(BROADCAST + "PLAYLIST_NOT_LOADED"));

        savePlaylist("old.playlist");
        // Clears the broadcasts left by savePlaylist, so the STALE check sees only the load's
        // answer.
        broadcasts.clear();
        // The 20 ms sleep is longer than the 10 ms maximum age below, so the saved file counts as
        // stale.
        Thread.sleep(20);
        send(action(Audioplayer_1581706982_36a0c8a277_PlaylistManager.ACTION_LOAD, "old.playlist")
            .putExtra(Audioplayer_1581706982_36a0c8a277_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", awaitStatus(BROADCAST + "PLAYLIST_NOT_LOADED"));

        // An empty filename fails to load and is reported through the ERROR broadcast, not
        // PLAYLIST_NOT_LOADED.
        send(action(Audioplayer_1581706982_36a0c8a277_PlaylistManager.ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", awaitStatus(BROADCAST + "ERROR"));
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() throws Exception
    {
        // setUp cleared the current playlist, so there is nothing to save.
        send(action(Audioplayer_1581706982_36a0c8a277_PlaylistManager.ACTION_SAVE, "none.playlist"));

        assertEquals("ERROR_SAVING", awaitStatus(BROADCAST + "ERROR"));
        assertFalse(app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void afterCancelLoadsReportCancelled() throws Exception
    {
        savePlaylist("cancel.playlist");
        // The cancel comes before the load, yet it still makes the later load report an error.
        send(new Intent(Audioplayer_1581706982_36a0c8a277_PlaylistManager.ACTION_CANCEL));

        send(Audioplayer_1581706982_36a0c8a277_PlaylistManager.newLoadIntent(app, "cancel.playlist"));

        awaitBroadcast(BROADCAST + "ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1581706982_36a0c8a277_PlaylistManager.readStatus(app));
        // No PLAYLIST_LOADED was recorded, so the cancelled load never reported success.
        assertTrue(received(BROADCAST + "PLAYLIST_LOADED") == null);
    }

    @Test
    public void statusChecksReadTheStoredStatus()
    {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1581706982_36a0c8a277_PlaylistManager.readStatus(app));
        // The manager keeps its status under the key "STATUS" in this preferences file.
        SharedPreferences prefs = app.getSharedPreferences("com.elrizo.NoraFatehiSongs.Audioplayer_1581706982_36a0c8a277.PlaylistManager", Context.MODE_PRIVATE);

        // commit writes synchronously, so the checks right after it read the new value.
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1581706982_36a0c8a277_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1581706982_36a0c8a277_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1581706982_36a0c8a277_PlaylistManager.isSavingOrExpanding(app));

        // LOADING counts as loading only, not as saving.
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertFalse(Audioplayer_1581706982_36a0c8a277_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1581706982_36a0c8a277_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1581706982_36a0c8a277_PlaylistManager.isSavingOrExpanding(app));

        // SAVING counts as saving only, not as loading.
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1581706982_36a0c8a277_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1581706982_36a0c8a277_PlaylistManager.isSavingOrExpanding(app));
    }
}
