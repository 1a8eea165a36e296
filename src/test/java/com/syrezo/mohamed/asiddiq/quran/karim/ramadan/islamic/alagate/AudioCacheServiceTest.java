/*
 * Drives AudioCacheService under Robolectric against the local HTTP server from
 * FileDownloaderTest. Each intent service it starts (loader, downloader, saver, updater) is run to
 * the end on the test thread through runNext, so the test fixes the order in which they run. The
 * tests cover recording a download, its progress notification, saving and reloading, cancelling,
 * deleting offline copies, merging an old cache file, and the updater writing into a cache file
 * that is not the current one. Since the cache registry and LocalBroadcastManager are static,
 * setUp clears the registry and tearDown destroys the service.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.CacheItem.CacheState.*;
import static com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.FileDownloaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the three cache file names the tests use, and each is cleared from the registry
     * before every test.
     */
    private static final String NAME = "audio_cache.dat", OLD = "Audio528622_cache.dat", OTHER = "other.dat";
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = serve();
        // AsyncTasks run inline on the calling thread, so their results are posted by the time the
        // main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[] {NAME, OLD, OTHER}) {
            // Without this, a map registered by an earlier test would still be served here.
            AudioCacheService.putCache(name, null); // the registry is static
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy(); // its receivers would outlive the test in the static LocalBroadcastManager
        server.stop(0);
    }

    /** Runs one started intent service to the end and lets its broadcasts arrive. */
    private void run(Intent intent) throws Exception {
        // Resolves the intent's component to an IntentService subclass so that any started service
        // can be run. handleIntent runs onHandleIntent on this thread, and idling the main looper
        // delivers the broadcasts it posted.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runNext() throws Exception {
        run(shadowOf(app).getNextStartedService());
    }

    private void command(String action, String key, String value) {
        // Calls onStartCommand directly with action and extra names built on the X prefix, then
        // idles so the resulting broadcasts arrive.
        service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + key, value), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadIsRecordedNotifiedSavedAndLoadedBack() throws Exception {
        // This starts a loader, which finds no file for NAME.
        service.switchCache(NAME, false);
        runNext(); // loader: no file yet
        final Notification[] shown = new Notification[1];
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps whatever notification is showing at each progress broadcast, so shown[0]
                // ends up holding the last one.
                shown[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, filter);
        String uri = url(server, "/a.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // The item is QUEUED as soon as the command returns, before the downloader has run.
        assertEquals(QUEUED, service.getItem(uri).state);

        runNext(); // downloader
        assertEquals(DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.getItem(uri).pinned);
        assertArrayEquals(BODY, Files.readAllBytes(Paths.get(service.getItemPath(uri))));
        // The progress maximum equals the 5000 body bytes served.
        assertEquals(BODY.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Advancing the clock 10 ms runs the tasks posted with that delay, and the next started
        // service is the saver.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        service.setItemStatus("u2", READY); // changed while the save runs
        runNext(); // saver
        assertTrue(app.getFileStreamPath(NAME).exists());
        // Even with ONLY_IF_CHANGED, a saver is started, because u2 changed during the previous
        // save.
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNotNull(shadowOf(app).peekNextStartedService());
        runNext(); // saver again
        command("DOWNLOAD", "FROM_URI", uri); // already on storage: no download, no notification
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap before = service.currentCache;
        command("LOAD_CACHE", "FILENAME", NAME);
        runNext();
        // LOAD_CACHE replaces currentCache with a new map read from NAME, and the download's state
        // and pin survive the round trip.
        assertNotSame(before, service.currentCache);
        assertEquals(DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.getItem(uri).pinned);
    }

    @Test
    public void cancelsQueuedDownload() throws Exception {
        String uri = url(server, "/slow.mp3");
        service.download(uri);
        assertEquals(QUEUED, service.getItem(uri).state);
        // The /slow download blocks mid-body while the CANCEL intent, carrying a timestamp, is
        // delivered.
        cancelWhileRunning(shadowOf(app).getNextStartedService(),
                new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                        .putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesOfflineCopy() throws Exception {
        String uri = "http://host/a.mp3";
        service.currentCache.setItemFileName(uri, "a.mp3");
        service.setItemPinned(uri, true);
        File file = new File(service.getItemPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        command("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).pinned);
        assertEquals(READY, service.getItem(uri).state);

        assertTrue(file.createNewFile());
        service.setItemPinned(uri, true);
        AudioCacheMap cache = service.currentCache;
        service.delete(uri);
        // Destroying the service before the main looper idles makes the deletion report arrive
        // after destruction, yet the map captured above still has the pin cleared.
        controller.destroy(); // before the deletion reports back
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.getItem(uri).pinned);
    }

    @Test
    public void mergesAndDeletesOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(9, null);
        old.setItemStatus("u1", DOWNLOADED);
        old.save(app, OLD);
        service.setItemStatus("u2", READY);
        // The loader merges OLD into the current cache, keeping u2 and adding u1, then deletes OLD
        // and records that it is not found.
        run(new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", OLD)
                .putExtra(X + "extra.MERGE_AND_DELETE", true));
        assertEquals(DOWNLOADED, service.getItem("u1").state);
        assertEquals(READY, service.getItem("u2").state);
        assertFalse(app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isNotFound(app, OLD));
    }

    @Test
    public void updaterRecordsDownloadOfAnotherCacheFile() throws Exception {
        String uri = url(server, "/b.mp3");
        File dir = new File(service.getAudioCacheDir());
        dir.mkdirs();
        // AUDIO_CACHE_FILENAME names a cache file that is not the current one, so the updater
        // started next writes the download into OTHER and leaves the current map unchanged.
        run(download(uri, dir.getPath()).putExtra(X + "extra.AUDIO_CACHE_FILENAME", OTHER));
        runNext(); // updater
        assertFalse(service.containsItem(uri));
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.load(app, OTHER);
        assertEquals(DOWNLOADED, other.getItem(uri).state);
        assertTrue(other.getItem(uri).pinned);
        assertEquals("b.mp3", other.getItem(uri).fileName);
        command("LOAD_CACHE", "FILENAME", OTHER);
        runNext(); // the load of a file that is not the current one ends
        // Asking again for the same file starts another service, because the previous load has
        // ended.
        command("LOAD_CACHE", "FILENAME", OTHER);
        assertNotNull(shadowOf(app).peekNextStartedService());
    }
}
