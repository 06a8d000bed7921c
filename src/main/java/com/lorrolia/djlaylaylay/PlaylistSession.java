/*
 * Declares only the callback through which a session reports that one record's cache state
 * changed.
 */
package com.lorrolia.djlaylaylay;

/**
 * A session that keeps per-track records for a playlist; AudioCacheService is one.
 */
public interface PlaylistSession {

    interface StatusListener {
        /**
         * @param fileName the key of the record whose status changed (the track's uri)
         */
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
