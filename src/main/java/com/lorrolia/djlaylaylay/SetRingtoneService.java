/*
 * Handles each request on the IntentService worker thread. It reads the track, asset folder and
 * sound type from the intent, opens the audio from one of three sources, writes it into shared
 * storage through MediaStore, and makes the new entry that type's default sound. Any IOException
 * or RuntimeException along the way becomes the ERROR broadcast carrying the exception message, so
 * every non-null intent gets exactly one reply. From Android Q on, the file is written through a
 * stream that MediaStore hands out; before Q it is written straight into the public directory and
 * then recorded by its path.
 */
package com.lorrolia.djlaylaylay;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. Answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra("com.lorrolia.djlaylaylay.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.lorrolia.djlaylaylay.SetRingtoneService.AUDIO_FOLDER");
        // -1 matches none of the three RingtoneManager types, so a missing extra ends in the
        // "Invalid type" error.
        int type = intent.getIntExtra("com.lorrolia.djlaylaylay.SetRingtoneService.RINGTONE_TYPE", -1);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent("com.lorrolia.djlaylaylay.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent("com.lorrolia.djlaylaylay.SetRingtoneService.ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra("com.lorrolia.djlaylaylay.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent through LocalBroadcastManager, so only receivers inside this app get the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type is checked before anything else, so a bad type fails before any source is
        // opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("Invalid type: " + type);
        }
        // Live-type tracks and items lacking a uri or a type are refused before any stream is
        // opened.
        if (item == null || item.uri == null || item.uri.length() == 0 || item.type == null || item.type.isLive())
            throw new IOException("Not a file track");
        // The last path segment becomes the file name, e.g. a uri whose path is /x/song.mp3 gives
        // "song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IOException("No file name in " + item.uri);
        // The MIME type is guessed from the file extension; an unknown extension gives null, which
        // falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, the one that matches the sound type, and
        // IS_MUSIC is set false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // try-with-resources closes the source stream on every path, including the failures that
        // remove a half-written copy.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the folder and hands out a stream to it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + name);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    // A failed copy removes the MediaStore row, so no truncated sound stays
                    // registered.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs runs only when the directory is missing, and failing to create it is an
                // error.
                if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
                    throw new IOException("Cannot create " + directory);
                File file = new File(dir, name);
                // FileOutputStream replaces any existing file of the same name in that folder.
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                } catch (IOException e) {
                    // The partial file is deleted so a truncated copy is not left in the public
                    // folder.
                    file.delete();
                    throw e;
                }
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // A track set before has a row for the same file: replace it
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + path);
            }
        }
        // Runs only after the copy and the insert have succeeded. Changing a system default needs
        // the WRITE_SETTINGS permission, and a SecurityException here becomes the ERROR reply.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may return null, which becomes an IOException here rather than a
        // NullPointerException in the loop.
        if (out == null)
            throw new IOException("No output stream");
        // Copies in 8 KB chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    // A bundled asset, a downloaded copy from the open cache, or the remote file
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths are taken relative to the folder extra when it is non-empty: folder "tones"
        // and uri "a.mp3" open "tones/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Only the cache registered under "audio_cache.dat" is consulted; a null cache or a track
        // that is not downloaded moves on to the network.
        if (cache != null && cache.isDownloaded(item.uri))
            return new FileInputStream(cache.getPath(item.uri));
        if (!item.hasLink())
            throw new IOException("Cannot open " + item.uri);
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Allows 15 s to connect and 30 s between reads before the copy fails with a timeout.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        // Any status other than 200 is an error; the connection is closed before throwing because
        // no stream is handed back.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // The caller's try-with-resources closes this stream once the copy finishes or fails.
        return connection.getInputStream();
    }
}
