/*
 * Launches the screen through Host, reaches its playlist by reflection to append rows, and serves
 * a status page from a local JDK HttpServer. Each test then picks track info for one row and
 * checks the dialog, toast or task state that results. Host makes background tasks run at once and
 * post their results to the main looper. Tests that need the fetch held back or never run replace
 * the executor first.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a row's context menu: progress dialog, then the info dialog or a message. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The handler runs on the server's own thread, so the request count is atomic and the page
     * text is volatile.
     */
    final AtomicInteger requests = new AtomicInteger();
    volatile String page;
    org.robolectric.android.controller.ActivityController<Audio528622> controller;
    Audio528622 activity;
    Playlist playlist;
    HttpServer server;
    String streamUri;

    @Before
    public void setUp() throws Exception {
        controller = new Host().launch();
        activity = controller.get();
        playlist = ReflectionHelpers.getField(activity, "playlist");
        // Port 0 lets the system choose a free port, and streamUri uses it. The page is answered
        // only at /7.html on that port, and each request is counted.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int add(String title, String uri, String type) {
        playlist.items.add(AudioItem.fromTrackType(title, uri, "", type));
        return playlist.size() - 1;
    }

    /** Chooses "track info" in the row's context menu. */
    private void select(int position) {
        // The item id carries the row position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Selects and runs what the loader (run at once by Host) posts. */
    private void trackInfo(int position) {
        select(position);
        // Idling runs what the task posted to the main looper, which shows either the dialog or
        // the toast.
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void bundledTrackShowsItsTitleAndDescription() {
        trackInfo(0);
        assertEquals("Al-Fatiha", text(R.id.title_text));
        assertEquals("Surah 1, The Opening", text(R.id.description_text));
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        // Read off the assertions below: 5 is the current listeners, 10 the peak, 100 the max and
        // 128 the bitrate. The text after the sixth comma is the title, kept whole with its own
        // comma.
        page = "<html><body>5,1,10,100,7,128,Reciter - Surah, part 2</body></html>";
        trackInfo(add("Radio", streamUri, "live"));
        assertEquals("Radio\n\nReciter - Surah, part 2", text(R.id.title_text));
        assertEquals("Online\nListeners: 5 of 100\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                text(R.id.shoutcast_text));
    }

    @Test
    public void badStatusPageIsNotAskedForAgain() {
        page = "<html><body>Server busy, try later</body></html>";
        int position = add("Radio", streamUri, "live");
        trackInfo(position);
        // A page that does not parse records the stream URI as bad and falls back to the bare
        // title. A second request for the same row makes no new fetch, so the count stays at 1.
        assertEquals(streamUri, activity.lastBadHtml);
        assertEquals("Radio", text(R.id.title_text));
        trackInfo(position);
        assertEquals(1, requests.get());
        // A non-numeric field makes the parse return null.
        assertNull(StreamMetadata.parse7Html("5,1,ten,100,7,128,Song"));
    }

    @Test
    public void fetchCutOffByARecreationWhileTheSavedListLoadsEndsInMessage() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the fetch is still running
        select(0);
        // Saving a fresh list before recreating makes the new screen load it while the old fetch
        // never finishes. That must end in the failure toast.
        Audio528622Test.savePlaylist(System.currentTimeMillis(), "Remote", "http://127.0.0.1:9/r.mp3", "url");
        activity = controller.recreate().get();
        activity.showDialog(3); // the platform restores the progress dialog; Robolectric's shadow does not
        Host.idle();
        assertEquals("Unable to get track info for \"Al-Fatiha\"", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableTrackEndsInMessage() {
        trackInfo(add("Missing", "missing.wav", "asset"));
        assertEquals("Unable to get track info for \"Missing\"", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));

        String uri = "http://127.0.0.1:1/broken.mp3";
        // Makes the shadow retriever throw for this URI, so reading metadata fails just like the
        // missing asset above.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<>()),
                new IllegalArgumentException());
        trackInfo(add("Broken", uri, "url"));
        assertEquals("Unable to get track info for \"Broken\"", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        // A failure must also clear the running task and the pending item.
        assertNull(activity.trackInfoLoader);
        assertNull(activity.pendingTrackInfoItem);
    }

    @Test
    public void cancellingProgressDialogCancelsTask() {
        List<Runnable> queued = new ArrayList<>();
        // Holds the task's work in a list so it can be run after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        select(add("Radio", streamUri, "live"));
        TrackInfoTask task = activity.trackInfoLoader;
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoLoader);
        assertNull(shadowOf(activity).getDialogById(3));

        // Running the held work after the cancel shows no info and makes no request, so the count
        // stays 0.
        queued.get(0).run();
        Host.idle();
        assertFalse(activity.showingTrackInfo);
        assertEquals(0, requests.get());
    }
}
