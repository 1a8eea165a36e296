/*
 * Robolectric tests that drive the launched screen the way a user would, then check views, the
 * AudioService and AudioCacheService state, toasts and started intents. Each test gets a new Host
 * in setUp and calls launch, which fills the controller and screen fields. After each click or
 * menu choice, runServices lets the Host carry out the service work the action started before
 * anything is asserted. Every media source reports a 5000 ms duration, so track times are
 * predictable. savePlaylist and serveTrack write a playlist file before launch to test live and
 * remote tracks.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen as the start builds it, with its services run by the Host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio528622Test {
    /**
     * Replaced mid-test in one case to start again with a new Host before relaunching.
     */
    Host host;
    ActivityController<Audio528622> controller;
    Audio528622 screen;

    @Before
    public void setUp() {
        // Every data source reports a duration of 5000 ms and a 10 ms preparation delay, which is
        // why a playing track shows "0:05" in total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        host = new Host();
    }

    /**
     * Each call creates a new activity and points both fields at it, so a relaunch after destroy
     * uses the new screen.
     */
    private void launch() {
        controller = host.launch();
        screen = controller.get();
    }

    private CharSequence text(int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }

    private View row(int position) {
        // Idling the main looper for 20 ms runs pending layout and adapter updates first;
        // findViewByPosition returns null for a row that is not laid out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Services are run right after the click so the work it started is finished before the
        // test asserts.
        host.runServices();
    }

    /** The row's context menu as a long press builds it. */
    private List<MenuItem> contextMenu(int position) {
        // View.createContextMenu calls the row's OnCreateContextMenuListener, which is the
        // PlaylistAdapter ViewHolder. The screen's listener therefore fills this builder just as a
        // real long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            items.add(menu.getItem(i));
        return items;
    }

    private boolean select(int position, int titleId) {
        for (MenuItem item : contextMenu(position)) {
            // Entries are matched by their displayed title, not by id. Returning false when no
            // entry matches lets a test check that an entry is hidden.
            if (item.getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(item);
                host.runServices();
                return true;
            }
        }
        return false;
    }

    private String shareText() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls read
        // consecutive shares.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleControlsAndOneRowPerTrack() {
        launch();
        assertEquals("Recitations", screen.getSupportActionBar().getTitle());
        assertEquals("no track", text(R.id.track_title).toString());
        assertEquals("0:00", text(R.id.time_total).toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The default playlist has four tracks, so row(3) below is the last of them.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("An-Nas", ((TextView) row(3).findViewById(R.id.track_name)).getText().toString());
        assertEquals("Advertisement", ((TextView) ((android.view.ViewGroup)
                screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText().toString());
    }

    @Test
    public void tapPlaysThenPauseResumeSeekAndStop() {
        launch();
        row(1).performClick();
        host.runServices();
        // 100 ms is well past the 10 ms preparation delay, so the player has started before its
        // state is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Al-Ikhlas", text(R.id.track_title).toString());
        // 5000 ms formats as "0:05", and the tapped row becomes the activated one.
        assertEquals("0:05", text(R.id.time_total).toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true acts like a user dragging to 3000 ms,
        // which shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.idle();
        assertEquals(3000, service.getSeekPosition());
        assertEquals("0:03", text(R.id.time_current).toString());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Uses >= because playback may already have moved on since resuming.
        assertTrue(service.getSeekPosition() >= 3000);

        // onOptionsItemSelected is given a menu item that carries only the Stop id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextGoThroughTheServiceWhenItHasThisListElseMoveTheList() {
        launch();
        // With nothing playing, next starts the first track, and prev from there wraps to the
        // last, An-Nas.
        click(R.id.next);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Al-Fatiha", text(R.id.track_title).toString());
        click(R.id.prev);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("An-Nas", text(R.id.track_title).toString());
        assertTrue(host.service(AudioService.class).isPlaying());

        AudioService service = host.service(AudioService.class);
        // Once the service holds a different list, next must move the screen's own list (row 0
        // activated) and leave the service's playlist key as "Other/playlist".
        service.setPlaylist(new Playlist.PlaylistBuilder("Other/playlist", "o").setTracks(new String[]{"x"},
                new String[]{"X"}, new String[0], new String[0]).build());
        click(R.id.next);
        assertTrue(row(0).isActivated());
        assertEquals("Other/playlist", service.getPlaylist().key);
    }

    @Test
    public void shuffleAndRepeatAreSavedShownAndFollowed() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The shuffle order has one entry per track, four in all.
        assertEquals(4, playlist.shuffleOrder.size());

        // Repeat cycles one track, all tracks, off, so three taps bring it back to off.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist.repeatMode);
        }
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());

        // The options menu is built by hand so the checked states set by onPrepareOptionsMenu can
        // be read. This screen offers no refresh entry.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertNull(menu.findItem(R.id.refresh));

        // Destroying and relaunching checks that the chosen repeat mode outlives the activity.
        controller.pause().stop().destroy();
        launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackOrTheScreenTitle() {
        launch();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing playing, the share text uses the screen title, a row's own Share uses that
        // row's title, and after row 0 starts the options Share names the playing track.
        assertEquals("Listening to Recitations", shareText());
        assertTrue(select(2, R.string.audio_context_menu_share));
        assertEquals("Listening to Al-Falaq", shareText());

        row(0).performClick();
        host.runServices();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Al-Fatiha", shareText());
    }

    @Test
    public void rowMenuOffersItsEntriesAndPlaysPausesStops() {
        launch();
        List<String> titles = new ArrayList<>();
        for (MenuItem item : contextMenu(0))
            titles.add(item.getTitle().toString());
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play, Play from the start]",
                titles.toString());
        // The play entry is replaced by pause, then resume, then stop as the state changes; select
        // returning true shows that each one appeared.
        assertTrue(select(0, R.string.audio_context_menu_play));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(select(0, R.string.audio_context_menu_pause));
        assertTrue(select(0, R.string.audio_context_menu_resume));
        assertTrue(select(0, R.string.audio_context_menu_stop));
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStoragePermission() {
        // With the write-settings app-op errored, confirming the dialog must open
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        assertTrue(select(1, R.string.audio_context_menu_ringtone));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result comes back with the app-op now allowed, and the screen then asks for storage
        // permission. Refusing it under request code 1 must start no service.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already granted, the alarm choice goes straight through and the
        // service sets a default alarm URI.
        assertTrue(select(1, R.string.audio_context_menu_alarm_sound));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void ringtoneIsRefusedForLiveStreamsAndWithoutAPhone() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A "live" type makes row 1 a live stream; its port 9 address is never contacted, because
        // the ringtone is refused first.
        savePlaylist(System.currentTimeMillis(), "Live", "http://127.0.0.1:9/live", "live");
        launch();
        assertTrue(select(1, R.string.audio_context_menu_ringtone));
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(select(0, R.string.audio_context_menu_ringtone));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
    }

    /** A saved playlist whose second track is served by a server on this machine. */
    private HttpServer serveTrack(byte[] audio) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/r.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length matches the body, so the client reads exactly the bytes given.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        // The playlist is saved and the screen launched only after the server starts, so row 1's
        // URL is already being served.
        savePlaylist(System.currentTimeMillis(), "Remote",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/r.mp3", "url");
        launch();
        return server;
    }

    @Test
    public void offlineCopyIsDownloadedSavedLoadedBackAndDeleted() throws Exception {
        // 3000 zero bytes stand for the track, so the cached file's length can be checked exactly.
        HttpServer server = serveTrack(new byte[3000]);
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/r.mp3";
        assertTrue(select(1, R.string.audio_context_menu_download));
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(uri));
        java.io.File copy = new java.io.File(cache.getItemPath(uri));
        assertEquals(3000, copy.length());
        AudioCacheService cacheService = host.service(AudioCacheService.class);
        assertEquals(R.id.audio_download_notification, shadowOf(cacheService).getLastForegroundNotificationId());
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        // A separate map is loaded from the saved file, so the pinned flag is checked on what was
        // written to disk rather than on the map in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app, "audio_cache.dat");
        assertTrue(saved.getItem(uri).pinned);

        assertTrue(select(1, R.string.audio_context_menu_delete_offline_copy));
        assertFalse(copy.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
        // The delete outlives a stop and a new process.
        controller.pause().stop().destroy();
        host.runServices();
        // A fresh Host and launch follow; the static cache must still report the track as READY,
        // and download is offered again.
        host = new Host();
        launch();
        assertEquals(CacheItem.CacheState.READY, AudioCacheService.getCache("audio_cache.dat").getState(uri));
        assertTrue(select(1, R.string.audio_context_menu_download));
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void playOfflineCopyDownloadsThenPlaysTheCopy() throws Exception {
        HttpServer server = serveTrack(new byte[3000]);
        assertTrue(select(1, R.string.audio_context_menu_play_offline_copy));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // isStreaming being false shows that the downloaded copy is played rather than the URL.
        assertFalse(service.isStreaming());
        assertEquals("Remote", text(R.id.track_title).toString());
        server.stop(0);
    }

    private void canWriteSettings(int mode) {
        // Sets the write-settings app-op for this process's uid and package name.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    /** A saved playlist: the arrays' first track plus one more. */
    static void savePlaylist(long timestamp, String title, String uri, String type) throws Exception {
        // Track 0 is the bundled asset 001.wav and track 1 is the given URI and type, both with
        // empty descriptions, under the screen's playlist key.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio528622/playlist_0", "Recitations")
                .setTracks(new String[]{"001.wav", uri}, new String[]{"Al-Fatiha", title},
                        new String[]{"", ""}, new String[]{"asset", type}).build();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio528622_playlist.json");
        java.io.File file = app.getFileStreamPath("Audio528622_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // After saving, the first "timestamp":digits field in the JSON is rewritten, so callers
        // choose the saved time; every caller here passes the current time.
        java.nio.file.Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + timestamp).getBytes("UTF-8"));
    }
}
