/*
 * Marks one track as downloaded in a named cache file, off the main thread and in the foreground.
 * It prefers the map AudioCacheService already holds under that name, so a live map and its file
 * stay in step. Otherwise it reads the file through AudioCacheLoader.read, or starts an empty map
 * of the default size, and then writes the result with AudioCacheSaver.write.
 */
package com.lorrolia.djlaylaylay;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one. SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file's
 * contents, else a new map) and saves it, then broadcasts SAVED, or ERROR, with the request's
 * extras. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5ca2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, and a null intent, return without sending a reply broadcast.
        if (intent == null || !"com.lorrolia.djlaylaylay.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.KEY");
        String path = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.PATH");
        boolean saved = false;
        // Any missing or empty extra skips the update and is reported as ERROR.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    cache = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Only the file's name is stored; getPath later joins it with the map's own
                // folder, so the directory part of PATH is dropped.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cache);
                saved = true;
            } catch (IOException | JSONException e) {
                saved = false;
            }
        }
        AudioCacheSaver.broadcast(this, intent, saved ? "com.lorrolia.djlaylaylay.AudioCacheUpdater.broadcast.SAVED"
                : "com.lorrolia.djlaylaylay.AudioCacheUpdater.broadcast.ERROR");
    }
}
