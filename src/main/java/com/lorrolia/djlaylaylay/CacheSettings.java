/*
 * Holds constant switches for the cache. isAutoDownloadEnabled is true only when caching itself is
 * enabled as well.
 */
package com.lorrolia.djlaylaylay;

/**
 * The download cache's settings. The app has no settings screen for them, so they are fixed here:
 * caching is on, and downloads left queued by an earlier run are queued again.
 */
public final class CacheSettings {

    private static final boolean ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        // Auto download depends on ENABLED too, so switching caching off also switches auto
        // download off.
        return ENABLED && AUTO_DOWNLOAD_ENABLED;
    }
}
