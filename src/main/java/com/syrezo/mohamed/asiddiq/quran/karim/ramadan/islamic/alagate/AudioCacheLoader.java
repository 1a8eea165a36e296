/*
 * Loads a saved cache map on the service's worker thread and announces the outcome by a local
 * broadcast whose action is the prefix plus the result word. The map is built with
 * AudioCacheService.defaultCacheSize() as its limit, so a file holding more unpinned items than
 * that is trimmed as it loads. The map is registered only when loading finished and the service
 * was not destroyed meanwhile. In every case the broadcast echoes FILENAME and MERGE_AND_DELETE so
 * the receiver can match it to its request.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (extra FILENAME) of the app's files, registers the map with
 * AudioCacheService.putCache under that name and reports LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED. MERGE_AND_DELETE is passed back for the cache service to act on.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.";

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.MERGE_AND_DELETE", false);
        String result;
        // A null or empty name gives ERROR without touching storage; the broadcast is still sent,
        // carrying that name.
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cache.load(this, fileName);
                // Checked only after load returns, so a map read while the service was being
                // destroyed is discarded, not registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
