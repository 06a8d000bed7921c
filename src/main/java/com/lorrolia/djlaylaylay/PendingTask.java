/*
 * Serves as the base for metadata lookups: subclasses supply doInBackground, and onPostExecute
 * passes the result to the StreamInfoTask callback, replacing a null result with
 * TrackMetadata.empty().
 */
package com.lorrolia.djlaylaylay;

import android.os.AsyncTask;

/**
 * A background lookup of a track's metadata. The callback gets the result on the main thread, and is
 * not called once the task is cancelled.
 */
public abstract class PendingTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final StreamInfoTask.Callback callback;

    PendingTask(StreamInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (callback != null)
            callback.onMetadataLoaded(metadata != null ? metadata : TrackMetadata.empty());
    }
}
