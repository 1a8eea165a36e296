/*
 * Holds one screen's tracks, walks them in a play order, and moves that state to and from a JSON
 * file. PlaylistBuilder turns the screen's parallel track arrays into a Playlist and derives the
 * asset folder from the key. PlaylistLoader either copies a Playlist's fields and writes them with
 * save, or reads a file with load and is then passed to the Playlist constructor. advance and
 * previous step currentIndex through order(), which is either plain index order or shuffleOrder,
 * rebuilt whenever its length no longer matches the tracks. Builder and loader each keep a
 * volatile state, and their loops stop as soon as it leaves the value they expect.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its play order, current track and modes. Bundled tracks are
 * assets in the playlist's folder, which is the first part of its key ("Audio528622/playlist_0"
 * keeps its tracks in the asset folder "Audio528622").
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, SAVED }

    /** MANUAL is the user's next; END_OF_TRACK is the player going on by itself. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    String key;
    String title;
    PlaylistSource source;
    String className;
    String folder;
    PlaylistBuilder.LoaderType loader;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<String> trackDescriptions = new ArrayList<>();
    List<AudioItem> items = new ArrayList<>();
    /**
     * Track indices in play order; null until a shuffle is made or loaded.
     */
    ArrayList<Integer> shuffleOrder;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    int position;
    /**
     * Either -1 for no current track or a valid index into items, because setCurrentIndex accepts
     * nothing else.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the loader's items list itself and rebuilds trackDescriptions from it; a loaded
     * currentIndex out of range for these tracks is refused by setCurrentIndex, leaving -1.
     */
    Playlist(PlaylistLoader loader, Context context) {
        key = loader.key;
        title = loader.title;
        source = PlaylistSource.SAVED;
        className = loader.className;
        folder = loader.folder;
        this.loader = loader.loaderType;
        shuffleMode = loader.shuffleMode;
        repeatMode = loader.repeatMode;
        items = loader.items;
        for (AudioItem item : items)
            trackDescriptions.add(item.description);
        shuffleOrder = loader.shuffleOrder;
        position = loader.position;
        setCurrentIndex(loader.currentIndex);
    }

    /** The name of a screen's playlist file: "Audio528622_playlist.json" for that screen. */
    static String fileName(Context context) {
        // The name comes from the context's runtime class, so each screen class gets its own file
        // in the app's files directory.
        return context.getClass().getSimpleName() + "_playlist.json";
    }

    /** True when the calling screen has a saved playlist file. */
    static boolean isSaved(Context context) {
        return context.getFileStreamPath(fileName(context)).exists();
    }

    /** True when the playlist manager holds a loaded playlist. */
    static boolean checkLoaded() {
        return Audio528622_PlaylistManager.getCurrentPlaylist() != null;
    }

    int size() {
        // A null items list counts as empty, so every index check below fails for it.
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    boolean isPlayable(int index) {
        String uri = getItemUri(index);
        return uri != null && uri.length() > 0;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any other out-of-range value is ignored and the current index stays as it was.
        if (isValidIndex(index) || index == -1)
            currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same key and the same tracks in the same order; modes and current track aside. */
    boolean isSameContent(Playlist other) {
        if (other == null)
            return false;
        if (other == this)
            return true;
        // Differing keys or track counts fail before the pairwise comparison of tracks.
        if (!AndromoUtils.equal(key, other.key) || size() != other.size())
            return false;
        for (int i = 0, size = size(); i < size; i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /** Makes a new random play order over all tracks. */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0, size = size(); i < size; i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /** The play order in force: the shuffle order while shuffling, else the list's own order. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left from a list of another length, is replaced by a fresh
            // shuffle before use.
            if (shuffleOrder == null || shuffleOrder.size() != size())
                shuffle();
            return shuffleOrder;
        }
        // Sequential order is built anew on each call as 0, 1, ..., size-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0, size = size(); i < size; i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in the play order and returns false where playing stops. At the end
     * of a track ONE_TRACK stays on it; after the last track only ALL_TRACKS or a manual next goes
     * back to the first.
     */
    boolean advance(AdvanceReason reason) {
        if (size() == 0)
            return false;
        // At the end of a track, ONE_TRACK keeps the current track when there is one; with no
        // current track it falls through and picks the first in the order.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        List<Integer> order = order();
        // indexOf gives -1 when there is no current track, so next is 0 and play starts at the
        // first in the order. Example: order [2,0,1] with current 0 gives indexOf 1, next 2, and
        // current becomes 1.
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            // Past the last track, an end of track with OFF or ONE_TRACK returns false and leaves
            // the index unchanged; a manual next or ALL_TRACKS wraps to the first in the order.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /** Moves to the previous track in the play order, from the first to the last. */
    boolean previous() {
        if (size() == 0)
            return false;
        List<Integer> order = order();
        // From the first position or from no current track, previous is below 0 and the last in
        // the order is chosen. Example: order [2,0,1] with current 2 gives -1, so current becomes
        // 1.
        int previous = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(previous < 0 ? order.size() - 1 : previous);
        return true;
    }

    /** Reads and writes a playlist file: JSON in the app's files directory, with its save time. */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile so that a state set by another thread is seen by the track loop in load, which
         * stops when the state leaves RUNNING.
         */
        volatile State state = State.PENDING;
        long timestamp;
        String key, title, className, folder;
        PlaylistBuilder.LoaderType loaderType;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items = new ArrayList<>();
        ArrayList<Integer> shuffleOrder;
        int currentIndex = -1;
        int position;

        PlaylistLoader() {
        }

        /**
         * Copies the items list so later changes to the playlist's list stay out of the snapshot;
         * shuffleOrder is shared as it is.
         */
        PlaylistLoader(Playlist playlist) {
            key = playlist.key;
            title = playlist.title;
            className = playlist.className;
            folder = playlist.folder;
            loaderType = playlist.loader;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            items = new ArrayList<>(playlist.items);
            shuffleOrder = playlist.shuffleOrder;
            currentIndex = playlist.getCurrentIndex();
            position = playlist.position;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A file that is not JSON of this form leaves the state FAILED. */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            // A missing or unreadable file throws out of load before any parsing, with the state
            // left RUNNING.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                text = bytes.toString("UTF-8");
            }
            try {
                JSONObject json = new JSONObject(text);
                // timestamp, key, items and each track's uri are required, and a missing one
                // throws JSONException, which sets FAILED; the other fields fall back to an empty
                // string, ASSET, the current modes, -1 or 0.
                timestamp = json.getLong("timestamp");
                key = json.getString("key");
                title = json.optString("title");
                className = json.optString("className");
                folder = json.optString("folder");
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below and also sets FAILED.
                loaderType = PlaylistBuilder.LoaderType.valueOf(json.optString("loader", "ASSET"));
                shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
                repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
                currentIndex = json.optInt("currentIndex", -1);
                position = json.optInt("position");
                JSONArray tracks = json.getJSONArray("items");
                // Appends to items, which starts empty in a fresh loader; a state change mid-loop
                // keeps the tracks read so far.
                for (int i = 0; i < tracks.length() && state == State.RUNNING; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title"), track.getString("uri"),
                            track.optString("description"), track.optBoolean("asset"),
                            AudioItem.StreamType.valueOf(track.optString("streamType", "ON_DEMAND")));
                    items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                // A saved order whose length differs from the number of tracks read is skipped,
                // and shuffleOrder keeps its previous value.
                if (order != null && order.length() == items.size()) {
                    shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++)
                        shuffleOrder.add(order.getInt(i));
                }
                // Only a run the state loop was not interrupted in becomes DONE; a cancelled load
                // stays CANCELLED.
                if (state == State.RUNNING)
                    state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("key", key);
                json.put("title", title);
                json.put("className", className);
                json.put("folder", folder);
                // A null loader type is written as ASSET, the same default load uses.
                json.put("loader", loaderType == null ? "ASSET" : loaderType.name());
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("currentIndex", currentIndex);
                json.put("position", position);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : items) {
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("asset", item.asset)
                            .put("streamType", item.streamType.name()));
                }
                json.put("items", tracks);
                // Written only when present; load then finds no shuffleOrder and leaves its own
                // untouched.
                if (shuffleOrder != null)
                    json.put("shuffleOrder", new JSONArray(shuffleOrder));
                // Overwrites the whole file; a write failure throws IOException with the state
                // still RUNNING.
                try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors surface as IOException after FAILED is set, while load keeps them to
                // its state.
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from the screen's track arrays. */
    static class PlaylistBuilder {
        enum LoaderType { ASSET }

        enum State { PENDING, RUNNING, CANCELLED, DONE }

        volatile State state = State.PENDING;
        String key;
        String title;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        String className;
        LoaderType loader = LoaderType.ASSET;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;
        int position;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(Context context) {
            // No key, and the application's label as the title.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        PlaylistBuilder(String key, String title) {
            this.key = key;
            this.title = title;
        }

        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Clears first, so the tracks are replaced; addTracks alone appends to them.
            tracks.clear();
            return addTracks(files, titles, descriptions, trackTypes);
        }

        /** The arrays run in parallel; a missing title, description or type counts as empty. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the count, extra entries in the other arrays are ignored, and
            // shorter ones give "". Example: 3 files and 2 titles give the third track the title
            // "".
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                tracks.add(AudioItem.fromTrackType(i < titles.length ? titles[i] : "", files[i],
                        i < descriptions.length ? descriptions[i] : "",
                        i < trackTypes.length ? trackTypes[i] : ""));
            }
            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Returns null once cancelled. */
        Playlist build() {
            if (isCancelled())
                return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.title = title;
            playlist.source = source;
            playlist.className = className;
            // The key's part before its first slash. Example: "Audio528622/playlist_0" has its
            // slash at 11, giving "Audio528622"; a null key, a key with no slash or one starting
            // with a slash gives "".
            playlist.folder = (key != null && key.indexOf('/') > 0) ? key.substring(0, key.indexOf('/')) : "";
            playlist.loader = loader;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so tracks added to the builder later don't reach the built playlist.
            playlist.items = new ArrayList<>(tracks);
            for (AudioItem item : tracks)
                playlist.trackDescriptions.add(item.description);
            playlist.position = position;
            // Set after items so the index is checked against the new tracks.
            playlist.setCurrentIndex(currentIndex);
            // Each build in shuffle mode gets a fresh random order.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            if (state == State.RUNNING)
                state = State.DONE;
            // A cancel during the build keeps the state CANCELLED and returns null in place of the
            // playlist.
            return isCancelled() ? null : playlist;
        }
    }
}
