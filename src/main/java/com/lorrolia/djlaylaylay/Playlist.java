/*
 * A Playlist holds public track and mode fields plus a private current index. order gives the play
 * sequence, and next and previous move the index along it according to the repeat mode. Builder
 * and PlaylistBuilder create new playlists, and Storage writes one as JSON to a private file and
 * reads it back. The constructor that takes a Storage copies the playlist it loaded. The static
 * Random is shared by every playlist's shuffle.
 */
package com.lorrolia.djlaylaylay;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

// A list of tracks with the current track, the shuffle order and the repeat and shuffle modes.
public class Playlist {
    public enum Source { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random; // shared by shuffle(), created by ensureInitialized()

    public String id;
    public String title;
    public String artist;
    public String femaleSinger;
    public String maleSinger;
    public String genre;
    public String folder;
    public String className;
    public Source source = Source.AUTOMATIC;
    public long createdTime;
    public long loadedTime;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. getCurrentIndex re-checks the value on every read, because items
     * can be replaced and Storage.load stores it unchecked.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    // Rebuilds a playlist that storage has loaded
    public Playlist(Storage storage, Context context) {
        // Without a storage or a loaded playlist, the result keeps its defaults (no items, no
        // current track) apart from loadedTime.
        Playlist p = storage != null ? storage.playlist : null;
        if (p != null) {
            id = p.id;
            title = p.title;
            artist = p.artist;
            femaleSinger = p.femaleSinger;
            maleSinger = p.maleSinger;
            genre = p.genre;
            folder = p.folder;
            className = p.className;
            source = p.source;
            createdTime = p.createdTime;
            // Copies of the lists, so changing this playlist's items or order leaves the loaded
            // one alone. The AudioItem objects themselves are shared.
            items = new ArrayList<>(p.items);
            shuffleOrder = new ArrayList<>(p.shuffleOrder);
            shuffleMode = p.shuffleMode;
            repeatMode = p.repeatMode;
            currentIndex = p.currentIndex;
        }
        // The time of this rebuild, not the time the playlist was stored.
        loadedTime = System.currentTimeMillis();
    }

    public static boolean isExpandable(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public static synchronized void ensureInitialized() {
        // Synchronized, so two threads cannot each create a Random and replace the other's.
        if (random == null)
            random = new Random();
    }

    public int size() {
        // A null items list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isSameAs(Playlist other) {
        // Identity is id plus className. Two playlists with both values null also match.
        return other != null && Objects.equals(id, other.id) && Objects.equals(className, other.className);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public void setCurrentIndex(int index) {
        // Any other out-of-range value is ignored and keeps the current track; for example, 5 on a
        // three-track list changes nothing.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so asking for it with no current track gives false.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public void shuffle() {
        // Makes a new random permutation of 0..size-1, for example [2, 0, 1] for three tracks. The
        // current index is not moved.
        ensureInitialized();
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    // The play order: the shuffle order when shuffling (made anew if it doesn't fit), else 0..size-1
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order of another size, left over after items changed, is replaced by a new
            // shuffle, which drops the old order.
            if (shuffleOrder == null || shuffleOrder.size() != size())
                shuffle();
            return shuffleOrder;
        }
        // The sequential order is rebuilt on every call and never stored.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    public boolean previous() {
        if (size() == 0)
            return false;
        List<Integer> order = order();
        // The position of the current track in the play order, -1 with no current track. For
        // example, order [2, 0, 1] with current 0 gives position 1, so previous moves to 2.
        int pos = order.indexOf(getCurrentIndex());
        if (pos > 0) {
            currentIndex = order.get(pos - 1);
            return true;
        }
        // Reached from the first position, or with no current track: only ALL_TRACKS wraps to the
        // last entry of the order.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    public boolean next(AdvanceReason reason) {
        if (size() == 0)
            return false;
        int current = getCurrentIndex();
        // Only a finished track repeats under ONE_TRACK, returning true with the index unchanged.
        // A manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current != -1)
            return true;
        List<Integer> order = order();
        int pos = order.indexOf(current); // -1 without a current track: next is the first
        // With no current track, pos is -1, so the first entry is chosen in every repeat mode. For
        // example, order [2, 0, 1] with current 0 moves to 1. From 1, the last entry, it wraps to
        // 2 only under ALL_TRACKS.
        if (pos < order.size() - 1) {
            currentIndex = order.get(pos + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    // Builds a playlist from fields the caller sets
    public static class Builder {
        public enum Status { RUNNING, CANCELLED, DONE }

        public String id;
        public volatile Status status;
        public List<AudioItem> items;
        public long timestamp;
        public Source source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;

        public Builder(Context context) {
        }

        public Playlist build() {
            // A null source, shuffleMode or repeatMode keeps the Playlist defaults, and a
            // timestamp of 0 means now. title and the singer fields stay null, and there is no
            // current track.
            Playlist p = new Playlist();
            p.id = id;
            p.className = className;
            if (source != null)
                p.source = source;
            if (shuffleMode != null)
                p.shuffleMode = shuffleMode;
            if (repeatMode != null)
                p.repeatMode = repeatMode;
            if (items != null)
                p.items = new ArrayList<>(items);
            p.createdTime = timestamp != 0 ? timestamp : System.currentTimeMillis();
            p.loadedTime = p.createdTime;
            return p;
        }
    }

    // Builds a playlist from the track arrays of the resources; cancel() stops it between tracks
    public static class PlaylistBuilder {
        public enum BuilderStatus { PENDING, RUNNING, DONE, CANCELLED }

        public final String id;
        public final String title;
        public String artist;
        public String femaleSinger;
        public String maleSinger;
        public String genre;
        /**
         * volatile, so a cancel() from another thread is seen by the loop in addTracks.
         */
        public volatile BuilderStatus status = BuilderStatus.PENDING;
        private List<AudioItem> items;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            status = BuilderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == BuilderStatus.CANCELLED;
        }

        // Arrays of unequal length or an unknown type name leave no tracks, so build() gives null
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled())
                return this;
            // Each call replaces the tracks of an earlier call. Until it completes, items is null
            // and build() gives null.
            status = BuilderStatus.RUNNING;
            items = null;
            // For example, three files but two titles returns with no tracks.
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length)
                return this;
            List<AudioItem> list = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                // Checked for every track, so a cancel from another thread stops a long array
                // early and leaves items null.
                if (isCancelled())
                    return this;
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = files[i];
                b.title = titles[i];
                b.description = descriptions[i];
                try {
                    // valueOf needs the exact constant name. A null or unknown name drops all
                    // tracks, not only this one.
                    b.type = AudioItem.Type.valueOf(types[i]);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return this;
                }
                list.add(b.build());
            }
            items = list;
            return this;
        }

        public Playlist build() {
            // A cancel after addTracks also gives null, even when tracks were collected.
            if (isCancelled() || items == null)
                return null;
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.artist = artist;
            p.femaleSinger = femaleSinger;
            p.maleSinger = maleSinger;
            p.genre = genre;
            // The builder's list is handed over without a copy, unlike in Builder.build.
            p.items = items;
            p.createdTime = System.currentTimeMillis();
            p.loadedTime = p.createdTime;
            // DONE is set only when a playlist is returned; a null result leaves the status as it
            // was.
            status = BuilderStatus.DONE;
            return p;
        }
    }

    // Saves a playlist to, and loads one from, a JSON file in the app's private files.
    // A load checks between its steps whether it was cancelled and then stops.
    public static class Storage {
        public enum Status { PENDING, RUNNING, CANCELLED, ERROR }

        /**
         * volatile, so a cancel from another thread is seen by a load in progress.
         */
        public volatile Status status = Status.PENDING;
        public long timestamp; // when the playlist was saved
        /**
         * The playlist to save, or the one the last completed load read.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        // The status stays RUNNING after a load until the manager has used the result
        public void load(Context context, String filename) throws IOException {
            // A storage cancelled before the call reads nothing.
            if (isCancelled())
                return;
            status = Status.RUNNING;
            String text;
            // A missing file throws FileNotFoundException, an IOException, and the status stays
            // RUNNING.
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                // Decoded as UTF-8, matching the encoding save writes.
                text = out.toString(StandardCharsets.UTF_8.name());
            }
            // A cancel during the read drops the text, and playlist keeps its earlier value.
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(text);
                // Built into a local and assigned to playlist only at the end, so a cancel or a
                // parse error never leaves a half-read playlist in the storage.
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.title = string(json, "title");
                p.artist = string(json, "artist");
                p.femaleSinger = string(json, "femaleSinger");
                p.maleSinger = string(json, "maleSinger");
                p.genre = string(json, "genre");
                p.folder = string(json, "folder");
                p.className = string(json, "className");
                // A stored null reads as null here, and the Playlist constructor copies it as is.
                // The same applies to shuffleMode and repeatMode.
                p.source = json.isNull("source") ? null : Source.valueOf(json.getString("source"));
                // getLong, getJSONArray and getInt throw for a missing key. createdTime, items,
                // shuffleOrder, currentIndex and timestamp are therefore required.
                p.createdTime = json.getLong("createdTime");
                p.shuffleMode = json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject o = items.getJSONObject(i);
                    // Starts from a default item and overwrites its fields.
                    AudioItem item = new AudioItem.Builder().build();
                    item.uri = string(o, "uri");
                    item.title = string(o, "title");
                    item.description = string(o, "description");
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    // An unknown type name throws IllegalArgumentException, which is caught below
                    // like malformed JSON.
                    item.type = o.isNull("type") ? null : AudioItem.Type.valueOf(o.getString("type"));
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++)
                    p.shuffleOrder.add(order.getInt(i));
                // Stored as read, even out of range; getCurrentIndex treats an invalid value as
                // -1.
                p.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                status = Status.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // A storage made with the no-argument constructor has nothing to save until a load
            // succeeds.
            if (playlist == null)
                throw new IOException("No playlist to save");
            // The status stays RUNNING after a successful save.
            status = Status.RUNNING;
            Playlist p = playlist;
            String text;
            try {
                JSONObject json = new JSONObject();
                // Taken at save time and written to the file, where load reads it back.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("artist", p.artist);
                json.put("femaleSinger", p.femaleSinger);
                json.put("maleSinger", p.maleSinger);
                json.put("genre", p.genre);
                json.put("folder", p.folder);
                json.put("className", p.className);
                json.put("source", name(p.source));
                json.put("createdTime", p.createdTime);
                json.put("shuffleMode", name(p.shuffleMode));
                json.put("repeatMode", name(p.repeatMode));
                // Saved through getCurrentIndex, so an invalid index is written as -1.
                json.put("currentIndex", p.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.items.get(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("type", name(item.type));
                    items.put(o);
                }
                json.put("items", items);
                // A null shuffle order is saved as an empty array.
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder != null ? p.shuffleOrder : new ArrayList<Integer>()));
                text = json.toString();
            } catch (JSONException e) {
                status = Status.ERROR;
                throw new IOException("Playlist not saved to " + filename, e);
            }
            // MODE_PRIVATE replaces the whole file. The JSON is built before the file is opened,
            // so a build error leaves the old file as it was.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }

        private static String name(Enum<?> e) {
            // Enums are stored by name. A null stays null, and put then leaves the key out.
            return e != null ? e.name() : null;
        }

        // A missing key (JSONObject.put leaves out null values) reads as null
        private static String string(JSONObject json, String key) {
            // A value that is JSON null also reads as null. optString returns any other non-string
            // value in string form.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
