/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * step as local broadcasts. onHandleIntent reads the source URI, target path and options from the
 * intent extras. downloadFile holds a Wi-Fi lock while FileTransfer copies the data, and
 * ProgressCallback relays the byte counts. Each broadcast carries the starting intent's extras
 * plus its own. A CANCEL action arrives through onStartCommand on the main thread and sets
 * volatile flags that the worker and the callback read; broadcastManager must be set in onCreate
 * before any of this runs.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    @SuppressWarnings({"WeakerAccess", "unused"})
    public FileDownloader() {
        // The simple class name becomes the name of the worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. It returns null when
     * an argument is null or the transfer threw IOException, and the IOException case also sends
     * ERROR.
     */
    @SuppressWarnings("ConstantConditions")
    private File downloadFile(final String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, final boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // When toPath is a directory, the file name comes from the URL. A null guess aborts with
        // IllegalArgumentException, which is not caught here.
        if (file.isDirectory()) {
            // the target is a directory, so name the file after the source URL
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // Without overwrite, an existing file counts as done: no DOWNLOADING broadcast and no
        // transfer happen, and the caller still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        // The full Wi-Fi lock keeps the Wi-Fi radio active for the whole transfer.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                // A failing acquire is only logged, and the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // DOWNLOADING reports this absolute path even when the caller passed a directory or a
            // relative path.
            toPath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcast.putExtras(sourceIntent.getExtras());
            }
            broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(broadcast);
            // Each download gets a fresh callback. It is stored in the field so onDestroy or a
            // CANCEL can set its flag while FileTransfer runs.
            progressCallback = new ProgressCallback(fromUri, new Intent(sourceIntent));
            FileTransfer.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressCallback);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // The lock is released in every outcome, including exceptions other than IOException,
            // which still propagate.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Unlike ERROR, the CANCELLED broadcast carries no message extra, only the source URI on top
     * of the starting intent's extras.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The message comes from the exception and may be null when the exception has none.
     */
    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * These hold the source URI and start time of the request being handled. They are written on
     * the worker thread and compared against CANCEL requests on the main thread.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * This stays null until the first download starts and is replaced by each later download.
     */
    volatile ProgressCallback progressCallback;

    /**
     * Set in onCreate. Every broadcast in this class goes through it, so only receivers inside the
     * app see them.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled; // cancelled flag for the overall task processing itself (beyond just the download task)

    @Override
    public void onDestroy() {
        // Both flags are set so that a download still running on the worker thread also sees the
        // cancel through its callback.
        cancelled = true;
        if (progressCallback != null) progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing TIMESTAMP reads as 0, which disables the timestamp check in onStartCommand.
        sourceUri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.OVERWRITE", true);

        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over the result, so a download that finished or failed after the
        // cancel is still reported as CANCELLED.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        // A null file here means ERROR was already sent, so nothing more is broadcast.
        if (file != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", sourceUri);
            broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a download that
     * is already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TIMESTAMP", 0);
                // This ignores a CANCEL older than the running request. With a running timestamp
                // of 1000, a cancel stamped 900 is dropped, while 1000, 1200 or 0 passes; a
                // running timestamp of 0 accepts all.
                boolean guard =
                        timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A CANCEL with no FROM_URI stops whatever is running. Otherwise the URI must be
                // non-empty and equal the current one, and the guard must pass.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && guard)) {
                    cancelled = true;
                    if (progressCallback != null) progressCallback.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Passing the intent on queues it for onHandleIntent, as for any start request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives size, chunk and progress calls from FileTransfer and turns each progress report
     * into a PROGRESS broadcast tagged with this download's URI.
     */
    final class ProgressCallback implements FileTransfer.TransferCallback {

        /**
         * Set from the service on another thread and checked on every progress report.
         */
        volatile boolean cancelled;

        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;

        ProgressCallback(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * The chunk is 5% of the total but at least 2 MiB. A 100 MiB total gives 5 MiB, 10 MiB
         * gives 0.5 MiB raised to 2 MiB, and an unknown total of 0 also gives 2 MiB.
         */
        @Override
        public final int getChunkSize() {
            int chunkSize = (int) (totalBytes * 0.05);
            if (chunkSize < 1024 * 1024 * 2) {
                chunkSize = 1024 * 1024 * 2;
            }
            return chunkSize;
        }

        /**
         * After cancellation no broadcast is sent, and the returned flag tells the transfer that
         * the download was cancelled.
         */
        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        /**
         * Until this is called totalBytes is 0, so progress broadcasts report a total of 0 and the
         * chunk size stays at its 2 MiB floor.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
