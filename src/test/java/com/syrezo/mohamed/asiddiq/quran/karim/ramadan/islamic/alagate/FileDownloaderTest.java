/*
 * Tests the FileDownloader intent service against a local HttpServer, collecting its local
 * broadcasts and reducing each run to a string of action suffixes. The static helpers serve, url,
 * download and cancelWhileRunning, along with X and BODY, are shared with AudioCacheServiceTest
 * through a static import. The tests cover downloading to a file and to a folder, errors for a
 * missing target, a rejected MIME type and a 404 response, and a cancel that arrives mid-body.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * This is the prefix of FileDownloader's actions, extras and broadcasts.
     */
    static final String X = "com.example.app.quran.karim.ramadan.islamic.alagate.";
    /**
     * Filled with seeded random bytes, so every serve call leaves the same 5000 bytes to compare
     * against.
     */
    static final byte[] BODY = new byte[5000];
    /**
     * These are static because the server handler reads them, and cancelWhileRunning renews them
     * for each use.
     */
    static CountDownLatch slowStarted, slowRelease;

    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private HttpServer server;

    /** Serves BODY as audio/mpeg, as text/html for *.html, with 404 for /missing*; /slow* waits for slowRelease mid-body. */
    static HttpServer serve() throws IOException {
        new Random(1).nextBytes(BODY);
        // Port 0 takes a free port, which url reads back.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is BODY.length even for 404, so the body follows regardless of the
            // status.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            OutputStream out = ex.getResponseBody();
            // The first 100 bytes are flushed so the client is already reading when /slow blocks.
            out.write(BODY, 0, 100);
            out.flush();
            if (path.startsWith("/slow")) {
                // This runs on the server thread and tells the test the download is mid-body.
                slowStarted.countDown();
                try {
                    slowRelease.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            out.write(BODY, 100, BODY.length - 100);
            ex.close();
        });
        s.start();
        return s;
    }

    static String url(HttpServer s, String path) {
        return "http://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    static Intent download(String uri, String toPath) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.TO_PATH", toPath);
    }

    /** Runs the download on a thread of its own and sends the cancel to the same service while /slow* is mid-body. */
    static void cancelWhileRunning(Intent download, Intent cancel) throws Exception {
        slowStarted = new CountDownLatch(1);
        slowRelease = new CountDownLatch(1);
        // The service is created but its intent is not handled here, because onHandleIntent runs
        // on the thread below.
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // as on a device, the cancel intent also waits on the service's worker until the download ends
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
        Thread thread = new Thread(() -> service.onHandleIntent(download));
        thread.start();
        slowStarted.await();
        // The cancel arrives while onHandleIntent is still blocked on the server.
        service.onStartCommand(cancel, 0, 2);
        slowRelease.countDown();
        // Releasing the server before joining lets the download reach its end, so the test goes on
        // only after onHandleIntent returns.
        thread.join();
    }

    @Before
    public void setUp() throws IOException {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = serve();
        IntentFilter filter = new IntentFilter();
        // All five broadcasts FileDownloader sends are collected in arrival order.
        for (String action : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String run(Intent intent) {
        // Clearing first makes the result reflect only this intent.
        received.clear();
        // handleIntent runs the download on this thread, and idling delivers its broadcasts.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder actions = new StringBuilder();
        for (Intent i : received) {
            actions.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).append(' ');
        }
        return actions.toString().trim();
    }

    private String lastExtra(String name) {
        return received.get(received.size() - 1).getStringExtra(X + "extra." + name);
    }

    @Test
    public void downloadsToFileAndToFolder() throws Exception {
        File file = new File(app.getFilesDir(), "x.mp3");
        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", run(download(url(server, "/a.mp3"), file.getPath())));
        // The second broadcast is PROGRESS, whose TOTAL_BYTES is the 5000 from the Content-Length
        // header.
        assertEquals(BODY.length, received.get(1).getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        File dir = app.getCacheDir();
        // When TO_PATH is a folder, the file takes its name from the last URL segment, b.mp3, and
        // the DOWNLOADED broadcast reports its absolute path.
        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", run(download(url(server, "/b.mp3"), dir.getPath())));
        File named = new File(dir, "b.mp3");
        assertEquals(named.getAbsolutePath(), lastExtra("TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void reportsErrors() {
        File file = new File(app.getFilesDir(), "x.mp3");
        // Without TO_PATH there is only an ERROR with the invalid-parameters text, and no
        // DOWNLOADING.
        assertEquals("ERROR", run(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url(server, "/a.mp3"))));
        assertEquals(app.getString(R.string.error_invalid_parameters), lastExtra("ERROR_MESSAGE"));

        Intent page = download(url(server, "/page.html"), file.getPath());
        // The server sends text/html with a charset, and the rejection message names the type.
        page.putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        assertEquals("DOWNLOADING ERROR", run(page));
        assertTrue(lastExtra("ERROR_MESSAGE"), lastExtra("ERROR_MESSAGE").contains("text/html"));

        assertEquals("DOWNLOADING ERROR", run(download(url(server, "/missing.mp3"), file.getPath())));
        assertTrue(lastExtra("ERROR_MESSAGE"), lastExtra("ERROR_MESSAGE").contains("404"));
        // A 404 leaves no file behind.
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        File file = new File(app.getFilesDir(), "s.mp3");
        String uri = url(server, "/slow.mp3");
        cancelWhileRunning(download(uri, file.getPath()),
                new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(X + "FileDownloader.broadcast.CANCELLED", received.get(received.size() - 1).getAction());
        // The cancel ends in CANCELLED with no DOWNLOADED, and the partly written file is gone.
        assertFalse(received.toString(), received.toString().contains("DOWNLOADED"));
        assertFalse(file.exists());
    }
}
