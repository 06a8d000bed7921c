/*
 * Exercises the "Track info" long-press entry. trackInfo saves a one-track playlist under the
 * screen's playlist file, launches the screen and selects group 6 for position 0, and infoDialog
 * waits for the dialog that holds the title view. A StreamServer made for each test supplies
 * stream status, and ShadowMediaMetadataRetriever supplies tags for file tracks. The last two
 * tests call StreamProbeTask.parse directly.
 */
package com.lorrolia.djlaylaylay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which stop()
     * closes afterwards.
     */
    private final StreamServer server;
    private Audioplayer_1610860105_5698e5514f screen;
    private ActivityController<Audioplayer_1610860105_5698e5514f> controller;

    public TrackInfoTest() throws Exception {
        server = new StreamServer(0, new byte[]{1, 2, 3});
    }

    @After
    public void stop() {
        server.stop();
    }

    // Saves the screen's one-track playlist, opens the screen and long-presses "Track info".
    private void trackInfo(String uri, String type) throws Exception {
        // Saved under the screen's playlist file with its class name, so the screen shows this one
        // track, as the wait for one item confirms.
        Playlist p = new Playlist.PlaylistBuilder("Audioplayer_1610860105_5698e5514f/playlist_0", "Mix")
                .addTracks(new String[]{uri}, new String[]{"Radio"}, new String[]{"About"}, new String[]{type})
                .build();
        p.className = Audioplayer_1610860105_5698e5514f.class.getName();
        new Playlist.Storage(p).save(org.robolectric.RuntimeEnvironment.getApplication(),
                "Audioplayer_1610860105_5698e5514f_playlist.json");
        controller = host.launch();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private Dialog infoDialog() {
        // The progress dialog has no title_text, so the wait skips it and ends only when the info
        // dialog is showing.
        host.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A hidden view reads as null, so a test can assert that a section is absent.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsSongAndListeners() throws Exception {
        // The fields read back as listeners 12, 9 unique, peak 40, max 100 and bitrate 128; the
        // song line follows the track title after a blank line.
        server.setStatus(12, 1, 40, 100, 9, 128, "Artist - Song, Live");
        trackInfo(server.uri("/stream"), "LIVE_STREAM");
        Dialog d = infoDialog();
        assertEquals("Radio\n\nArtist - Song, Live", text(d, R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(d, R.id.shoutcast_text));
    }

    @Test
    public void unreachableServerShowsTitleAndDescription() throws Exception {
        // With the server stopped the probe gets no status, so the dialog falls back to title and
        // description and hides the stream section.
        server.stop();
        trackInfo(server.uri("/stream"), "LIVE_STREAM");
        Dialog d = infoDialog();
        assertEquals("Radio", text(d, R.id.title_text));
        assertEquals("About", text(d, R.id.description_text));
        assertNull(text(d, R.id.shoutcast_text));
    }

    @Test
    public void assetShowsTags() throws Exception {
        // The asset's descriptor differs per open: key the tags by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = org.robolectric.RuntimeEnvironment.getApplication().getAssets().openFd("sample.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo("sample.wav", "FILE");
        Dialog d = infoDialog();
        // The tag title is appended to the track's own title after a blank line.
        assertEquals("Radio\n\nTune", text(d, R.id.title_text));
        assertEquals("Singer", text(d, R.id.artist_text));
        assertEquals("Record", text(d, R.id.album_text));
        assertEquals("1999", text(d, R.id.year_text));
        assertNull(text(d, R.id.shoutcast_text));
    }

    @Test
    public void assetInfoPendingAcrossRecreationIsShownWhileThePlaylistLoads() throws Exception {
        trackInfo("sample.wav", "FILE");
        // Recreated before the lookup answers: the new screen repeats it before its playlist is loaded again
        controller.recreate();
        // Android then restores the managed progress dialog and prepares it again; Robolectric leaves
        // that to the test
        controller.get().showDialog(3);
        assertEquals("Radio", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void missingAssetShowsToast() throws Exception {
        // An asset that does not exist produces no dialog, only a toast.
        trackInfo("missing.wav", "FILE");
        host.pump();
        assertEquals("Track info is not available", ShadowToast.getTextOfLatestToast());
        // The progress dialog (DIALOG_GET_TRACK_INFO) was removed.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void remoteFileShowsTags() throws Exception {
        String uri = server.uri("/track.mp3");
        // The tags are keyed by the same URI with an empty header map, as a remote file's data
        // source is built.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(uri, "FILE");
        assertEquals("Band", text(infoDialog(), R.id.artist_text));
    }

    @Test
    public void cancellingProgressCancelsTask() throws Exception {
        // A server that never answers keeps the probe running until the cancel.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            trackInfo("http://127.0.0.1:" + silent.getLocalPort() + "/stream", "LIVE_STREAM");
            Dialog progress = ShadowDialog.getLatestDialog();
            // Read before the cancel, because the screen clears its own reference afterwards.
            PendingTask<?> task = screen.pendingTask;
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            host.pump();
            assertTrue(task.isCancelled());
            assertNull(screen.pendingTask);
        }
        host.pump();
        // After the cancel no info dialog appeared, even once the socket was closed.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    @Test
    public void parsesStatusPage() {
        // The first six comma-separated numbers fill the counters, and everything after the sixth
        // comma, commas included, becomes the song title "A, B".
        TrackMetadata m = StreamProbeTask.parse("<html><body>12,1,40,100,9,128,A, B</body></html>");
        assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128}, new int[]{m.currentListeners, m.status,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        assertEquals("A, B", m.getSongTitle());
    }

    @Test
    public void malformedStatusPageIsEmpty() {
        assertSame(TrackMetadata.empty(), StreamProbeTask.parse("<html><body>Not found</body></html>"));
        // A body without the number list, or with a non-numeric field, returns the shared empty
        // instance.
        assertSame(TrackMetadata.empty(), StreamProbeTask.parse("<body>1,1,x,1,1,1,Song</body>"));
    }
}
