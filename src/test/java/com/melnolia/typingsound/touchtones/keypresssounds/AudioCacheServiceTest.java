/*
 * Exercises the audio cache service under Robolectric against a local HTTP server that answers
 * with a fixed payload. Each test drives the service either by start intents through the
 * controller or by direct calls on the object its binder returns, then waits for the broadcasts
 * collected by Broadcasts and checks files, cache entries, notifications and started services.
 * Worker services such as FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * are handed to Broadcasts.startNext only after the call that queued them, and only then is their
 * result awaited. setUp builds the server, the collector and the service in that order, and
 * tearDown closes them again.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melnolia.typingsound.touchtones.keypresssounds.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, extra and broadcast names are built from this prefix and must match the strings the
     * service sends and reads.
     */
    private static final String PREFIX = "com.melnolia.typingsound.touchtones.keypresssounds.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION = PREFIX + "AudioCache.action.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * Body of every successful response; the downloaded file must equal it, and its length of 17
     * bytes is the progress value expected when a download ends.
     */
    private static final byte[] SOUND = "a short key click".getBytes();

    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // .ogg is served as audio, .html as a page, anything else is not found
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".ogg") || path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/html");
                // The exact length is sent as Content-Length, so the client knows the full size
                // that the final progress value is checked against.
                exchange.sendResponseHeaders(200, SOUND.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SOUND);
                }
            } else {
                // A length of -1 tells HttpServer the response has no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the request in both branches; the 404 branch has no stream
            // to close otherwise.
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Listens only for the listed service broadcasts; the loader's own LOADED action is not
        // among them, so the load test makes a separate collector for it.
        broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED",
                BROADCAST + "LOADED");
        // create() runs onCreate without a start command; the service object is taken from the
        // binder, as a bound client would get it, and the cast to ServiceBinder is what the
        // unchecked warning covers.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // stop(0) below does not wait for exchanges in progress before shutting the server down.
        broadcasts.close();
        controller.destroy();
        server.stop(0);
    }

    /**
     * The server was bound to port 0, so the port it actually got is read back from its address.
     */
    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String name) {
        // An explicit intent whose action carries the full prefixed name the service expects.
        return new Intent(ACTION + name, null, app, AudioCacheService.class);
    }

    /** Downloads the uri through the DOWNLOAD intent and FileDownloader. */
    private String download(String uri) throws InterruptedException {
        controller.withIntent(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
        // The downloader can only be run after the start command has queued it; the result is the
        // path the DOWNLOADED broadcast reports.
        Broadcasts.startNext(FileDownloader.class);
        return broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    private void saveCacheFile(String name, String uri, String path) throws Exception {
        // Writes a one-entry cache file marked downloaded, using the service's cache size, into
        // the same files directory the service reads caches from by name.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        map.setPath(uri, path);
        map.setDownloaded(uri, true);
        map.save(app.getFileStreamPath(name));
    }

    @Test
    public void downloadIntentFetchesIntoTheCacheAndAutoplays() throws Exception {
        String uri = uri("click.ogg");
        // A broadcast with a test-only action, so its delivery can be found among the
        // application's broadcasts at the end.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        final List<Notification> shown = new ArrayList<>();
        // registered after the service's receiver, so it sees the notification that PROGRESS updated
        Broadcasts progress = new Broadcasts(PREFIX + "FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the download notification as it stands when each PROGRESS broadcast
                // arrives.
                shown.add(notifications.getNotification(R.id.audio_download_notification));
            }
        };
        controller.withIntent(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        // The service goes to the foreground while handling the command, before any download has
        // run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Broadcasts.startNext(FileDownloader.class);

        String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // DOWNLOADING is sent before DOWNLOADED, so it has already been received by now.
        assertEquals(uri, broadcasts.find(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, service.getItemPath(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isCached(uri));
        // Closed before reading the list so no later broadcast adds to it.
        progress.close();
        Notification last = shown.get(shown.size() - 1);
        // The final progress is the byte count, 17 for this payload, not a percentage.
        assertEquals(SOUND.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), last.extras.getString(Notification.EXTRA_TEXT));
        // The autoplay intent must be the first broadcast recorded on the application.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedUriAndEmptyUriStartNoDownload() throws Exception {
        String uri = uri("cached.ogg");
        download(uri);
        // Once its only download finishes, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached uri returns true and answers with ALREADY_IN_CACHE carrying the existing path,
        // without queuing a download; an empty uri returns false.
        assertTrue(service.startDownload(uri, false, false, null));
        assertEquals(service.getItemPath(uri),
                broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.startDownload("", false, false, null));
        // Neither request queued a service start.
        assertNull(shadowOf(app).getNextStartedService());
        // neither counted as an active download
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedContentTypeAndFailedRequestGiveError() throws Exception {
        // Two kinds of failure: the page arrives with status 200 but a content type that is not
        // audio, and the mp3 path gets 404.
        for (String uri : new String[] {uri("page.html"), uri("missing.mp3")}) {
            // Cleared so the await finds this iteration's ERROR rather than the previous one.
            broadcasts.received.clear();
            assertTrue(service.startDownloadDefault(uri));
            Broadcasts.startNext(FileDownloader.class);

            Intent error = broadcasts.await(BROADCAST + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItemStatus.ERROR, service.getItem(uri).status);
            // No file is left at the item's path after a failed download.
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = uri("delete.ogg");
        String path = download(uri);

        // The command uses start id 2 because the download already used 1.
        controller.withIntent(action("DELETE").putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 2);
        assertEquals(path, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting the file keeps the entry, set back to READY rather than removed.
        assertEquals(CacheItemStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void openCacheAndSetItemsThroughTheBinder() throws Exception {
        service.openCache("binder-cache", false);
        String uri = uri("bound.ogg");
        assertFalse(service.hasItem(uri));

        // Setting a status on an unknown uri creates its entry and broadcasts the change with the
        // enum constant's name.
        service.setItemStatus(uri, CacheItemStatus.QUEUED);
        Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        service.setItemProgressStatus(uri, 40, CacheItemStatus.DOWNLOADING);
        // Changes only the percentage; the status stays the DOWNLOADING set by the call before.
        service.setItemProgress(uri, 50);
        service.setItemDownloaded(uri, true);
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItemStatus.DOWNLOADING, item.status);
        assertEquals(50, item.progressPercent);
        // isCached follows the downloaded flag set above, even while the status is DOWNLOADING.
        assertTrue(service.isCached(uri));
        assertTrue(service.hasItem(uri));
        // getItem returns the very object held in the named cache that the static lookup finds.
        assertSame(item, AudioCacheService.findCache("binder-cache").getEntry(uri));
        assertTrue(service.getCacheDirectory().endsWith("audio_cache"));
    }

    @Test
    public void saveCacheIntentSavesOnlyIfChangedAndDestroySavesChanges() throws Exception {
        service.openCache("saved-cache", false);
        String uri = uri("saved.ogg");
        service.setItemStatus(uri, CacheItemStatus.QUEUED);
        // A change is pending, so the saver is queued even with ONLY_IF_CHANGED.
        controller.withIntent(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        Broadcasts.startNext(AudioCacheSaver.class);

        assertEquals("saved-cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        saved.load(app.getFileStreamPath("saved-cache"));
        assertEquals(CacheItemStatus.QUEUED, saved.getEntry(uri).status);
        // No change since the save, so this request queues nothing.
        controller.withIntent(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertNull(shadowOf(app).getNextStartedService());

        // a change made after the saver wrote, before its SAVED arrives, is still to be saved
        controller.withIntent(action("SAVE_CACHE")).startCommand(0, 4);
        Intent running = shadowOf(app).getNextStartedService();
        // Runs the queued saver's work directly on the test thread with the intent the service
        // started it with.
        Robolectric.buildService(AudioCacheSaver.class, running).create().get().onHandleIntent(running);
        // Lets the clock move past the saver's write, so the change that follows counts as made
        // after it.
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItemStatus.DOWNLOADING);
        // Cleared so the awaited SAVED is the one from this save.
        broadcasts.received.clear();
        broadcasts.await(BROADCAST + "SAVED");
        controller.withIntent(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 5);
        // The change came after the write, so ONLY_IF_CHANGED queues the saver again.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Thread.sleep(5);
        service.setItemStatus(uri, CacheItemStatus.READY);
        // Destroying the service with an unsaved change starts a saver for the current cache's
        // file name.
        controller.destroy();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("saved-cache", save.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadCacheIntentReadsTheFileAndAMissingFileGivesError() throws Exception {
        // Opening a cache queues a loader; with no file written yet, the loader reports ERROR.
        service.openCache("loaded-cache", false);
        Broadcasts.startNext(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");

        String uri = uri("loaded.ogg");
        saveCacheFile("loaded-cache", uri, "/sounds/loaded.ogg");
        controller.withIntent(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "loaded-cache")).startCommand(0, 2);
        Broadcasts.startNext(AudioCacheLoader.class);
        assertEquals("loaded-cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        // The item's name is the last segment of its stored path.
        assertEquals("loaded.ogg", service.getItemName(uri));

        // a cache that is not the current one can be loaded again
        saveCacheFile("other-cache", uri, "/sounds/other.ogg");
        Broadcasts loaded = new Broadcasts(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        controller.withIntent(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other-cache")).startCommand(0, 3);
        Broadcasts.startNext(AudioCacheLoader.class);
        // The first load of other-cache is waited for before the second request is made.
        loaded.await(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        loaded.close();
        controller.withIntent(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other-cache")).startCommand(0, 4);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loaderMergesAnOldCacheIntoTheCurrentAndDeletesIt() throws Exception {
        service.openCache("current-cache", false);
        String current = uri("current.ogg");
        String old = uri("old.ogg");
        service.setItemStatus(current, CacheItemStatus.QUEUED);
        saveCacheFile("old-cache", old, "/sounds/old.ogg");
        // The loader is started on its own, not through the service, and asked to merge the old
        // cache and delete it.
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);

        assertEquals("old-cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem(current));
        assertTrue(service.isCached(old));
        assertTrue(AudioCacheService.findCache("current-cache").isStored(old));
        // After the merge the old cache is no longer registered, and its entry is stored in the
        // current one.
        assertNull(AudioCacheService.findCache("old-cache"));
        // The service's preferences now mark the old cache as not found, under a key built from
        // its name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old-cache", false));
        File oldFile = app.getFileStreamPath("old-cache");
        // The file is removed off the test thread, so it is polled up to 1000 times at 10 ms,
        // about 10 seconds, before the assertion.
        for (int i = 0; i < 1000 && oldFile.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(oldFile.exists());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsSavedByTheUpdater() throws Exception {
        service.openCache("first-cache", false);
        String uri = uri("late.ogg");
        assertTrue(service.startDownloadDefault(uri));
        // The current cache changes after the download is queued for first-cache but before the
        // downloader runs.
        service.openCache("second-cache", false);
        Broadcasts.startNext(FileDownloader.class);
        // The updater is run to record the finished download into the cache that is no longer
        // current.
        Broadcasts.startNext(AudioCacheUpdater.class);

        assertEquals(uri, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        saved.load(app.getFileStreamPath("first-cache"));
        assertTrue(saved.isStored(uri));
        // The entry went to first-cache's file, not into the cache now open.
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void aFullCacheDropsItsEldestEntryAndFile() throws Exception {
        String eldest = uri("eldest.ogg");
        String path = download(eldest);
        // With a cache size of N, the downloaded entry plus N queued ones make N + 1 entries, one
        // over the limit, so the eldest is evicted.
        for (int i = 0; i < AudioCacheService.getCacheSize(); i++) {
            service.setItemStatus(uri("more" + i + ".ogg"), CacheItemStatus.QUEUED);
        }

        // The eviction is reported as DELETED with the evicted uri, and its downloaded file is
        // removed too.
        assertEquals(eldest, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(eldest));
    }
}
