/*
 * Tests AudioService playback, driven by onStartCommand intents, on Robolectric's
 * ShadowMediaPlayer, where by default every source reports a 1000 ms duration. A local receiver
 * records each state, text, position, track and error broadcast as "ACTION=value" in events, so a
 * test can assert their exact order. The tests cover play, pause with seek and resume, a queued
 * start position, next and previous with wraparound, each repeat mode at the end of a track,
 * loading another playlist through a pending intent, playlist expansion, playback errors, and the
 * choice between a local copy and streaming.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.AudioService.PlaybackState;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This is the prefix of the service's actions, broadcasts and extras.
     */
    private static final String P = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.";
    /**
     * The shadow player supplies the media for these URLs.
     */
    private static final String URL = "http://127.0.0.1:1/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Host.reset();
        // A duration of 1000 ms with no preparation delay means prepare completes at once and a
        // track ends after 1000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = urlPlaylist("Audio528622/playlist_0");
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "ACTION=value" of the one extra that is not PLAYER_TYPE
                Bundle extras = intent.getExtras();
                // Keeps only the action name after the last dot, such as STATE_CHANGED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                for (String key : extras.keySet())
                    if (!key.endsWith("PLAYER_TYPE"))
                        events.add(action + "=" + extras.get(key));
            }
        }, filter);
    }

    /**
     * Builds three url-type tracks titled A, B and C with no descriptions, keyed so the service
     * treats the playlist by that id.
     */
    private static Playlist urlPlaylist(String key) {
        return new Playlist.PlaylistBuilder(key, "t").setTracks(new String[] {URL + "a.mp3", URL + "b.mp3", URL + "c.mp3"},
                new String[] {"A", "B", "C"}, new String[0], new String[] {"url", "url", "url"}).build();
    }

    private Intent intent(String action, int index) {
        // An index of -1 is passed for actions that take no track.
        return new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index);
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the broadcasts posted to the main looper before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void send(String action, int index) {
        send(intent(action, index));
    }

    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, playlist.getCurrentIndex());
        assertSame(playlist.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playPreparesAndPlaysTheTrackWithBroadcasts() {
        send("PLAY", 1);

        assertPlaying(1);
        // The order is preparing, then the title of track 1, then its index, then playing.
        assertEquals(Arrays.asList("STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=B", "TRACK_CHANGED=1",
                "STATE_CHANGED=Playing"), events);
        assertEquals(PlaybackState.Playing, playlist.playbackState);
        assertEquals("B", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        // The track is a url type and has no cached copy, so it streams.
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseSeekAndPlayAgainResumesTheSameTrack() {
        send("PLAY", 0);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        service.seekTo(400);
        events.clear();

        // Playing the paused track resumes it: only the seek position and Playing are broadcast,
        // with no Preparing.
        send("PLAY", 0);

        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("POSITION_CHANGED=400", "STATE_CHANGED=Playing"), events);
        assertPlaying(0);
        assertEquals(400, service.getSeekPosition());
    }

    @Test
    public void queuePositionStartsTheNextTrackOnce() {
        // The queued position applies to the first start at 300 ms, and after NEXT the position is
        // back to 0.
        service.queuePosition = 300;
        send("PLAY", 0);
        assertEquals(300, service.getSeekPosition());
        send("NEXT", -1);
        assertEquals(0, service.getSeekPosition());
    }

    @Test
    public void nextAndPrevMoveThroughThePlaylistAndWrap() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertPlaying(1);
        send("PREV", -1);
        // From track 1, the first PREV goes to 0 and the second wraps to the last track, 2.
        send("PREV", -1);
        assertPlaying(2);
        send("STOP", -1);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        // STOP drops the track and reports a seek position of -1.
        assertEquals(-1, service.getSeekPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // OFF: on to the next track, stopped after the last
        send("PLAY", 1);
        // Waiting 1100 ms, past the 1000 ms duration, ends track 1. With repeat OFF the next wait
        // ends the last track and leaves the service stopped with empty text.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertPlaying(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        // ONE_TRACK replays track 1.
        assertPlaying(1);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        // ALL_TRACKS wraps from the last track to the first.
        assertPlaying(0);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlaysTheTrack() {
        // PLAY for a playlist id that differs from the current one first sends this pending
        // intent, whose action "load" the test checks.
        Intent load = new Intent("load").setClass(app, Audio528622_PlaylistManager.class);
        send(intent("PLAY", 1).putExtra(P + "extra.PLAYLIST_ID", "Audio528622/other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));

        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        // A loaded playlist with a different id leaves playback stopped.
        AudioService.playlistLoaded(urlPlaylist("Audio528622/unrelated"));
        shadowOf(getMainLooper()).idle();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());

        playlist = urlPlaylist("Audio528622/other");
        // The matching id becomes the service's playlist and track 1 plays.
        AudioService.playlistLoaded(playlist);
        shadowOf(getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertPlaying(1);
    }

    @Test
    public void expandedPlaylistReplacesTheOneBeingPlayed() {
        send("PLAY", 0);
        Audio528622_PlaylistManager.setCurrentPlaylist(playlist);
        // The EXPAND intent is handled directly. The expanded playlist of four resource tracks
        // replaces the one being played and keeps its Playing state.
        Robolectric.buildIntentService(Audio528622_PlaylistManager.class).create().get().onHandleIntent(
                new Intent(PlaylistTest.MANAGER + "action.EXPAND")
                        .putExtra(PlaylistTest.EXTRA + "FILES_RES_ID", R.array.Audio528622_track_files)
                        .putExtra(PlaylistTest.EXTRA + "TITLES_RES_ID", R.array.Audio528622_track_titles)
                        .putExtra(PlaylistTest.EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528622_track_descriptions)
                        .putExtra(PlaylistTest.EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528622_track_types));
        shadowOf(getMainLooper()).idle();
        assertSame(Audio528622_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(4, service.getPlaylist().size());
        assertEquals(PlaybackState.Playing, service.getPlaylist().playbackState);
    }

    @Test
    public void unplayableTrackReportsErrorAndStops() throws Exception {
        // setDataSource fails for A; B fails while playing (MediaPlayer onError)
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "a.mp3"), new IOException("no"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // B fails after 500 ms of playback, which the 600 ms idle below passes.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "b.mp3"), failing);

        send("PLAY", 0);
        // A failed start broadcasts Stopped and then an error naming the track title.
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped", "ERROR=Unable to play A"), events);

        send("PLAY", 1);
        events.clear();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped", "ERROR=Unable to play B"), events);
        assertFalse(service.hasTrack());
    }

    @Test
    public void tracksPlayFromTheirAssetOrOfflineCopyElseStreamFromTheUrl() throws Exception {
        Resources r = app.getResources();
        playlist = new Playlist.PlaylistBuilder("Audio528622/playlist_0", "t").setTracks(
                r.getStringArray(R.array.Audio528622_track_files), r.getStringArray(R.array.Audio528622_track_titles),
                new String[0], r.getStringArray(R.array.Audio528622_track_types)).build();
        service.setPlaylist(playlist);
        send("PLAY", 3);
        assertPlaying(3);
        // Track 3 of the resource playlist does not stream.
        assertFalse(service.isStreaming());

        // a URL track whose cached copy is not on storage (yet) streams
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setItemFileName(URL + "b.mp3", "b.mp3");
        // The service looks up the registry under this name when playing a url track.
        AudioCacheService.putCache("audio_cache.dat", cache);
        playlist = urlPlaylist("Audio528622/playlist_0");
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertTrue(service.isStreaming());

        File copy = new File(cache.getItemPath(URL + "b.mp3"));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        // Once the copy exists, the same track plays from storage.
        send("PLAY", 1);
        // The registry is cleared after PLAY has already chosen its source, so later tests do not
        // see this map.
        AudioCacheService.putCache("audio_cache.dat", null);
        assertPlaying(1);
        assertFalse(service.isStreaming());
    }
}
