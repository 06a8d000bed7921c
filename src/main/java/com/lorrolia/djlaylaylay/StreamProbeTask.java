/*
 * Probes a live stream's server for its status page on a background thread and turns the page's
 * comma-separated line into listener counts and a song title. doInBackground derives the page URL
 * from the stream uri, fetches it, reads at most a bounded amount of text, and hands that text to
 * parse. Every failure, a non-200 answer, a short or odd page, an IO error, becomes
 * TrackMetadata.empty(). isCancelled is checked while reading, so a cancelled task stops
 * downloading early.
 */
package com.lorrolia.djlaylaylay;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status page, "7.html" on the stream's host and port, executed with the
 * stream's uri. The page's body holds "current listeners,status,peak,max,unique listeners,bitrate,song
 * title"; an unreachable server or another page gives TrackMetadata.empty().
 */
public class StreamProbeTask extends PendingTask<String> {

    private static final String TAG = "StreamProbeTask";
    private static final int TIMEOUT_MILLISECS = 10000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");

    public StreamProbeTask(StreamInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null)
            return TrackMetadata.empty();
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the protocol, host and port and replaces the path and query: a stream on port
            // 8000 at /stream gives /7.html on port 8000. A uri with no port gives -1, which URL
            // takes as the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // A SHOUTcast server answers the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer returns empty() without reading any body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return TrackMetadata.empty();
            return parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not read the status page of " + uris[0], e);
            return TrackMetadata.empty();
        } finally {
            // disconnect runs in finally, so early returns and exceptions also release the
            // connection.
            if (connection != null)
                connection.disconnect();
        }
    }

    private String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops at end of stream, on cancel, or once 16 KB are held; because one read can add
            // up to 4096 bytes after the check, the text can reach 16383 + 4096 = 20479 bytes. A
            // server answering with the endless stream is cut off by this cap.
            while (!isCancelled() && out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // Decoded as UTF-8; a multibyte character cut off at the cap becomes a replacement
            // character.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            in.close();
        }
    }

    /** The metadata of a status page, or empty() when the page is not of that form. */
    static TrackMetadata parse(String page) {
        if (page == null)
            return TrackMetadata.empty();
        // The song title may hold commas, so it takes the rest after the six numbers.
        String[] fields = TAGS.matcher(page).replaceAll("").trim().split(",", 7);
        // Fewer than seven fields means the page is not of this form. For example
        // "<body>3,1,10,100,8,128,My, Song</body>" loses its tags and splits into seven fields,
        // with "My, Song" as the title.
        if (fields.length != 7)
            return TrackMetadata.empty();
        try {
            // Only the song title comes from text; artist, album and year stay "".
            TrackMetadata metadata = new TrackMetadata(fields[6], null, null, null);
            // trim allows spaces around each number; any field that is not an integer turns the
            // whole page into empty().
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
