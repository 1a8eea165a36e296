package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Checks that the track at the URI it is executed with can be opened. The screen shows the item's
 * own title and description, so success gives the empty metadata.
 */
public class ItemLoaderTask extends TrackInfoTask<String> {

    ItemLoaderTask(Callback callback) {
        super(callback);
    }

    /**
     * Any failure, including a missing URI argument, comes back as null.
     */
    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            try {
                // This overload takes http and https URIs; the empty map sends no extra headers.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } finally {
                // Frees the retriever whether or not the source could be opened.
                retriever.release();
            }
            return StreamMetadata.empty();
        } catch (Exception e) {
            return null;
        }
    }
}
