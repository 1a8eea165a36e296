package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.os.AsyncTask;

/**
 * Reads a track's details off the main thread and hands them to its callback: a result as the
 * metadata, no result (null) as an error. A cancelled task reports nothing, since AsyncTask then
 * calls onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    interface Callback {
        void onTrackInfo(StreamMetadata metadata);

        void onTrackInfoError();
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the main thread, so callbacks may touch views.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null result, such as from a page parse7Html rejects, is reported as an error.
        if (metadata != null)
            callback.onTrackInfo(metadata);
        else
            callback.onTrackInfoError();
    }
}
