/*
 * Holds one playlist track: its uri, the text shown for it, its tags, and a type that tells a live
 * stream from a file. The uri decides how the track is reached. An http or https link can be
 * cached unless it is live, and a relative path names an asset. Items pass between components as a
 * Parcelable. isSameItem matches two items by uri alone, while equals compares every field.
 */
package com.lorrolia.djlaylaylay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

// One track of a playlist: a bundled asset, a remote file or a live stream.
public class AudioItem implements Parcelable {
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            // A null type becomes FILE, so a built item is live only when asked to be.
            item.type = type != null ? type : Type.FILE;
            return item;
        }
    }

    /**
     * Shared by every caller of empty(), so a change to it is seen by all. The static block gives
     * it a non-null uri, so uri-based checks on it need no null test.
     */
    private static final AudioItem EMPTY = new Builder().build();

    static {
        EMPTY.uri = "";
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasLink() {
        if (uri == null)
            return false;
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isCacheable() {
        // A null type counts as a file, so such a link is cacheable.
        return hasLink() && (type == null || !type.isLive());
    }

    // A uri without a scheme and not an absolute path names a file in the app's assets
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains("://") && !uri.startsWith("/");
    }

    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String normalized = uri.trim();
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is written as its name, and a null type stays null. createFromParcel must read
        // the fields in this same order.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // Type.valueOf throws for a name this enum does not have.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
