/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the helper
 * services that load it, save it, download its items and record downloads in other cache files.
 * Requests come through onStartCommand actions or the AudioCacheApi methods reached through the
 * binder. Results come back as local broadcasts to four receivers registered in onCreate. Those
 * receivers update item states in currentCache, track pending downloads and a
 * foreground-notification counter, and rebroadcast under the service's own actions. Change and
 * save timestamps decide when a save is needed, and a static map of cache maps keyed by file name
 * hands maps between the service and its helpers.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by forwarding to currentCache. Each forwarding method falls back
 * to an empty or false result once onDestroy has cleared that field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * File name of the save in progress, or "" when none. startSaver refuses a second save of the
     * same name while it is set. Each saver result clears it only when its FILENAME extra matches.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the load in progress, or "" when none. startLoader skips a name equal to it.
     * The loader receiver reports CANCELLED, FILE_NOT_FOUND and ERROR only for the name held here.
     */
    private String loaderFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that raised the foreground notification. It is raised in
     * startForegroundNotification and lowered by result broadcasts, and it is clamped at zero.
     * Reaching zero triggers a save and removes the notification.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis of the last item status change, merge or load. hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that succeeded. It is 0 before any save, so the first change
     * counts as unsaved. Example: a change at 1000, a save started at 1200, then a change at 1300;
     * after SAVED, lastSaveTime is 1200, which is below 1300, so the data stays unsaved.
     */
    private long lastSaveTime;
    /** When the running save started; a change after it is not in the saved file. */
    private long saveStartTime;
    /**
     * URIs this service sent to the downloader or saw reported as DOWNLOADING. The set is kept
     * null rather than empty, because every removal nulls it once it empties, and isDownloading
     * treats null as no downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file that currentCache belongs to, "" until switchCache sets it. Downloads
     * carry it as AUDIO_CACHE_FILENAME, so their results can be told apart from those of another
     * file.
     */
    String currentFileName = "";
    /**
     * File name of a load deferred until the running save ends. Each saver result starts the
     * loader for it and clears it. startLoader and the LOADED handler also clear it once that file
     * is being loaded or has loaded.
     */
    private String pendingFileName = "";

    /**
     * First constructor argument of every AudioCacheMap this service creates. defaultCacheSize
     * exposes it to the rest of the package.
     */
    private static final int CACHE_SIZE_DEFAULT = 1024;

    static int defaultCacheSize() {
        return CACHE_SIZE_DEFAULT;
    }

    /**
     * Static, so its entries outlive any one service instance. putCache creates it lazily as a
     * ConcurrentHashMap, so it is null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every broadcast this service sends or listens to goes through it, so the
     * messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast carrying key and path. A failure becomes an ERROR broadcast whose message is built
     * from the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map in use before any file is chosen. Its status listener is attached in onCreate, because
     * cacheStatusListener is declared further down and is still null when this initializer runs.
     */
    AudioCacheMap currentCache = new AudioCacheMap(CACHE_SIZE_DEFAULT, deleteCallback);

    /**
     * Registers cache under key, or with a null cache removes key, so putCache("a", null) drops
     * the entry for "a". A null or empty key does nothing, which keeps "" from ever being a
     * registered name.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, or when nothing has been put yet.
     * switchCache treats that null as "not loaded".
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(key);
        }
        return cache;
    }

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads that
     * finished for another cache file. SAVED is rebroadcast as DOWNLOADED and may fire the
     * autoplay intent. CANCELLED and ERROR only release the download's share of the foreground
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY", false);
                    // The autoplay intent is sent before the DOWNLOADED broadcast, so playback can
                    // start before listeners see the result.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the receiver of the autoplay intent is gone; nothing to do
                            }
                        }
                    }
                    // Only a download still held in pendingDownloads holds a share of
                    // activeDownloads, so only such a download lowers the count. An untracked key
                    // is just rebroadcast.
                    if (isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads running the count goes from 2 to 1 and the
                        // notification stays. The next result takes it from 1 to 0, which saves
                        // the changed map and removes the notification with stopForeground(true).
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.KEY");
                // A null, empty or untracked key is ignored here, so a repeated CANCELLED for the
                // same key cannot lower the count twice.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.KEY");
                // Handled like CANCELLED, with no error broadcast: only the bookkeeping for a
                // tracked key is released.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to currentCache when the download was
     * started for the current cache file, or when the current map already holds its URI. A
     * DOWNLOADED event for another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so a broadcast without a cache file name is applied
            // only if the current map holds its URI.
            boolean sameFileName = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameFileName || currentCache.containsItem(uri)) {
                        String toPath = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH");
                        // Marking the item and adding it to pendingDownloads here lets later
                        // results for this URI lower the foreground count. A download started
                        // elsewhere is tracked from this point on.
                        currentCache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addDownload(uri);
                        broadcastDownloading(uri, toPath);
                    }
                }
            }
            if ("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameFileName || currentCache.containsItem(uri)) {
                        String toPath = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH");
                        // A finished download is pinned before its state is set to DOWNLOADED.
                        currentCache.setItemPinned(uri, true);
                        currentCache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the receiver of the autoplay intent is gone; nothing to do
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, because isDownloading
                        // would return false for it afterwards.
                        boolean wasForeground = sameFileName || isDownloading(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        if (wasForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!sameFileName) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0
                                && uri != null && uri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // The extras of the DOWNLOADED broadcast, including AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied first. The cache file name, KEY and PATH
                            // are then set on top. ContextCompat uses startForegroundService on
                            // API 26 and above.
                            Intent updaterIntent = new Intent("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.KEY", uri);
                            updaterIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress updates change only the notification, not the cache item.
            if ("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameFileName || currentCache.containsItem(uri)) {
                        long progress = intent.getLongExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH");
                        // Example: "/data/a/b.mp3" gives "b.mp3", and "C:\\x\\c.mp3" gives "c.mp3"
                        // through the backslash fallback. "d.mp3" is kept whole, and a null path
                        // gives "".
                        String fileName = "";
                        if (toPath != null) {
                            int k = toPath.lastIndexOf('/');
                            if (k < 0) {
                                k = toPath.lastIndexOf('\\');
                            }
                            fileName = toPath;
                            if (k >= 0) {
                                fileName = toPath.substring(k + 1);
                            }
                        }
                        // Uses the shared builder and the same notification id as startForeground,
                        // so each update replaces the foreground notification. Missing byte extras
                        // default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameFileName || currentCache.containsItem(uri)) {
                        // The state is set for any matching URI. The count is lowered only for the
                        // current file or a tracked URI, as in DOWNLOADED.
                        currentCache.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
                        if (sameFileName || isDownloading(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameFileName || currentCache.containsItem(uri)) {
                        // A non-empty ERROR_MESSAGE is sent on in the FILE extra. Otherwise an
                        // ERROR broadcast with an empty FILE is sent.
                        currentCache.setItemStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (sameFileName || isDownloading(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused, so text and progress set by one call stay on it until the next call
     * overwrites them. startDownload resets the text to "" for each new download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more download. startForeground with the same id replaces the
     * notification that is already shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Reads the flag stored by markNotFound under "notfound_" plus fileName. fileName must not be
     * null, and an empty name returns false.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Writes the flag with apply(), which commits in the background. A null or empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for fileName unless the name is null, empty or already loading. Only
     * one load name is held, so starting another file replaces loaderFileName, and results for the
     * earlier file then no longer match it.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loaderFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME", fileName);
            loaderFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load marked MERGE_AND_DELETE folds its file into the
     * current map and then deletes the file. Any other load becomes current only if its name still
     * equals currentFileName, so a load for a file switched away from is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one and drop its file
                        boolean merged = false;
                        // The loaded map is the one registered under its own name; a null from
                        // getCache means there is nothing to merge.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = cacheStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    // The current entries are merged into the loaded map, and that
                                    // map then replaces currentCache under currentFileName.
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                putCache(currentFileName, currentCache);
                                // The merged file is deleted in the background with its result
                                // ignored. It is flagged as not found, and its entry in cacheMaps
                                // is removed, so from then on only currentFileName names the
                                // merged map.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveCurrent writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // With mergeCurrent set, the placeholder map made by switchCache is merged
                        // into the loaded map, so items added while loading are kept.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared here as well as below, since only this branch finishes the
                        // tracked load.
                        loaderFileName = "";
                    }
                    // Also clears a load that was merged, or one made stale because
                    // currentFileName moved on.
                    if (fileName.equals(loaderFileName)) {
                        loaderFileName = "";
                    }
                }
            } else if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
                // Reported only for the load being tracked, so a late cancel of a replaced load
                // stays silent.
                if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            } else if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file is only flagged, with no broadcast. For the
                // tracked load it becomes a plain ERROR broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            } else if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are not reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            }
        }
    }

    /**
     * Registers cache in cacheMaps under fileName, so it can be looked up by that name through
     * getCache, and starts AudioCacheSaver. A second save of the same name is refused while one
     * runs. saveStartTime marks the point that lastSaveTime moves to on success.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            saverIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Saves currentCache under currentFileName only when hasUnsavedChanges is true. It runs when
     * the last download ends and in onDestroy.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Handles AudioCacheSaver results for the save being tracked. All three results clear
     * savingFileName and then start any load deferred in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, to when it started, so a change
                    // made while it ran stays unsaved. After a cancel or error, hasUnsavedChanges
                    // stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A deferred load starts only after the save ends, so the loaded map does not
                    // replace data that is still being written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes stay unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Gets every status change after the STATUS_CHANGE broadcast, when it is set.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Attached to each map made current. Each change stamps lastChangeTime, which is what turns
     * hasUnsavedChanges true, then broadcasts the new state.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Makes cacheFileName current. If no map is registered for it, an empty placeholder is
     * installed and the loader is started. The loader's LOADED result then calls this again with
     * mergeCurrent set to true.
     */
    final void switchCache(String cacheFileName, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(cacheFileName);
        // The placeholder is registered before the loader starts. A repeated switch to the same
        // name therefore finds it and takes the else branch instead of starting another load.
        if (cache == null) {
            currentCache = new AudioCacheMap(CACHE_SIZE_DEFAULT, deleteCallback);
            currentCache.statusListener = cacheStatusListener;
            putCache(cacheFileName, currentCache);
            startLoader(cacheFileName);
        } else {
            // A registered map may have been created without this service's callbacks. Setting
            // them here keeps its deletes and status changes reported through this instance.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = cacheStatusListener;
            // With mergeCurrent set, the entries of the outgoing current map are merged into the
            // target map. Without it, they are just left behind.
            if (mergeCurrent && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, so the loader's LOADED check against currentFileName matches a
        // switch made while loading.
        currentFileName = cacheFileName;
    }

    /**
     * Channel used by the download notification builder. The channel itself is created in onCreate
     * on API 26 and above.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder wrapping this instance, through which clients reach
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    /**
     * Creates the low-importance notification channel, makes sure there is a current map with its
     * status listener, and registers the four result receivers. Each receiver is created only
     * while its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates do not disturb the user.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a fresh map, so status
        // changes are never recorded on the shared empty instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(CACHE_SIZE_DEFAULT, deleteCallback);
        }
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.ERROR");
            // Every broadcast in this family carries CATEGORY_DEFAULT, and an intent filter
            // matches only when it holds each category of the intent, so the filter declares it
            // too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset when the receiver is registered, so no stale save name can block a new
                // save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.START")) {
        } else if (action.equals("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 800, the save
            // is skipped. Without the flag, the save runs whatever the timestamps say.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY_INTENT");
            // Results come back later as broadcasts; the boolean from startDownload is dropped
            // here.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to replay this command.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Unregisters the receivers, saves any unsaved changes, and detaches this service's callbacks
     * from the current map. A map still held in cacheMaps then no longer calls into the destroyed
     * service. Clearing currentCache makes the API methods return their empty defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves currentCache under cacheFileName whether or not it changed. A null or empty name does
     * nothing. Another name also registers the current map under that name in cacheMaps.
     */
    final void saveCache(String cacheFileName) {
        startSaver(cacheFileName, currentCache);
    }

    /**
     * A null set or a null URI counts as not downloading.
     */
    final boolean isDownloading(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * ArraySet ignores duplicates, so startDownload and a later DOWNLOADING broadcast for the same
     * URI leave a single entry.
     */
    private void addDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The broadcast helpers below each send a local broadcast with CATEGORY_DEFAULT and extras
     * under the service's own action names.
     */
    final void broadcastDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved. Example: change 1200, save 1200 gives false; change 1201 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in the FILE extra. The two-argument form puts it in ERROR_MESSAGE and the
     * name in FILE.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key arrives in fileName and is sent as FILE, and the state is sent by its enum name.
     * status must not be null.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.STATUS", status.name());
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when a recorded copy exists on disk, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the getters below return false, "" or CacheItem.empty() when currentCache is null,
     * which is the case after onDestroy.
     */
    public final boolean containsItem(String uri) {
        boolean containsItem = false;
        if (currentCache != null) {
            containsItem = currentCache.containsItem(uri);
        }
        return containsItem;
    }

    public final void setItemProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setItemProgress(uri, progress);
        }
    }

    public final void setItemProgressState(String uri, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemProgressState(uri, progress, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemStatus(uri, status);
        }
    }

    public final void setItemPinned(String uri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setItemPinned(uri, pinned);
        }
    }

    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getAudioCacheDir() {
        String cacheDir = "";
        if (currentCache != null) {
            cacheDir = currentCache.getDirectory();
        }
        return cacheDir;
    }

    public final String getItemPath(String uri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getItemPath(uri);
        }
        return path;
    }

    public final String getItemKey(String path) {
        String uri = "";
        if (currentCache != null) {
            uri = currentCache.getItemKey(path);
        }
        return uri;
    }

    public final boolean hasFile(String uri) {
        boolean hasFile = false;
        if (currentCache != null) {
            hasFile = currentCache.hasFile(uri);
        }
        return hasFile;
    }

    /**
     * Plain download: an existing copy is reused, and nothing is played.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, when a recorded copy exists on disk, or
     * when a download was started. Returns false for a null or empty URI, no current map, or no
     * connection.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, or with no file recorded, the method goes straight to a new
            // download. Otherwise the recorded path is checked on disk.
            if (overwrite || !currentCache.hasFile(fromUri)) {
            } else {
                String toPath = currentCache.getItemPath(fromUri);
                File file = new File(toPath);
                // A recorded file missing from disk falls through and is downloaded again.
                if (file.exists()) {
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    // The copy is here already, so a play request plays it at once.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the receiver of the autoplay intent is gone; nothing to do
                        }
                    }
                    return true;
                }
            }
            if (ConnectivityUtils.isConnected()) {
                // QUEUED is set only when online, so an offline request leaves the item state as
                // it was.
                currentCache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                // A fresh unique file name is set before getItemPath is read below, so the
                // downloader writes to the new name.
                currentCache.setItemFileName(fromUri, currentCache.makeUniqueName(fromUri));
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH", currentCache.getItemPath(fromUri));
                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // above whether an existing copy is reused.
                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground notification is posted only for a download that starts, since
                // each one raises activeDownloads until its result broadcast lowers it.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The URI is added to pendingDownloads right after the start, so results arriving
                // for it lower the foreground count.
                startService(downloadIntent);
                addDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Unpins the item and returns it to READY, deleting its file in the background if the file
     * exists. Returns true whenever the device is connected and the map records a file, even if
     * the path turns out empty.
     */
    public final boolean delete(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (ConnectivityUtils.isConnected() && currentCache.hasFile(uri)) {
                final String path = currentCache.getItemPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A recorded file missing from disk is reset at once, with no DELETED
                    // broadcast.
                    if (file.exists()) {
                        // The map is held here, since the service may be destroyed, and its
                        // current cache cleared, before the deletion ends.
                        final AudioCacheMap cache = currentCache;
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                // On success the captured map is updated and DELETED is broadcast.
                                // On failure an ERROR broadcast carries the URI and a message
                                // built from the path.
                                if (success) {
                                    cache.setItemPinned(uri, false);
                                    cache.setItemStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        currentCache.setItemPinned(uri, false);
                        currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

}
