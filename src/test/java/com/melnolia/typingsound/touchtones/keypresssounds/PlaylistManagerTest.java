/*
 * Drives the PlaylistManager service with start intents built from action and extra names, then
 * waits for the local broadcasts it sends back. Results are checked in three places: the
 * broadcasts' extras, the static current playlist and AudioService.playlist, and the status that
 * PlaylistManager keeps in shared preferences. setUp resets the static playlists so each test
 * starts from the same small expander playlist. Some tests reuse one Broadcasts list across
 * several requests, so they clear it before awaiting a broadcast action that already arrived.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The key names are written out here rather than taken from the service, so they must match
     * what PlaylistManager reads.
     */
    private static final String EXTRA = "com.melnolia.typingsound.touchtones.keypresssounds.PlaylistManager.extra.";
    private static final String ACTION = PlaylistManager.getActionPrefix() + "action.";
    private static final String BROADCAST =
            PlaylistManager.getActionPrefix() + "broadcast.";

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any service starts, so no broadcast is missed.
        broadcasts = new Broadcasts(BROADCAST + "ERROR", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_LOADED",
                BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("clicks", "Key clicks");
        expander.category = "keyboard";
        // Tests later expect this playlist's id, name and category to survive expanding, saving
        // and loading.
        PlaylistManager.setCurrentPlaylist(expander.toPlaylist());
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        broadcasts.close();
    }

    /**
     * Results arrive by broadcast, so callers await them instead of checking state right after
     * this returns.
     */
    private static ServiceController<PlaylistManager> start(Intent intent) {
        return Robolectric.buildService(PlaylistManager.class, intent)
                .create().startCommand(0, 1);
    }

    private Intent action(String name) {
        return new Intent(ACTION + name, null, app, PlaylistManager.class);
    }

    private Intent expandIntent() {
        // Each of the four arrays gives one field per track; the test below compares the last
        // title and file with the entries at the same index.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.keypress_sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.keypress_sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.keypress_sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.keypress_sound_track_types);
    }

    private Intent await(String broadcast) throws InterruptedException {
        return broadcasts.await(BROADCAST + broadcast);
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSavesAfter() throws Exception {
        start(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "clicks.json"));

        // Expansion is reported before the save that SAVE_AFTER_EXPANDING asks for.
        assertEquals("clicks", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("clicks.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The same object, not a copy, is handed to AudioService.
        assertSame(expanded, AudioService.playlist);
        assertEquals("keyboard", expanded.category);
        String[] titles = app.getResources().getStringArray(R.array.keypress_sound_titles);
        assertEquals(titles.length, expanded.tracks.size());
        Playlist.Track last = expanded.tracks.get(titles.length - 1);
        assertEquals(titles[titles.length - 1], last.title);
        assertEquals(app.getResources().getStringArray(R.array.keypress_sound_files)[titles.length - 1], last.file);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void loadIntentMakesTheSavedPlaylistCurrent() throws Exception {
        start(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "saved.json"));
        await("PLAYLIST_SAVED");
        // Clearing it shows that the load below sets the current playlist from the file.
        PlaylistManager.setCurrentPlaylist(null);

        start(PlaylistManager.createLoadIntent(app, "saved.json"));
        assertEquals("clicks", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Key clicks", loaded.name);
        assertEquals("keyboard", loaded.category);
        // Three tracks are expected from the keypress arrays expanded above.
        assertEquals(3, loaded.tracks.size());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedPlaylists() throws Exception {
        // With no FILENAME given to the setUp playlist, this saves the playlist set in setUp.
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        await("PLAYLIST_SAVED");
        // Waiting 20 ms makes the file older than the 10 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(20);
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Cleared so the next await cannot return the previous PLAYLIST_NOT_LOADED.
        broadcasts.received.clear();
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        // The file exists but does not hold a playlist, which gives ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes());
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));

        // An empty filename is reported through ERROR rather than PLAYLIST_NOT_LOADED.
        start(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.find(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void saveIntentWritesThePlaylistAndErrsWithoutPlaylistOrName() throws Exception {
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "mine.json"));
        assertEquals("mine.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("mine.json").exists());

        // Without a FILENAME extra the save fails with ERROR_SAVING.
        start(action("SAVE"));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Cleared so the next await finds the new ERROR rather than the one above.
        broadcasts.received.clear();
        PlaylistManager.setCurrentPlaylist(null);
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "nothing.json"));
        // With no current playlist the save fails, echoes the filename in the error and writes no
        // file.
        assertEquals("nothing.json", await("ERROR").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(app.getFileStreamPath("nothing.json").exists());
    }

    @Test
    public void cancelEndsALoadAndStatusQueriesReadTheStoredStatus() throws Exception {
        // The same service instance gets CANCEL as start 1 and a load as start 2; the load is
        // expected to end with CANCELLED_LOADING.
        ServiceController<PlaylistManager> manager = start(action("CANCEL"));
        manager.withIntent(PlaylistManager.createLoadIntent(app, "any.json"))
                .startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        // as another component finds it while an expand runs
        app.getSharedPreferences("com.melnolia.typingsound.touchtones.keypresssounds.Audioplayer_1602849596_5671b453bb.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // The stored EXPANDING status is enough for all three queries to answer true.
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
    }
}
