/*
 * Loads a saved cache file on a worker thread, one request at a time, and hands the parsed map to
 * AudioCacheService to hold under the file's name. The outcome goes back as a local broadcast
 * built by AudioCacheSaver, so the requester can match the reply by its own extras.
 */
package com.lorrolia.djlaylaylay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME from the app's files, registers its map with
 * AudioCacheService.setListAndCache under that name and broadcasts LOADED, or FILE_NOT_FOUND or
 * ERROR, with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
        String action;
        // A null, empty or absent file is reported as FILE_NOT_FOUND rather than ERROR, so a first
        // run without a saved cache can be told apart from a broken file.
        if (fileName == null || fileName.length() == 0 || !getFileStreamPath(fileName).exists()) {
            action = "com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.setListAndCache(fileName, read(this, fileName));
                action = "com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                action = "com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, intent, action);
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8 before parsing, because JSONObject
     * takes a string. The stream is closed even when a read throws.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        return AudioCacheMap.fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
    }
}
