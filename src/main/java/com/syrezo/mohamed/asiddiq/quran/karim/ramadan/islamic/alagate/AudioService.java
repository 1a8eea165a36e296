package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: a bundled asset, the offline copy of a URL
 * track when the cache has one, else the URL itself. Reports its state by local broadcast.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The cache map whose offline copies are played instead of their URLs. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /** The running service, for the playlist manager's static calls; set in onCreate. */
    private static volatile AudioService instance;

    /** Start offset in ms for the next track started; used once, then reset. */
    int queuePosition;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private int startPosition;
    private boolean autoStart;
    /** Key of the playlist that a PLAY intent asked to be loaded, and the track it asked for. */
    private String awaitedPlaylistKey;
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A start position of 0 plays from the beginning without a seek.
            if (startPosition > 0)
                mp.seekTo(startPosition);
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // advance keeps ONE_TRACK on the same track and refuses to pass the last one unless
            // ALL_TRACKS.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK))
                play(playlist.getCurrentIndex());
            else
                stop();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            fail(currentItem != null ? currentItem.title : "");
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Made in onCreate on the main thread, so the runnables posted by the static calls run
        // where the service's fields are used.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before release, so the static calls stop posting to this service.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // With no playlist id, or with the id of the playlist already held, the track is
            // played straight from that playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.key))) {
                // The playlist is not here yet: its loader hands it over through playlistLoaded.
                awaitedPlaylistKey = playlistId;
                pendingIndex = index;
                // Forced on here, so the awaited playlist starts unless setAutoStart(false) comes
                // before it arrives.
                autoStart = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    // With no load intent, the service only waits. A playlistLoaded with the same
                    // key still starts the track.
                    if (loadIntent != null)
                        loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    fail(intent.getStringExtra(EXTRA_TITLE));
                }
            }
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action)) {
            stop();
            // Only STOP ends the service. PAUSE and the end of a playlist leave it started.
            stopSelf();
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // START only keeps the service started.
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager (on its worker thread) once it has loaded a playlist. */
    static void playlistLoaded(final Playlist loaded) {
        // Read once into a local, since the main thread can clear instance meanwhile.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager (on its worker thread) when it has rebuilt a playlist: a
     * service that holds the old copy plays on from the expanded one, at the track it plays.
     */
    static void playlistExpanded(final Playlist expanded) {
        final AudioService service = instance;

        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a rebuild of the playlist held now is taken; others are ignored.
                    if (service.playlist != null && AndromoUtils.equal(service.playlist.key, expanded.key)) {
                        // indexOf uses AudioItem.equals, so title, uri, description, type and
                        // asset flag must all match. Otherwise the new list keeps its own index.
                        int index = expanded.items.indexOf(service.currentItem);
                        if (index != -1)
                            expanded.setCurrentIndex(index);
                        // The rebuilt list takes the running state, since setState writes only to
                        // the list held.
                        expanded.playbackState = service.state;
                        service.playlist = expanded;
                    }
                }
            });
        }
    }

    private void onPlaylistLoaded(Playlist loaded) {
        // A load for another or older request is dropped, so only the playlist awaited last is
        // taken.
        if (awaitedPlaylistKey == null || !awaitedPlaylistKey.equals(loaded.key))
            return;

        awaitedPlaylistKey = null;
        setPlaylist(loaded);
        if (autoStart)
            play(pendingIndex);
        pendingIndex = -1;
    }

    /** Plays a track of the playlist; the paused track resumes instead of starting over. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        // -1 or any index out of range plays the first track.
        if (!playlist.isValidIndex(index))
            index = 0;

        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);

        // A resume needs a paused state and the same uri. Paused is reached only from Playing, so
        // a player exists then.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        // The queued offset is used once, and the next track starts at 0 unless set again.
        startPosition = queuePosition;
        queuePosition = 0;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        try {
            // An offline copy wins over both the asset and the URL.
            String offlinePath = getOfflinePath(item.uri);
            streaming = false;

            if (offlinePath != null)
                player.setDataSource(offlinePath);
            else if (item.isAsset()) {
                String folder = playlist.folder == null ? "" : playlist.folder;
                // Folder "quran" and uri "001.mp3" give "quran/001.mp3". With no folder, the uri
                // is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer does not need the caller's descriptor after setDataSource
                    // returns, so it is closed here.
                    fd.close();
                }
            }
            else {
                player.setDataSource(item.uri);
                // Set only after setDataSource succeeds, so a failed URL never counts as
                // streaming.
                streaming = true;
            }
        } catch (IOException e) {
            // fail's stop releases the player just made, and listeners get Stopped before the
            // error.
            fail(item.title);
            return;
        }

        // Preparing is reported before prepareAsync, so listeners see it before the Playing set in
        // onPrepared.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        player.prepareAsync();
    }

    /** The file of the track's offline copy, or null when the cache has none on storage. */
    private static String getOfflinePath(String uri) {
        // Offline copies are played only when a map is registered under this name; otherwise URL
        // tracks stream.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);

        if (cache != null && cache.hasFile(uri)) {
            String path = cache.getItemPath(uri);
            // A cached item whose file has been deleted falls back to the asset or the URL.
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    private void pause() {
        // A pause while Preparing, Paused or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    /** Stops, then reports the error, so the message outlasts the stopped state in the screen. */
    private void fail(String title) {
        stop();
        Intent error = newBroadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title == null ? "" : title));
        broadcastManager.sendBroadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0 for this service.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    void seekTo(int ms) {
        // A seek is applied only to a prepared player; while Preparing or Stopped it is dropped
        // and nothing is broadcast.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist handed over later through playlistLoaded starts the pending track. */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The position in ms of the current track; -1 when there is none. */
    int getSeekPosition() {
        if (currentItem == null)
            return -1;
        // A track still Preparing reports 0.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : 0;
    }

    /** The length in ms of the current track; -1 when there is none or it is not prepared yet. */
    int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while the current track plays from its URL, not from an asset or offline copy. */
    boolean isStreaming() {
        return currentItem != null && streaming;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
