/*
 * Keeps what the download cache knows about each track uri: its file name, whether it is
 * downloaded, a saved position and a status. A LinkedHashMap in access order gives
 * least-recently-used eviction, and evicting a record deletes its downloaded file from the
 * external cache folder. Setters create records on demand and report status and download-flag
 * changes to statusListener after releasing the lock. toJson and fromJson convert the map to and
 * from the form that the saver and the loader store.
 */
package com.lorrolia.djlaylaylay;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's records, keyed by track uri, least recently used first. It holds at most
 * size records: adding one more drops the eldest, deletes its downloaded file and tells the
 * DeleteListener. Its methods are synchronized, because the saver and CacheSyncTask read it on
 * worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String fileName, boolean successful);
    }

    /**
     * Capacity 0, so any record put into it is dropped at once by removeEldestEntry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set on one thread is seen by setters running on another. Each
     * listener is read once into a local before it is called.
     */
    public volatile PlaylistSession.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // Access order true means a get or put moves the key to the end, so the head is always the
        // least recently used record. containsKey does not count as an access.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With size 2 and a third key added, size() is 3, so the
                // eldest record is dropped and removed.
                if (size() <= AudioCacheMap.this.size)
                    return false;
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropped(String key, CacheItem item) {
        // A record without a downloaded file has nothing on disk, so it leaves without a listener
        // call.
        if (item == null || !item.downloaded || item.fileName == null || item.fileName.length() == 0)
            return;
        File file = new File(getFolder(), item.fileName);
        // A file that is already gone counts as deleted.
        boolean successful = !file.exists() || file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null)
            listener.onDeleted(key, file.getAbsolutePath(), successful);
    }

    /**
     * The app's own folder on external storage, where downloaded tracks are kept.
     */
    public String getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrolia.djlaylaylay/files/audio_cache");
        return folder.getAbsolutePath();
    }

    /**
     * A file name for the uri's download: a hash of the uri, so names differ per uri, followed by
     * the uri's last path segment with unsafe characters replaced.
     */
    public String createFileName(String fromURI) {
        // A null uri is treated as empty, which gives a name that is only the hash.
        String uri = fromURI != null ? fromURI : "";
        String segment = uri;
        int cut = segment.indexOf('?');
        if (cut >= 0)
            segment = segment.substring(0, cut);
        cut = segment.indexOf('#');
        if (cut >= 0)
            segment = segment.substring(0, cut);
        segment = segment.substring(segment.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A long segment keeps its last 64 characters, so its extension survives.
        if (segment.length() > 64)
            segment = segment.substring(segment.length() - 64);
        String hash = Integer.toHexString(uri.hashCode());
        // The name is only the hash when nothing is left of the segment, as for a uri that ends in
        // a slash.
        return segment.length() > 0 ? hash + "_" + segment : hash;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The record for the key, or a fresh empty one (not stored) when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The fresh record is not stored, so changing it does not change the map; use the setters
        // for that.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The full path of the key's file, or "" when it has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getFolder(), fileName).getAbsolutePath() : "";
    }

    /**
     * Callers must hold the lock. The put here can evict the eldest record and delete its file.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setFileName(String key, String fileName) {
        if (key == null)
            return;
        synchronized (this) {
            obtain(key).fileName = fileName != null ? fileName : "";
        }
    }

    public void setPosition(String key, int position) {
        if (key == null)
            return;
        synchronized (this) {
            obtain(key).position = position;
        }
    }

    /**
     * A change of the flag is reported to the status listener with the record's status, so the
     * owner counts it as an unsaved change.
     */
    public void setDownloaded(String key, boolean downloaded) {
        if (key == null)
            return;
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = items.get(key);
            // Clearing the flag on an absent key does nothing, so no empty record is created just
            // to hold false.
            if (item == null && !downloaded)
                return;
            item = obtain(key);
            // An unchanged flag sends no notification.
            if (item.downloaded == downloaded)
                return;
            item.downloaded = downloaded;
            status = item.status;
        }
        // The listener is called after the lock is released, so it never runs while this map's
        // lock is held.
        notifyStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if (key == null || status == null)
            return;
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Only a real change notifies; setting the same status again is silent.
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(key, status);
    }

    public void setPositionAndStatus(String key, int position, CacheItem.CacheState status) {
        if (key == null)
            return;
        synchronized (this) {
            obtain(key).position = position;
        }
        // The position is stored even when status is null, because setStatus ignores a null status
        // only after this point.
        setStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        PlaylistSession.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Takes the other map's records: one this map lacks is added, one this map holds is replaced
     * unless this map's record is downloaded and the other's is not.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        // The other map's records are copied under its lock first, so the two maps' locks are
        // never held at once.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map's record is downloaded and the other's is not, this map's
                // record is kept. If this map's record is not downloaded, it is replaced whatever
                // the other's is. Each put can also evict this map's eldest record.
                if (mine == null || !mine.downloaded || entry.getValue().downloaded)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The array follows the map's order, least recently used first, so the puts in fromJson
     * rebuild the same order.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("fileName", item.fileName != null ? item.fileName : "");
            object.put("downloaded", item.downloaded);
            object.put("position", item.position);
            // A null status is stored as NONE.
            object.put("status", item.status != null ? item.status.name() : CacheItem.CacheState.NONE.name());
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("size", size);
        json.put("items", array);
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // A file without a size gets the service's default capacity.
        AudioCacheMap map = new AudioCacheMap(json.optInt("size", AudioCacheService.defaultCacheSize()), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.fileName = object.optString("fileName", "");
            item.downloaded = object.optBoolean("downloaded", false);
            item.position = object.optInt("position", 0);
            try {
                // An unknown status name falls back to NONE instead of failing the whole load.
                item.status = CacheItem.CacheState.valueOf(object.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheState.NONE;
            }
            // A record without a "key" field throws JSONException and fails the load.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
