/*
 * Holds one track's display data: int counters filled in by the status-page parser, plus trimmed,
 * never-null tag strings fixed in the constructor.
 */
package com.lorrolia.djlaylaylay;

/**
 * What the track info dialog shows of a track: a live stream's song title and listener counts from its
 * server's status page, or a file's tags. Never null: empty() stands for "nothing known".
 */
public class TrackMetadata {

    /**
     * Built from "" rather than null, so every string field reads as empty and every counter stays
     * 0.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "");

    // Status page values
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    // Tags
    public final String artist;
    public final String album;
    public final String year;

    private final String songTitle;

    /**
     * Package-private. Null tags become "" and the rest are trimmed, so readers never need null
     * checks and a tag of only spaces reads as empty.
     */
    TrackMetadata(String songTitle, String artist, String album, String year) {
        this.songTitle = songTitle != null ? songTitle.trim() : "";
        this.artist = artist != null ? artist.trim() : "";
        this.album = album != null ? album.trim() : "";
        this.year = year != null ? year.trim() : "";
    }

    /** The one shared instance callers compare against by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
