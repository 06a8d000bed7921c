/*
 * Fetches a remote file's embedded tags on a background thread, handing its callback to
 * PendingTask. doInBackground returns TrackMetadata.empty() instead of null on every failure, so
 * the result can always be read.
 */
package com.lorrolia.djlaylaylay;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/** Reads the tags of a remote file, executed with its url. */
public class StreamInfoTask extends PendingTask<String> {

    private static final String TAG = "StreamInfoTask";

    public interface Callback {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first url is read; any further arguments are ignored.
        if (urls == null || urls.length == 0 || urls[0] == null)
            return TrackMetadata.empty();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers with the fetch.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the tags of " + urls[0], e);
            return TrackMetadata.empty();
        } finally {
            // The finally block frees the retriever whether reading succeeded or not.
            release(retriever);
        }
    }

    /** The title, artist, album and year tags; empty() when the file has none of them. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // Missing tags arrive as null and the constructor makes them "", so a file that has only a
        // year tag still returns a new instance.
        if (metadata.getSongTitle().isEmpty() && metadata.artist.isEmpty() && metadata.album.isEmpty()
                && metadata.year.isEmpty())
            return TrackMetadata.empty();
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Wrapped because an exception thrown from release inside the finally block would
            // replace the result being returned.
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free.
        }
    }
}
