/*
 * Reads a bundled asset's tags off the UI thread. doInBackground points a MediaMetadataRetriever
 * at the asset's byte range and lets StreamInfoTask.readTags turn it into metadata. Any failure
 * falls back to empty metadata.
 */
package com.lorrolia.djlaylaylay;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/** Reads the tags of a bundled asset, executed with its open descriptor (closed when done). */
public class AssetInfoTask extends PendingTask<AssetFileDescriptor> {

    private static final String TAG = "AssetInfoTask";

    public AssetInfoTask(StreamInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        if (fds == null || fds.length == 0 || fds[0] == null)
            return TrackMetadata.empty();
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can cover the whole
            // package file, not just this asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the asset's tags", e);
            return TrackMetadata.empty();
        } finally {
            // Runs on success and failure alike, releasing the retriever and then closing the
            // descriptor the task was given.
            StreamInfoTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
