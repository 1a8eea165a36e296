package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file other than the cache service's current one
 * (action SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that
 * name, else the one in the file, else a new one, gets the item as pinned and DOWNLOADED and is
 * saved. SAVED carries KEY, PATH and the AUTOPLAY extras back; ERROR and CANCELLED carry KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.notification(this, R.string.audio_cache_updating));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions send nothing, but the foreground notification is still taken down below.
        if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.KEY");
            String path = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.PATH");
            String result = setDownloaded(fileName, key, path);
            Intent broadcast = new Intent(BROADCAST_PREFIX + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.KEY", key);
            if ("SAVED".equals(result)) {
                broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.PATH", path);
                // The autoplay extras are copied only on SAVED, with false and null when the
                // request had none.
                broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY", false));
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY_INTENT");
                broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }

    /** Returns the name of the broadcast to send: SAVED, ERROR or CANCELLED. */
    private String setDownloaded(String fileName, String key, String path) {
        // Any missing extra gives ERROR before a map is looked up or created.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            return "ERROR";
        }
        // A registered map is changed in place, so its other holders see the new item at once.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache == null) {
                // Items trimmed while this map loads or grows have their files deleted with no
                // callback.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts it
                }
            }
            // Only the file name is kept, and the path is rebuilt from getDirectory. A path
            // outside that folder is not found again under this key.
            cache.setItemFileName(key, new File(path).getName());
            // Pinned, so trim never evicts the downloaded copy.
            cache.setItemPinned(key, true);
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // When cancelled, a registered map has already been changed; only the write is
            // skipped.
            if (cancelled) {
                return "CANCELLED";
            }
            cache.save(this, fileName);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
