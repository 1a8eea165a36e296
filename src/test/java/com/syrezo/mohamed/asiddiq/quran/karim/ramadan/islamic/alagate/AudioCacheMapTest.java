/*
 * Tests AudioCacheMap with a capacity of 3 and a deletion listener that records each report as
 * "key success" in deleted, so a test can check which files were removed. It covers eviction of
 * the least recently used unpinned item along with its file, unique file naming checked against
 * both map entries and files on storage, a merge that keeps existing entries, and a save and load
 * round trip through app storage.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.CacheItem.CacheState.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    /**
     * The listener gets the key, the path and a success flag, and only the key and flag are kept.
     */
    private final AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + " " + success));

    /**
     * Names the item first so that getItemPath resolves, then creates the empty file. The mkdirs
     * call is needed because the cache folder may not exist yet, and the createNewFile assertion
     * proves the file was not there before.
     */
    private File onDisk(String key, String name) throws IOException {
        map.setItemFileName(key, name);
        File file = new File(map.getItemPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void dropsLeastRecentlyUsedUnpinnedItemsAndTheirFiles() throws IOException {
        File a = onDisk("a", "a.mp3");
        map.setItemPinned("a", true);
        File b = onDisk("b", "b.mp3");
        map.setItemStatus("c", READY);
        // Touching b makes c the oldest unpinned item. With a pinned, adding d makes four items,
        // so c goes. Adding e then evicts b, while a, d and e stay.
        map.getItem("b");
        map.setItemStatus("d", READY); // c is the least recently used unpinned item
        assertFalse(map.containsItem("c"));
        assertTrue(map.containsItem("b"));
        map.setItemStatus("e", READY);
        assertFalse(map.containsItem("b"));
        assertFalse(b.exists());
        // Only b's report appears, so evicting c, which had no file, reported nothing.
        assertEquals(Collections.singletonList("b true"), deleted);
        assertTrue(map.containsItem("a") && a.exists());
    }

    @Test
    public void makesNamesUniqueAgainstItemsAndFiles() throws IOException {
        map.setItemFileName("x", "t.mp3"); // named in the map only
        onDisk("y", "t-1.mp3");
        map.setItemFileName("y", ""); // on disk only
        // The query is dropped and the last path segment t.mp3 is used. That name is held by x in
        // the map, and t-1.mp3 exists on disk even though y no longer names it, so the next free
        // name is t-2.mp3.
        assertEquals("t-2.mp3", map.makeUniqueName("http://host/p/t.mp3?x=1"));
    }

    @Test
    public void mergeAddsOnlyMissingItems() {
        // A null listener is accepted for a map whose evictions need no reporting.
        AudioCacheMap other = new AudioCacheMap(3, null);
        map.setItemStatus("a", READY);
        other.setItemStatus("a", ERROR);
        other.setItemStatus("b", DOWNLOADED);
        // Key a already exists, so it keeps READY, and only b is copied in.
        map.mergeFrom(other);
        assertEquals(READY, map.getState("a"));
        assertEquals(DOWNLOADED, map.getState("b"));
    }

    @Test
    public void savesAndLoadsBack() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        map.setItemFileName("a", "a.mp3");
        map.setItemPinned("a", true);
        map.setItemProgressState("a", 42, PAUSED);
        map.save(context, "m.dat");
        AudioCacheMap loaded = new AudioCacheMap(3, null);
        loaded.load(context, "m.dat");
        CacheItem item = loaded.getItem("a");
        assertEquals("a.mp3", item.fileName);
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
        assertEquals(PAUSED, item.state);
        // Loading a file that does not exist throws instead of leaving an empty map.
        assertThrows(FileNotFoundException.class, () -> loaded.load(context, "none.dat"));
    }
}
