package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the file name (extra FILENAME, see
 * AudioCacheService.getCache) to that file of the app's files and reports SAVED, ERROR or
 * CANCELLED. It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is called in onCreate, before any intent is handled. The notification id is a
        // resource id, distinct from the updater's.
        startForeground(R.id.audio_cache_saver_notification, notification(this, R.string.audio_cache_saving));
    }

    /** What the saver and the updater show while they work in the foreground. */
    static Notification notification(Context context, int titleId) {
        // the "audio_cache" channel is created by AudioCacheService
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
        // The map must already be registered under this name; otherwise the result is ERROR and
        // nothing is written.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result;
        // Cancellation is checked once, before writing. A save already begun runs to its end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache == null) {
            result = "ERROR";
        } else {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The notification is taken down only after the result has been broadcast.
        stopForeground(true);
    }
}
