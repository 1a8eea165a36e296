/*
 * Fetches a live stream's status page off the main thread and turns it into stream metadata.
 * doInBackground rebuilds a URL from the stream URI's scheme, host and port with the fixed path
 * /7.html. It reads the whole page as UTF-8 text and hands it to StreamMetadata.parse7Html. Any
 * IOException along the way gives a null result instead.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (scheme://host:port/7.html) of the live stream whose URI it is executed
 * with and parses it.
 */
public class MetadataTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 5000;

    MetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        Uri streamUri = Uri.parse(uris[0]);
        HttpURLConnection connection = null;

        try {
            // The stream URI's own path and query are dropped; when the URI has no port, getPort
            // gives -1 and URL falls back to the scheme's default port.
            URL url = new URL(streamUri.getScheme(), streamUri.getHost(), streamUri.getPort(), "/7.html");

            connection = (HttpURLConnection) url.openConnection();
            // With five-second connect and read timeouts, a silent server ends in an IOException
            // and a null result rather than a hung task.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));

            try {
                String line;

                // readLine strips line breaks, so the parser gets the page as one string with its
                // lines joined directly.
                while ((line = reader.readLine()) != null)
                    page.append(line);
            } finally {
                reader.close();
            }
            return StreamMetadata.parse7Html(page.toString());
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on success and failure alike; connection is still null only when building or
            // opening the URL failed.
            if (connection != null)
                connection.disconnect();
        }
    }
}
