package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The offline-copy cache: CacheItems by track URI, with their files in getDirectory(). It holds at
 * most maxSize items; past that the least recently used unpinned items are dropped and their files
 * deleted. All members are synchronized, since the screen reads the map from a background task.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With maxSize 0, each new key first drops every unpinned item, so EMPTY keeps at most one
     * unpinned item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    AudioCacheApi.StatusListener statusListener;

    private final int maxSize;
    // access-ordered: iteration starts at the least recently used item
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean containsItem(String key) {
        // containsKey is not an access, so it leaves the eviction order unchanged.
        return items.containsKey(key);
    }

    /** Returns CacheItem.empty() for a key the map does not hold. */
    public synchronized CacheItem getItem(String key) {
        // get() counts as a use and moves the key to the most recently used end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState state) {
        // An absent key is created here, which can evict other items. The listener hears only a
        // real change.
        CacheItem item = obtainItem(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                // The listener runs on the caller's thread while the map's lock is held.
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setItemPinned(String key, boolean pinned) {
        obtainItem(key).pinned = pinned;
    }

    public synchronized void setItemProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public synchronized void setItemProgressState(String key, int progress, CacheItem.CacheState state) {
        obtainItem(key).progress = progress;
        // Progress changes are never reported; only the state change can reach the listener.
        setItemStatus(key, state);
    }

    public synchronized void setItemFileName(String key, String fileName) {
        obtainItem(key).fileName = fileName;
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // Also counts as a use and moves the item to the recent end.
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    /** The offline copy's path in the cache directory, "" when the item has no file. */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    /** The key of the item whose offline copy is at path, "" when there is none. */
    public synchronized String getItemKey(String path) {
        // Iterating values() does not reorder the map, unlike get().
        for (CacheItem item : items.values()) {
            String itemPath = pathOf(item);
            if (itemPath.length() > 0 && itemPath.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    // a get() would reorder the access-ordered map, so loops over it use this
    private String pathOf(CacheItem item) {
        return item.fileName != null && item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    /** The folder of the offline copies: the app's external "audio" files folder, else its internal one. */
    public String getDirectory() {
        // getDirectory needs AudioApplication.onCreate to have run. getExternalFilesDir gives null
        // when external storage is unavailable. The internal fallback folder is not created here.
        Context context = AudioApplication.getContext();
        File dir = context.getExternalFilesDir("audio");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        return dir.getAbsolutePath();
    }

    /**
     * A file name for the URL's download: its last path segment, with -1, -2... before the
     * extension while another item of the map or a file in the directory has that name.
     */
    public synchronized String makeUniqueName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".mp3" whole, so its variants are ".mp3-1", ".mp3-2".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        String candidate = name;
        // The plain name is tried first. If it is taken, "surah-1.mp3", "surah-2.mp3" and so on
        // follow until one is free in both the map and the directory.
        for (int i = 1; isNameTaken(uri, candidate) || new File(dir, candidate).exists(); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    // the item of the URL itself does not count, so a copy missing on disk keeps its name
    private boolean isNameTaken(String uri, String fileName) {
        for (CacheItem item : items.values()) {
            if (!item.key.equals(uri) && fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the other map's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is locked, so the two locks
        // are never held together.
        List<CacheItem> otherItems = other.snapshot();
        synchronized (this) {
            for (CacheItem item : otherItems) {
                if (!items.containsKey(item.key)) {
                    // New keys go to the recent end, so the trim below drops this map's older
                    // unpinned items first.
                    items.put(item.key, item);
                }
            }
            trim(maxSize);
        }
    }

    /** Writes the items, least recently used first, to the app's private file fileName. */
    void save(Context context, String fileName) throws IOException {
        // The list is copied under the lock and written without holding it. Changes made after the
        // copy are not in the file.
        List<CacheItem> list = snapshot();
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                new FileOutputStream(context.getFileStreamPath(fileName))));
        try {
            // The format is a count, then that many CacheItem objects; load reads it back the same
            // way.
            out.writeInt(list.size());
            for (CacheItem item : list) {
                out.writeObject(item);
            }
        } finally {
            out.close();
        }
    }

    /** Adds the items of the app's private file fileName; FileNotFoundException when it is missing. */
    void load(Context context, String fileName) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(fileName))));
        try {
            // The count comes from the file. Fewer items than it claims end in an EOFException, an
            // IOException.
            int count = in.readInt();
            synchronized (this) {
                for (int i = 0; i < count; i++) {
                    CacheItem item = (CacheItem) in.readObject();
                    // A loaded item replaces one of the same key already in the map and becomes
                    // the most recent.
                    items.put(item.key, item);
                }
                trim(maxSize);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            // Foreign content in the file surfaces as IOException, so callers have one failure
            // type to handle.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<CacheItem>(items.values());
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // room is made first, so the new item itself is never the one dropped
            trim(maxSize - 1);
            // With maxSize 3 and three unpinned items, trim(2) drops the least recently used, and
            // the new item makes three again.
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    // drops least recently used unpinned items past limit, deleting their files
    private void trim(int limit) {
        Iterator<CacheItem> iterator = items.values().iterator();
        // Pinned items are passed over and kept. If all are pinned, the map stays above the limit.
        while (items.size() > limit && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (!item.pinned) {
                String path = pathOf(item);
                // Removing through the iterator is the only way to remove while looping.
                // items.remove would make the next step throw ConcurrentModificationException.
                iterator.remove();
                File file = new File(path);
                // Items without a file, or whose file is already gone, are dropped without a
                // callback.
                if (path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteResult(item.key, path, success);
                    }
                }
            }
        }
    }
}
