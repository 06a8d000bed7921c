/*
 * Exercises the playlist manager service under Robolectric by setting its shared current playlist,
 * starting it with action intents built from PREFIX and EXTRA, and letting host.pump run them.
 * Each test then compares the local broadcasts collected in heard and the status read back from
 * the manager. Every test starts with the current playlist cleared and a fresh receiver, so heard
 * holds only that test's broadcasts in arrival order. Later tests launch the screen and expect the
 * same load, expand and save sequence, and the last test checks Playlist navigation on its own.
 */
package com.lorrolia.djlaylaylay;

import static com.lorrolia.djlaylaylay.Playlist.AdvanceReason.COMPLETED;
import static com.lorrolia.djlaylaylay.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Passed as the FILENAME extra, and also read and rewritten directly through the app's private
     * file storage (getFileStreamPath, openFileOutput).
     */
    private static final String FILE = "Audioplayer_1610860105_5698e5514f_playlist.json";
    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name, so
     * one prefix builds both.
     */
    private static final String PREFIX = "com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.";
    private static final String EXTRA = "com.lorrolia.djlaylaylay.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>(); // broadcast names, each with its STATUS extra if any

    @Before
    public void listen() {
        // The manager's current playlist is reached only through static methods, so it is reset
        // here before each test.
        Audioplayer_1610860105_5698e5514f_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An intent matches only if every category it carries is in the filter, so adding the
        // default category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // "broadcast." is 10 characters, so the substring keeps only the name; a
                // NOT_LOADED broadcast with status STALE is recorded as "PLAYLIST_NOT_LOADED
                // STALE".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Returns only once the manager reports SAVED, which is the end of the first-start chain of
     * load, expand and save.
     */
    private Audioplayer_1610860105_5698e5514f launch() {
        Audioplayer_1610860105_5698e5514f activity = host.launch().get();
        host.until(() -> status() == PlaylistStatus.SAVED);
        return activity;
    }

    /**
     * Waits for at least as many broadcasts as expected and then compares the whole list, so an
     * extra or reordered broadcast also fails.
     */
    private void hear(String... expected) {
        host.until(() -> heard.size() >= expected.length);
        assertEquals(Arrays.asList(expected), heard);
    }

    private Intent request(String action, String file) {
        // An explicit intent for the manager service; the file name may be null, as CANCEL sends
        // it.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audioplayer_1610860105_5698e5514f_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    private void send(String action, String file) {
        app.startService(request(action, file));
        host.pump();
    }

    private PlaylistStatus status() {
        return Audioplayer_1610860105_5698e5514f_PlaylistManager.readStatus(app);
    }

    private static Playlist current() {
        return Audioplayer_1610860105_5698e5514f_PlaylistManager.getCurrentPlaylist();
    }

    private static Playlist tracks() {
        String[] files = {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3", "http://127.0.0.1:1/live"};
        return new Playlist.PlaylistBuilder("test/list", "Tests").addTracks(files, new String[] {"A", "B", "Live"},
                new String[] {"a", "b", "l"}, new String[] {"FILE", "FILE", "LIVE_STREAM"}).build();
    }

    /**
     * After SAVE the current playlist is cleared, so a later LOAD must supply a new object;
     * PLAYLIST_SAVED stays in heard, which is why later expectations start with it.
     */
    private void saveCurrent(Playlist playlist) {
        Audioplayer_1610860105_5698e5514f_PlaylistManager.setCurrentPlaylist(playlist);
        send("SAVE", FILE);
        host.until(() -> heard.contains("PLAYLIST_SAVED"));
        Audioplayer_1610860105_5698e5514f_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Lists every persisted field, including shuffle order and current index, so one assertEquals
     * checks a save and load round trip field by field.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.artist, p.femaleSinger, p.maleSinger, p.genre, p.folder, p.className,
                p.source, p.createdTime, p.items, p.shuffleOrder, p.shuffleMode, p.repeatMode, p.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsFreshAndEqual() {
        Playlist saved = tracks();
        saved.artist = "Ann";
        saved.folder = "music";
        saved.className = "Screen";
        saved.items.get(1).album = "Album";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling before the save gives shuffleOrder a value that the loaded copy must
        // reproduce.
        saved.shuffle();
        saved.setCurrentIndex(2);
        saveCurrent(saved);
        send("LOAD", FILE);

        hear("PLAYLIST_SAVED", "PLAYLIST_LOADED");
        // A load of a file written moments ago is reported as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(fields(saved), fields(current()));
    }

    @Test
    public void oldSavedPlaylistIsStale() throws Exception {
        saveCurrent(tracks());
        // Backdates the saved timestamp to 1000, far in the past, so the next LOAD refuses the
        // file as STALE and leaves no current playlist.
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath())));
        json.put("timestamp", 1000L);
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes());
        }
        send("LOAD", FILE);

        hear("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE");
        assertNull(current());
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        // Requests run in order: a missing file gives NOT_FOUND, then truncated JSON gives
        // ERROR_LOADING.
        send("LOAD", "missing.json");
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes());
        }
        send("LOAD", "bad.json");

        hear("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING");
        assertNull(current());
    }

    @Test
    public void expandRebuildsFromArraysKeepsArtistAndSaves() {
        // The skeleton carries only an id plus artist and genre; EXPAND must fill its tracks from
        // the resource arrays while keeping those fields.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "screen/playlist_0";
        Playlist skeleton = builder.build();
        skeleton.artist = "Ann";
        skeleton.genre = "Jazz";
        Audioplayer_1610860105_5698e5514f_PlaylistManager.setCurrentPlaylist(skeleton);
        Intent intent = request("EXPAND", FILE);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1610860105_5698e5514f_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1610860105_5698e5514f_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1610860105_5698e5514f_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1610860105_5698e5514f_track_types);
        // With this flag the expand is followed by a save, so PLAYLIST_SAVED comes after
        // PLAYLIST_EXPANDED and the file exists.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(intent);
        host.pump();

        hear("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        // Three tracks come from the arrays: the first uri is "sample.wav" and the third is a
        // LIVE_STREAM.
        assertEquals(Arrays.asList("screen/playlist_0", "Ann", "Jazz", 3, "sample.wav", AudioItem.Type.LIVE_STREAM),
                Arrays.asList(expanded.id, expanded.artist, expanded.genre, expanded.size(), expanded.getItemUri(0), expanded.getItem(2).type));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsLoadInFlight() {
        saveCurrent(tracks());
        Playlist shown = tracks();
        Audioplayer_1610860105_5698e5514f_PlaylistManager.setCurrentPlaylist(shown);
        // Both intents are started before one pump, so CANCEL reaches the load while it is still
        // pending; the shown playlist must stay current, which assertSame checks by identity.
        app.startService(request("LOAD", FILE));
        app.startService(request("CANCEL", null));
        host.pump();

        hear("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertSame(shown, current());
    }

    @Test
    public void firstStartLoadsExpandsShowsAndSaves() {
        // With no saved file the first start reports NOT_FOUND, then expands the three default
        // tracks and saves them.
        Audioplayer_1610860105_5698e5514f activity = launch();

        hear("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void refreshExpandsAgainWithProgressView() {
        Audioplayer_1610860105_5698e5514f activity = launch();
        // Drops the launch broadcasts so that only the refresh's broadcasts are compared.
        heard.clear();
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        menu.performIdentifierAction(R.id.refresh, 0);

        // During the refresh the menu item shows a ProgressBar, and the action view is removed
        // once the save broadcast has arrived.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        hear("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertNull(refresh.getActionView());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = tracks();
        assertTrue(p.next(MANUAL)); // no track yet: the first
        assertEquals(0, p.getCurrentIndex());
        // At the first track with no repeat, previous fails and the index stays 0.
        assertTrue(!p.previous() && p.getCurrentIndex() == 0);
        p.setCurrentIndex(2);
        // At the last track with no repeat, a completed track does not advance.
        assertTrue(!p.next(COMPLETED) && p.getCurrentIndex() == 2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK replays index 1 on completion, while a manual next still moves on to 2.
        assertTrue(p.next(COMPLETED) && p.getCurrentIndex() == 1);
        assertTrue(p.next(MANUAL) && p.getCurrentIndex() == 2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
        assertTrue(p.next(COMPLETED) && p.getCurrentIndex() == 0);
        assertTrue(p.previous() && p.getCurrentIndex() == 2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 2 sits at position 0 of order [2, 0, 1], so next moves to position 1, index 0;
        // previous moves to index 2, then wraps to the last position, index 1.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertTrue(p.next(MANUAL) && p.getCurrentIndex() == 0);
        assertTrue(p.previous() && p.previous() && p.getCurrentIndex() == 1); // 0 -> 2 -> wraps to 1
    }
}
