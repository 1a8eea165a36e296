package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL to a file over HTTP, reporting progress to a callback that can stop the transfer.
 */
final class FileTransfer {

    interface TransferCallback {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** Returns true to stop the transfer. */
        boolean reportProgress(long progressBytes);

        /** The content length, -1 when the server does not give it. */
        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * Refused replies (HTTP status 400 and up, a content type in unacceptableMimeTypes) and failed
     * transfers throw IOException. A stopped or failed transfer leaves no partial file behind.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         TransferCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Must come before getResponseCode(), which sends the request.
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Fails before any file is opened, so an error reply leaves no file.
            if (status >= 400) {
                throw new IOException("HTTP error " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg". Entries
                // in unacceptableMimeTypes must be in that form. Locale.US keeps the lowercasing
                // the same on every device.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // Reported once, before any progress, and -1 when the length is unknown.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Reports fall at the first read that crosses each step, not on exact multiples.
                // With a chunk size of 65536 and 8192-byte reads, they come at 65536, 131072 and
                // so on.
                long nextReport = callback.getChunkSize();
                int count;
                // stopped is checked before each read, so no data is read after the callback asks
                // to stop.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        stopped = callback.reportProgress(progressBytes);
                        nextReport = progressBytes + callback.getChunkSize();
                    }
                }
                if (!stopped) {
                    // A last report with the full count always follows, unless a stop came first;
                    // a stop here also deletes the file.
                    stopped = callback.reportProgress(progressBytes);
                }
            } catch (IOException e) {
                out.close();
                // Deletes the partial file before the error propagates.
                file.delete();
                throw e;
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
