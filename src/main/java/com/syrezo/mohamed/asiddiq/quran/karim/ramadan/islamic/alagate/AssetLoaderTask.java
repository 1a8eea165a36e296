package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Checks that the bundled track behind the descriptor it is executed with can be opened, then
 * closes the descriptor. Success gives the empty metadata, as for ItemLoaderTask.
 */
public class AssetLoaderTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetLoaderTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The inner finally releases the retriever and closes the descriptor whether or not
            // setDataSource throws. A failure in any of the three goes to the catch below and
            // gives null.
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                try {
                    retriever.release();
                } finally {
                    descriptor.close();
                }
            }
            return StreamMetadata.empty();
        } catch (Exception e) {
            return null;
        }
    }
}
