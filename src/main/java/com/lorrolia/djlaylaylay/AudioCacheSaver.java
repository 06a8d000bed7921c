/*
 * Saves a registered cache map on a worker thread while the service runs in the foreground. It
 * also holds helpers that the loader and the updater share: the foreground notification, a write
 * through a temporary file, and the reply broadcast that echoes the request's extras. A request
 * whose file name has no registered map fails with ERROR without touching the disk.
 */
package com.lorrolia.djlaylaylay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files, then broadcasts SAVED, or ERROR, with the request's extras. AudioCacheService starts it
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5ca1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the request is queued, so the service is
        // already in the foreground when onHandleIntent runs.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        boolean saved = false;
        if (cache != null) {
            try {
                write(this, fileName, cache);
                saved = true;
            } catch (IOException | JSONException e) {
                saved = false;
            }
        }
        broadcast(this, intent, saved ? "com.lorrolia.djlaylaylay.AudioCacheSaver.broadcast.SAVED"
                : "com.lorrolia.djlaylaylay.AudioCacheSaver.broadcast.ERROR");
    }

    /**
     * The notification that the saver and the updater show while they run in the foreground, on
     * AudioCacheService's channel.
     */
    static android.app.Notification createNotification(Context context) {
        // Built with the "audio_cache" channel id. On Android 8 and later, a notification is shown
        // only if that channel exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes through a temporary file renamed over the old one, so a failed write leaves the old
     * file whole.
     */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        // Checked before anything is written, so an empty name never leaves a stray ".tmp" file.
        if (fileName == null || fileName.length() == 0)
            throw new IOException("No cache file name");
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        // The JSON is built before the temporary file is opened, so a JSONException leaves the
        // disk untouched.
        String text = cache.toJson().toString();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
        // renameTo reports failure by returning false, not by throwing. The temporary file is
        // removed and the failure becomes an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    /** A reply broadcast that carries the request's extras, as the cache services and the downloader send it. */
    static Intent broadcastIntent(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets a receiver match the reply to its request by FILENAME or by any
        // other extra it sent.
        Bundle extras = request.getExtras();
        if (extras != null)
            intent.putExtras(extras);
        return intent;
    }

    static void broadcast(Context context, Intent request, String action) {
        // A local broadcast reaches only receivers registered within this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent(request, action));
    }
}
