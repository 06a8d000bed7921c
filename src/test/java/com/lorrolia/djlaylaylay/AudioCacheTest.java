/*
 * Exercises AudioCacheService end to end under Robolectric. A local HTTP server feeds the
 * downloads, the player screen's context menu starts them, and the checks look at local
 * broadcasts, service state, files on disk and saved cache files. setUp starts the server on a
 * free port, obtains the service through Host and records every AudioCache broadcast in events.
 * Tests then wait with host.until for asynchronous work to finish. hits counts requests per path,
 * so a test can prove whether the network was used at all.
 */
package com.lorrolia.djlaylaylay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The name of the cache file the Audioplayer_1610860105_5698e5514f screen keeps for itself;
     * one test expects it to be merged and then deleted.
     */
    private static final String SCREEN_CACHE = "Audioplayer_1610860105_5698e5514f_cache.dat";
    /**
     * 3000 bytes, served in three 1000-byte chunks, so slow.mp3 spends about 9 s in sleeps.
     */
    private static final byte[] AUDIO = new byte[3000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe collections because the receiver and the server's pool threads write while the
     * test thread reads.
     */
    private final List<Intent> events = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * A cached pool gives each request its own thread, so a slow.mp3 in progress does not hold up
     * other requests.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService acs;
    private ActivityController<Audioplayer_1610860105_5698e5514f> controller;

    @Before
    public void setUp() throws Exception {
        // A non-zero, varying pattern, so comparing bytes tells a real copy apart from zeros or a
        // truncated file.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) (i * 7);
        // a.mp3, b.mp3 audio; slow.mp3 audio at 1000 bytes per 3 s; page.mp3 HTML; gone.mp3 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts each request by path; the query is not part of the path, so "slow.mp3?again"
            // also counts under /slow.mp3.
            hits.merge(path, 1, Integer::sum);
            boolean html = path.endsWith("page.mp3");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // gone.mp3 gets 404 with length -1, meaning no body; the loop below writes nothing for
            // it.
            exchange.sendResponseHeaders(path.endsWith("gone.mp3") ? 404 : 200, path.endsWith("gone.mp3") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes and flushes 1000 bytes at a time, so the client sees progress before the
                // body ends.
                for (int at = 0; at < body.length && !path.endsWith("gone.mp3"); at += 1000) {
                    out.write(body, at, Math.min(1000, body.length - at));
                    out.flush();
                    if (path.endsWith("slow.mp3"))
                        Thread.sleep(3000);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag when shutdownNow interrupts a sleeping slow.mp3
                // handler.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        acs = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Listens for all six AudioCache actions; DEFAULT is added so that intents carrying that
        // category still match the filter.
        for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" "))
            filter.addAction("com.lorrolia.djlaylaylay.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once and shutdownNow interrupts handlers still sleeping.
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Saves a three-track playlist for the screen, launches it, and waits until the list shows
     * three rows and the service's current file is audio_cache.dat; slow.mp3 sits at position 1.
     */
    private Audioplayer_1610860105_5698e5514f launch() throws Exception {
        String[] files = {base + "a.mp3", base + "slow.mp3", base + "b.mp3"};
        String[] types = {"FILE", "FILE", "FILE"};
        Playlist playlist = new Playlist.PlaylistBuilder("Audioplayer_1610860105_5698e5514f/playlist_0", "Tracks")
                .addTracks(files, files, files, types).build();
        playlist.className = Audioplayer_1610860105_5698e5514f.class.getName();
        new Playlist.Storage(playlist).save(app, "Audioplayer_1610860105_5698e5514f_playlist.json");
        controller = host.launch();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        host.until(() -> "audio_cache.dat".equals(acs.currentFileName));
        return controller.get();
    }

    // Long-presses the row and returns its context menu's entries, choosing the one named
    private List<String> longPress(int position, String choice) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Measuring and laying the list out at 480x800 creates its view holders; without a layout,
        // findViewHolderForAdapterPosition finds none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        host.pump();
        // The latest dialog is taken as the context menu, and its entries are read as MenuItem
        // titles.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            titles.add(String.valueOf(((MenuItem) entries.getItem(i)).getTitle()));
        if (choice != null) {
            assertTrue(titles + " lacks " + choice, titles.contains(choice));
            shadowOf(dialog).clickOnItem(titles.indexOf(choice));
        } else
            dialog.dismiss();
        host.pump();
        return titles;
    }

    /**
     * Starts AudioCacheService directly with one action and one extra, the way another component
     * would.
     */
    private void request(String action, String extra, String value) {
        app.startService(new Intent("com.lorrolia.djlaylaylay.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.lorrolia.djlaylaylay.extra." + extra, value));
        host.pump();
    }

    /**
     * True when any recorded broadcast's action ends with the given name and its extras' text
     * contains text; matching is by substring, so "a.mp3" also matches any longer name containing
     * it.
     */
    private boolean got(String action, String text) {
        for (Intent intent : events) {
            Bundle extras = intent.getExtras();
            if (extras != null)
                extras.keySet();
            if (intent.getAction().endsWith("." + action) && String.valueOf(extras).contains(text))
                return true;
        }
        return false;
    }

    private String cachePath(String uri) {
        // The path a uri would be cached under, worked out without needing an existing record.
        return new File(acs.getCacheFolder(), acs.cacheMap.createFileName(uri)).getAbsolutePath();
    }

    private static Map<String, String> items(AudioCacheMap map) throws Exception {
        // A TreeMap keyed by each item's key makes the comparison ignore the order of the JSON
        // array, while each item's whole JSON text must still match.
        Map<String, String> items = new TreeMap<>();
        JSONArray array = map.toJson().getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
            items.put(array.getJSONObject(i).getString("key"), array.getJSONObject(i).toString());
        return items;
    }

    @Test
    public void downloadFromTheMenuThenAskingAgainIsAlreadyInCache() throws Exception {
        launch();
        String uri = base + "a.mp3";
        List<String> offered = longPress(0, "Download");
        assertTrue(offered.contains("Download and play"));
        assertFalse(offered.contains("Delete download"));
        host.until(() -> got("DOWNLOADED", "a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(uri).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(acs.getPath(uri)).toPath()));

        request("DOWNLOAD", "FROM_URI", uri);
        assertTrue(got("ALREADY_IN_CACHE", "a.mp3"));
        // Still 1, so the second request never reached the server.
        assertEquals(1, (int) hits.get("/a.mp3"));
        // With no download left running, the service has left the foreground.
        assertTrue(shadowOf(acs).isForegroundStopped());
        offered = longPress(0, null);
        assertTrue(offered.contains("Delete download"));
        assertFalse(offered.contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        launch();
        String uri = base + "a.mp3";
        // Registers the cached file's path with ShadowMediaPlayer as 5000 ms of media, so the
        // player can be simulated playing from that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachePath(uri)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        longPress(0, "Download and play");
        AudioService player = host.service(AudioService.class);
        host.until(player::isPlaying);
        assertTrue(acs.isDownloaded(uri));
        // isStreaming is false, so the player played the downloaded file rather than the url.
        assertFalse(player.isStreaming());
        assertEquals(uri, player.getCurrentItem().uri);
    }

    @Test
    public void cancelInFlightRemovesThePartialFileAndTheLastDownloadEndsTheForeground() throws Exception {
        launch();
        // The ?again query makes a second uri for the same path, so two slow downloads run at
        // once.
        String slow = base + "slow.mp3", again = base + "slow.mp3?again";
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        longPress(1, "Download");
        request("DOWNLOAD", "FROM_URI", again);
        // Waits until the download notification shows progress above 0, so the cancel below hits a
        // download that is under way.
        host.until(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // A .part file next to the final path exists only while the download runs.
        assertTrue(new File(acs.getPath(slow) + ".part").exists());

        longPress(1, "Cancel download");
        host.until(() -> acs.getItem(slow).status == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(acs.getPath(slow) + ".part").exists());
        assertFalse(new File(acs.getPath(slow)).exists());
        // The other download still holds the foreground until it ends
        host.until(() -> acs.getItem(again).status == CacheItem.CacheState.DOWNLOADING);
        assertFalse(shadowOf(acs).isForegroundStopped());
        // The second download is cancelled through FileDownloader directly, since its uri is not a
        // row of the playlist.
        app.startService(new Intent("com.lorrolia.djlaylaylay.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", again));
        host.until(() -> shadowOf(acs).isForegroundStopped());
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(again).status);
    }

    @Test
    public void deleteFromTheMenu() throws Exception {
        launch();
        String uri = base + "a.mp3";
        longPress(0, "Download");
        host.until(() -> acs.isDownloaded(uri));
        String path = acs.getPath(uri);
        longPress(0, "Delete download");
        // DELETED's extras name the removed file's path.
        host.until(() -> got("DELETED", path));
        assertFalse(new File(path).exists());
        assertFalse(acs.isDownloaded(uri));
    }

    @Test
    public void anHttpErrorOrARefusedTypeEndsInError() {
        // A 404 and a text/html body must both end as ERROR with messages naming the cause, and
        // neither may leave a file or a downloaded record.
        for (String name : new String[] {"gone.mp3", "page.mp3"})
            request("DOWNLOAD", "FROM_URI", base + name);
        host.until(() -> acs.getItem(base + "gone.mp3").status == CacheItem.CacheState.ERROR
                && acs.getItem(base + "page.mp3").status == CacheItem.CacheState.ERROR);
        assertTrue(got("ERROR", "HTTP 404"));
        assertTrue(got("ERROR", "text/html"));
        assertFalse(new File(acs.getPath(base + "page.mp3")).exists());
        assertFalse(acs.isDownloaded(base + "gone.mp3"));
    }

    @Test
    public void saveCacheThenLoadCacheGivesItBack() throws Exception {
        acs.setCurrent("a.dat", false);
        host.pump();
        acs.setStatus(base + "a.mp3", CacheItem.CacheState.QUEUED);
        acs.cacheMap.setFileName(base + "b.mp3", "b.mp3");
        acs.setDownloaded(base + "b.mp3", true);
        acs.setPositionAndStatus(base + "b.mp3", 1234, CacheItem.CacheState.PAUSED);
        // A snapshot of the records taken before saving, compared after the reload.
        Map<String, String> saved = items(acs.cacheMap);
        request("SAVE_CACHE", "FILENAME", "a.dat");
        host.until(() -> got("SAVED", "a.dat"));

        // Changed after the save: the load brings the file's record back
        acs.setDownloaded(base + "b.mp3", false);
        AudioCacheMap before = acs.cacheMap;
        request("LOAD_CACHE", "FILENAME", "a.dat");
        host.until(() -> got("LOADED", "a.dat"));
        // A different map instance shows the load replaced the in-memory map instead of editing
        // it.
        assertNotSame(before, acs.cacheMap);
        assertEquals(saved, items(acs.cacheMap));
    }

    @Test
    public void aChangeMadeWhileASaveIsWrittenIsSavedNextTime() throws Exception {
        acs.setCurrent("a.dat", false);
        host.pump();
        acs.setStatus(base + "a.mp3", CacheItem.CacheState.QUEUED);
        // save only queues an AudioCacheSaver start; the test runs that saver by hand with the
        // queued intent so it can change the map during the write.
        acs.save("a.dat");
        // The saver writes the file; its SAVED reply waits on the main looper while the change is made
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Spins until the file exists and then pauses briefly, so the change below falls after the
        // write began.
        while (!app.getFileStreamPath("a.dat").exists())
            Thread.sleep(5);
        Thread.sleep(5);
        acs.setStatus(base + "b.mp3", CacheItem.CacheState.QUEUED);
        host.until(() -> got("SAVED", "a.dat"));
        // With ONLY_IF_CHANGED, the change made during the first save still counts as unsaved, so
        // this request writes again and the file now holds b.mp3.
        app.startService(new Intent("com.lorrolia.djlaylaylay.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.lorrolia.djlaylaylay.extra.ONLY_IF_CHANGED", true));
        host.pump();
        assertTrue(AudioCacheLoader.read(app, "a.dat").contains(base + "b.mp3"));
    }

    @Test
    public void theScreenOpensAudioCacheAndMergesAndDeletesItsOwnFile() throws Exception {
        // A capacity-10 map with b.mp3 marked downloaded is written under the screen's own file
        // name before the screen starts.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setFileName(base + "b.mp3", "b.mp3");
        own.setDownloaded(base + "b.mp3", true);
        AudioCacheSaver.write(app, SCREEN_CACHE, own);
        launch();
        // Waits until the screen's file has been loaded and also deleted.
        host.until(() -> got("LOADED", SCREEN_CACHE) && !app.getFileStreamPath(SCREEN_CACHE).exists());
        assertEquals("audio_cache.dat", acs.currentFileName);
        assertTrue(acs.isDownloaded(base + "b.mp3"));
        assertSame(acs.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
        // Expects the flag "notfound_" plus the file name to be set in AudioCacheService's
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + SCREEN_CACHE, false));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        String uri = base + "a.mp3";
        acs.setCurrent("a.dat", false);
        acs.download(uri);
        acs.setCurrent("b.dat", false);
        host.until(() -> got("DOWNLOADED", "a.mp3") && shadowOf(acs).isForegroundStopped());
        AudioCacheMap recorded = AudioCacheLoader.read(app, "a.dat");
        assertTrue(recorded.isDownloaded(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(recorded.getPath(uri)).toPath()));
        assertFalse(acs.contains(uri));
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileEndsTheForeground() {
        String uri = base + "gone.mp3";
        acs.setCurrent("a.dat", false);
        acs.download(uri);
        acs.setCurrent("b.dat", false);
        host.until(() -> got("ERROR", "HTTP 404"));
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertFalse(acs.isDownloading(uri));
        assertFalse(acs.contains(uri));
    }

    @Test
    public void aRecordedFileIsReusedAndAMissingOneDownloadedAgain() throws Exception {
        String uri = base + "b.mp3";
        // A file already at the computed cache path is taken as the download with no request sent;
        // once it is deleted, the same request fetches the real bytes.
        File file = new File(cachePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        request("DOWNLOAD", "FROM_URI", uri);
        host.until(() -> acs.isDownloaded(uri));
        assertNull(hits.get("/b.mp3"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));

        file.delete();
        request("DOWNLOAD", "FROM_URI", uri);
        host.until(() -> file.exists() && acs.getItem(uri).status == CacheItem.CacheState.DOWNLOADED);
        // No ALREADY_IN_CACHE this time, because the file had to be fetched again.
        assertFalse(got("ALREADY_IN_CACHE", uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theMapKeepsItsSizeAndMergesByDownloads() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each removed key and appends " ok" when its
        // third argument is true.
        AudioCacheMap map = new AudioCacheMap(2, (key, fileName, ok) -> deleted.add(key + (ok ? " ok" : "")));
        File first = new File(map.getFolder(), "1");
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), new byte[] {1});
        map.setFileName("u1", "1");
        map.setDownloaded("u1", true);
        map.setStatus("u2", CacheItem.CacheState.QUEUED);
        map.setStatus("u3", CacheItem.CacheState.READY);
        // Adding u2 and u3 to a capacity-2 map evicts u1, deletes its file and calls the listener
        // once.
        assertFalse(map.contains("u1"));
        assertFalse(first.exists());
        assertEquals(Arrays.asList("u1 ok"), deleted);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("u2", CacheItem.CacheState.ERROR);
        other.setDownloaded("u3", true);
        map.setDownloaded("u2", true);
        // merge keeps map's own QUEUED for u2 over other's ERROR, and takes u3's downloaded flag
        // from other.
        map.merge(other);
        assertEquals(CacheItem.CacheState.QUEUED, map.getItem("u2").status);
        assertTrue(map.isDownloaded("u3"));
    }

    @Test
    public void syncMarksADownloadWhoseFileIsGoneAsNotDownloaded() throws Exception {
        launch();
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            acs.cacheMap.setFileName(base + name, name);
            acs.setDownloaded(base + name, true);
        }
        // Only a.mp3 gets a file; b.mp3 stays recorded as downloaded with nothing on disk.
        new File(acs.getCacheFolder()).mkdirs();
        Files.write(new File(acs.getPath(base + "a.mp3")).toPath(), AUDIO);
        // Cycling the screen through pause, stop, restart and resume triggers the check that
        // clears b.mp3's downloaded flag and keeps a.mp3's.
        controller.pause().stop().restart().resume();
        host.until(() -> !acs.isDownloaded(base + "b.mp3"));
        assertTrue(acs.isDownloaded(base + "a.mp3"));
    }
}
