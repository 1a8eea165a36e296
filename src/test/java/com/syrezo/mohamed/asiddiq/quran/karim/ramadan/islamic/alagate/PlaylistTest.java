/*
 * Checks the playlist manager service, the playlist file it writes to app storage, and how
 * Playlist steps its index. Each test starts from a new Host and a receiver that collects every
 * manager broadcast in arrival order. Screen tests call runServices after each step that starts a
 * manager intent, then read the file back with PlaylistLoader. Manager tests call onHandleIntent
 * directly and read the last broadcast.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playlist, its file and the playlist manager, alone and through the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static final String MANAGER = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.";
    static final String EXTRA = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.";
    static final String FILE = "Audio528622_playlist.json";
    final List<Intent> broadcasts = new ArrayList<>();
    Host host;

    @Before
    public void setUp() {
        // Host clears the broadcast manager singleton before this receiver registers, so the
        // receiver attaches to the same instance the code under test will get.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + action);
        // An intent passes a filter only if each of its categories is in the filter, so broadcasts
        // that carry the default category need this to be caught.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private int rows(Audio528622 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private Playlist.PlaylistLoader loadFile() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return loader;
    }

    private Playlist savedFile() throws Exception {
        return new Playlist(loadFile(), host.app);
    }

    private String lastBroadcast() {
        // Local broadcasts are delivered through the main looper, so idling first makes the newest
        // one visible; if none arrived, the get below throws.
        Host.idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Joins the action's last dotted segment with the STATUS extra: broadcast.ERROR with
        // ERROR_LOADING gives "ERROR ERROR_LOADING", and a missing extra prints as null.
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private void handle(Audio528622_PlaylistManager manager, String action, String fileName) {
        Intent intent = new Intent(MANAGER + "action." + action);
        if (fileName != null)
            intent.putExtra(EXTRA + "FILENAME", fileName);
        manager.onHandleIntent(intent);
    }

    @Test
    public void savedPlaylistLoadsThroughTheManagerRefreshesAndSavesOnStop() throws Exception {
        Audio528622Test.savePlaylist(System.currentTimeMillis(), "Remote", "http://127.0.0.1:9/r.mp3", "url");
        ActivityController<Audio528622> controller = host.launch();
        Audio528622 screen = controller.get();
        assertEquals(2, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio528622_PlaylistManager.getStatus(host.app));

        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.refresh));
        // Refresh only starts a manager intent, which runs when runServices is called; after that,
        // both the screen and the saved file hold four rows.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runServices();
        assertEquals(4, rows(screen));
        assertEquals(4, savedFile().size());

        screen.findViewById(R.id.indicator_repeat).performClick();
        // The repeat mode reaches the file only after the screen stops and the service intents it
        // started have run.
        controller.pause().stop();
        host.runServices();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, savedFile().repeatMode);
    }

    @Test
    public void stalePlaylistIsExpandedFromTheArraysAndSaved() throws Exception {
        // A timestamp far in the past makes the saved list stale, so launch expands it to four
        // rows and rewrites the file with a current timestamp.
        Audio528622Test.savePlaylist(System.currentTimeMillis() - 90000000L, "Remote", "http://127.0.0.1:9/r.mp3", "url");
        Audio528622 screen = host.launch().get();
        assertEquals(4, rows(screen));
        assertTrue(System.currentTimeMillis() - loadFile().timestamp < 60000);
        assertEquals(4, savedFile().size());
    }

    @Test
    public void managerReportsEachPathInItsStatusAndBroadcasts() throws Exception {
        Audio528622_PlaylistManager manager = Robolectric.buildIntentService(Audio528622_PlaylistManager.class).create().get();
        // With no current playlist, the SAVE and EXPAND calls below have nothing to act on, and
        // each reports an error.
        Audio528622_PlaylistManager.setCurrentPlaylist(null);
        // An empty name reports ERROR_LOADING, while a valid name with no file yet reports
        // NOT_FOUND.
        handle(manager, "LOAD", "");
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());
        handle(manager, "LOAD", FILE);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        handle(manager, "SAVE", FILE);
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        handle(manager, "EXPAND", FILE);
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());

        Audio528622Test.savePlaylist(System.currentTimeMillis(), "Remote", "http://127.0.0.1:9/r.mp3", "url");
        handle(manager, "LOAD", FILE);
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio528622_PlaylistManager.getStatus(host.app));
        handle(manager, "SAVE", FILE);
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());

        // Overwrites the file with zero bytes, so the next LOAD finds a file it cannot parse, and
        // the loading flag must still end up cleared.
        new java.io.FileOutputStream(host.app.getFileStreamPath(FILE)).close();
        handle(manager, "LOAD", FILE);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
        assertFalse(Audio528622_PlaylistManager.isLoading(host.app));

        // CANCEL goes through onStartCommand, not onHandleIntent; the LOAD after it reports
        // CANCELLED_LOADING instead of loading.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        handle(manager, "LOAD", FILE);
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
    }

    @Test
    public void advanceAndPreviousFollowTheModesAtTheEnds() {
        Playlist playlist = new Playlist.PlaylistBuilder("k/p", "t").setTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[0], new String[0]).build();
        assertEquals("k", playlist.folder);
        // Trace with no repeat and no shuffle: the first end-of-track advance lands on 0, previous
        // from 0 wraps to 2, end-of-track at 2 returns false and stays there, and a manual advance
        // wraps to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 0 on end-of-track, and ALL_TRACKS wraps from 2 back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());

        // In shuffle mode, three manual advances must visit each of the three indices exactly
        // once, the same set that shuffleOrder holds.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        HashSet<Integer> visited = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertEquals(new HashSet<>(playlist.shuffleOrder), visited);
    }
}
