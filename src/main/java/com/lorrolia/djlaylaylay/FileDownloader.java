/*
 * onStartCommand runs on the main thread for every intent before it is queued. It records a
 * request's uri in pendingUris or, for CANCEL, marks the uri as cancelled at once. onHandleIntent
 * then takes requests one by one on the worker thread and calls download. Afterwards it always
 * clears the active connection and the uri's pending and cancelled marks. download publishes the
 * running uri and connection in volatile fields so cancel can disconnect them. It checks
 * cancelledUris before connecting, between reads and after a failure, to choose between CANCELLED
 * and ERROR. Progress and error broadcasts go out through LocalBroadcastManager.
 */
package com.lorrolia.djlaylaylay;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread. The body
 * goes to TO_PATH plus ".part", renamed when complete, so a file at TO_PATH is always whole. Each
 * broadcast carries the request's extras. The CANCEL action is acted on at once: a queued request
 * is skipped, a running one is disconnected and its partial file removed.
 */
public class FileDownloader extends IntentService {

    private static final int BUFFER_SIZE = 8192;
    /**
     * At most one PROGRESS broadcast per 250 ms during the copy, plus the final one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Uris of requests queued or running; only these can be cancelled. */
    private final Set<String> pendingUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Written on the main thread by cancel and read on the worker thread between reads, hence a
     * synchronized set.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set by the worker and read by cancel on the main thread; volatile so the main thread sees
     * the worker's latest values.
     */
    private volatile String activeUri;
    private volatile HttpURLConnection activeConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
            if ("com.lorrolia.djlaylaylay.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // Handled here rather than in onHandleIntent because the worker is busy with the
                // current download and would reach a queued CANCEL only after that download ended.
                cancel(fromURI);
            } else if (fromURI != null) {
                // Recorded before queueing, so a CANCEL that arrives while the request waits can
                // still find it.
                pendingUris.add(fromURI);
            }
        }
        // A CANCEL still goes through the queue (as a no-op), so the service stops only after it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(String fromURI) {
        // A cancel for a finished or unknown uri is ignored, so it cannot leave a stale mark that
        // would cancel a later request for the same uri.
        if (fromURI == null || !pendingUris.contains(fromURI))
            return;
        cancelledUris.add(fromURI);
        // Read once into a local, so the worker clearing activeConnection in between cannot make
        // the null check and the disconnect see different values.
        final HttpURLConnection connection = activeConnection;
        // A disconnect happens only when this uri is the one running. A queued request is stopped
        // instead by the cancelledUris check when its download starts.
        if (connection != null && fromURI.equals(activeUri)) {
            // disconnect can wait for a read in progress, so it runs off the main thread
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.lorrolia.djlaylaylay.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
        try {
            download(intent, fromURI);
        } finally {
            activeUri = null;
            activeConnection = null;
            if (fromURI != null) {
                pendingUris.remove(fromURI);
                cancelledUris.remove(fromURI);
            }
        }
    }

    private void download(Intent request, String fromURI) {
        String toPath = request.getStringExtra("com.lorrolia.djlaylaylay.extra.TO_PATH");
        // A missing uri or path is reported as an error without any network access.
        if (fromURI == null || fromURI.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, getString(R.string.error_download_no_path));
            return;
        }
        // A request cancelled while it waited in the queue ends here without connecting.
        if (cancelledUris.contains(fromURI)) {
            broadcast(request, "com.lorrolia.djlaylaylay.FileDownloader.broadcast.CANCELLED");
            return;
        }
        File target = new File(toPath);
        // A file at TO_PATH is whole (see the class comment), so it is reused unless OVERWRITE.
        if (target.exists() && !request.getBooleanExtra("com.lorrolia.djlaylaylay.extra.OVERWRITE", false)) {
            broadcast(request, "com.lorrolia.djlaylaylay.FileDownloader.broadcast.DOWNLOADED");
            return;
        }
        // Sibling of the target, for example /music/a.mp3 becomes /music/a.mp3.part.
        File partial = new File(toPath + ".part");
        File parent = target.getParentFile();
        // If the folders cannot be made, opening the partial file throws and the request ends as
        // an error.
        if (parent != null)
            parent.mkdirs();

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            // Published before the request is sent, so a cancel during connect or header reading
            // can already disconnect it.
            activeUri = fromURI;
            activeConnection = connection;
            // 15 s to connect and 30 s per read. A timeout throws and ends as an error unless the
            // uri was cancelled.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.lorrolia.djlaylaylay.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. A disconnect from cancel during this call throws
            // an IOException, which the catch below handles.
            int code = connection.getResponseCode();
            // Any code outside 200 to 299, for example 404, is reported as an error with no file
            // written.
            if (code < 200 || code >= 300) {
                broadcastError(request, getString(R.string.error_download_http, code, fromURI));
                return;
            }
            String type = connection.getContentType();
            // Keeps the media type without parameters, so "audio/mpeg; charset=x" becomes
            // "audio/mpeg". A missing header gives "".
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.lorrolia.djlaylaylay.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String refused : unacceptable) {
                    // Compared case-insensitively, so "Text/HTML" in the list refuses "text/html".
                    if (refused != null && refused.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, getString(R.string.error_download_refused_type, mimeType, fromURI));
                        return;
                    }
                }
            }
            // -1 when the server sends no length, or one too large for an int. A value of -1 turns
            // off the completeness check below.
            long total = connection.getContentLength();
            broadcast(request, "com.lorrolia.djlaylaylay.FileDownloader.broadcast.DOWNLOADING");
            long received = 0;
            long progressAt = 0;
            // try-with-resources closes both streams before the partial file is checked, deleted
            // or renamed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // The cancel check comes before each read, so a cancel stops the copy at the next
                // chunk. A read already blocked ends when cancel disconnects.
                while (!cancelledUris.contains(fromURI) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    // progressAt starts at 0, so the first chunk always broadcasts; after that, at
                    // most one broadcast per interval.
                    if (now - progressAt >= PROGRESS_INTERVAL_MILLIS) {
                        progressAt = now;
                        broadcastProgress(request, received, total);
                    }
                }
            }
            // The loop may have stopped for a cancel rather than at end of stream, so the partial
            // file is thrown away.
            if (cancelledUris.contains(fromURI)) {
                partial.delete();
                broadcast(request, "com.lorrolia.djlaylaylay.FileDownloader.broadcast.CANCELLED");
                return;
            }
            // For example, total 1000 and received 600 when the server closed early: the
            // IOException is caught below, which deletes the part file and reports an error.
            if (total >= 0 && received != total)
                throw new IOException(getString(R.string.error_download_incomplete, received, total));
            // The final progress always reads complete. With an unknown total, received is sent as
            // the total, for example 600 of 600.
            broadcastProgress(request, received, total >= 0 ? total : received);
            // Any old target is removed first because renameTo can fail onto an existing file.
            // TO_PATH appears only through the rename.
            if ((target.exists() && !target.delete()) || !partial.renameTo(target))
                throw new IOException(getString(R.string.error_download_no_path));
            broadcast(request, "com.lorrolia.djlaylaylay.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            partial.delete();
            // Failures caused by cancel's disconnect are reported as CANCELLED, not ERROR.
            if (cancelledUris.contains(fromURI)) {
                broadcast(request, "com.lorrolia.djlaylaylay.FileDownloader.broadcast.CANCELLED");
            } else {
                String message = e.getMessage();
                // Falls back to toString when the exception has no message, so ERROR_MESSAGE from
                // this path is never empty.
                broadcastError(request, message != null && message.length() > 0 ? message : e.toString());
            }
        } finally {
            // Also runs after the early returns for a refused status code or content type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(Intent request, String action) {
        AudioCacheSaver.broadcast(this, request, action);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = AudioCacheSaver.broadcastIntent(request, "com.lorrolia.djlaylaylay.FileDownloader.broadcast.PROGRESS");
        // Bytes so far, with TOTAL_BYTES -1 while the size is unknown.
        intent.putExtra("com.lorrolia.djlaylaylay.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = AudioCacheSaver.broadcastIntent(request, "com.lorrolia.djlaylaylay.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.lorrolia.djlaylaylay.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
