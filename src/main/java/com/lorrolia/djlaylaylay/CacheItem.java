/*
 * Holds per-track cache state as plain public fields, defaulting to not downloaded, an empty file
 * name, position 0 and status NONE. copy gives a separate record that callers can change without
 * touching the original.
 */
package com.lorrolia.djlaylaylay;

/**
 * One record of the download cache: whether the track is in a file, the file's name inside the
 * cache folder, the last playback position and the state of its download or playback.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public String fileName = "";
    public int position;
    public CacheState status = CacheState.NONE;

    /**
     * A fresh record for a track that is not in the cache; a new instance each time, so a caller
     * that changes it changes nothing else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field. fileName is an immutable String, so sharing the reference does not
     * let one record change the other's name.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.position = position;
        item.status = status;
        return item;
    }
}
