/*
 * Robolectric tests that drive the player screen and AudioService through a Host. setUp registers
 * fake media with ShadowMediaPlayer, saves a three-track playlist, launches the screen and waits
 * for the service to load it. The tests then click views, menu items or list rows, pump the Host
 * and wait for the service state they expect. Moving the main looper clock by a track's length
 * stands in for playback reaching its end. The asserts check both the service and the screen's
 * views and saved preferences.
 */
package com.lorrolia.djlaylaylay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * These http tracks are answered only from media info registered with the shadow player.
     */
    private static final String B = "http://127.0.0.1:9/b", C = "http://127.0.0.1:9/c";
    /**
     * In milliseconds, 61000 is shown as "1:01".
     */
    private static final int LENGTH = 61000;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Created per test before setUp runs, so every test starts with reset statics and fresh
     * services.
     */
    private final Host host = new Host();
    private Audioplayer_1610860105_5698e5514f screen;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // A file descriptor's data source is named by its offset, so the bundled asset can be registered
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd" + offset);
        // The asset's data source becomes "fd" plus its start offset, matching the transform set
        // above.
        try (AssetFileDescriptor asset = ctx.getAssets().openFd("sample.wav")) {
            media("fd" + asset.getStartOffset());
        }
        media(B);
        media(C);
        // Saved under the playlist id the screen looks for, in the file the playlist manager reads
        // at launch.
        save("Audioplayer_1610860105_5698e5514f/playlist_0", "Audioplayer_1610860105_5698e5514f_playlist.json");
        screen = host.launch().get();
        service = host.service(AudioService.class);
        // Three tracks means the service has loaded the saved playlist.
        host.until(() -> service.getPlaylist() != null && service.getPlaylist().size() == 3);
    }

    private static void media(String source) {
        // Each source is 61000 ms long and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    // Saves for the playlist manager: the bundled "sample.wav" and two http tracks, titled "Song a" to "Song c"
    private void save(String id, String file) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(ctx);
        builder.id = id;
        builder.className = Audioplayer_1610860105_5698e5514f.class.getName();
        builder.items = new ArrayList<>();
        for (String uri : new String[] {"sample.wav", B, C}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            // The list size at that point gives the letter: 0 → "Song a", 1 → "Song b", 2 → "Song
            // c".
            item.title = "Song " + (char) ('a' + builder.items.size());
            item.type = AudioItem.Type.FILE;
            builder.items.add(item.build());
        }
        new Playlist.Storage(builder.build()).save(ctx, file);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Every action is followed by a pump, so service starts and screen updates land before the
        // next assert.
        host.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Returns a holder only for rows already laid out; all three rows are present after
        // launch.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
    }

    private void play(int row) {
        tap(row);
        playing(row);
    }

    private void playing(int row) {
        // Passes only when the service is playing and the current index is this row.
        host.until(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String pref(String key) {
        // The screen keeps its repeat and shuffle modes in this preferences file.
        return ctx.getSharedPreferences("com.lorrolia.djlaylaylay.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private void complete() {
        // Moving the clock forward by the whole track length lets the shadow player reach the end
        // and fire completion.
        host.advance(LENGTH);
    }

    @Test
    public void tappedTrackStreamsAndShowsTitlePauseButtonAndDuration() {
        play(1);
        assertEquals("Song b", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The duration 61000 ms reads as 1 minute 1 second.
        assertEquals("1:01", text(R.id.time_total));
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        click(R.id.play);
        playing(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // After 600 ms the paused time display is expected to have blinked off.
        host.advance(600);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        playing(0);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopMenuStopsAndClearsTheControls() {
        play(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(ctx.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousButtonsMoveThroughTheService() {
        play(1);
        click(R.id.next);
        playing(2);
        assertEquals("Song c", text(R.id.track_title));
        click(R.id.prev);
        playing(1);
        click(R.id.prev);
        playing(0);
        // At the first track, previous starts it again
        click(R.id.prev);
        playing(0);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true stands for a drag; 30000 ms should read "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.pump();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void repeatOffAdvancesThenStopsAtTheEnd() {
        play(1);
        // Track 1 ends and, with repeat off, playback moves on to track 2.
        complete();
        playing(2);
        // The last track ends with nothing after it, so the service stops and the index stays at
        // 2.
        complete();
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatButtonRepeatsOneTrack() {
        // One click on the repeat indicator moves from off to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        play(2);
        complete();
        playing(2);
    }

    @Test
    public void repeatAllFromMenuWraps() {
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        play(2);
        complete();
        playing(0);
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Holds playlist indices in play order, so order.get(1) follows order.get(0).
        List<Integer> order = service.getPlaylist().shuffleOrder;
        play(order.get(0));
        complete();
        playing(order.get(1));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        play(1);
        menu(R.id.share);
        // Share starts an activity instead of a service, so it is read from the screen's shadow.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Song b " + B, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bundledTrackPlaysFromTheAssets() {
        play(0);
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadedTrackPlaysFromItsCacheFile() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Marks B as downloaded and registers its cache path as playable media. Streaming B now
        // fails, so only the cache file can play it.
        cache.setDownloaded(B, true);
        media(cache.getPath(B));
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("not to be streamed"));
        play(1);
        assertFalse(service.isStreaming());
        cache.setDownloaded(B, false); // the cache map outlives the test in AudioCacheService's registry
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() throws IOException {
        save("other", "other.json");
        Intent load = Audioplayer_1610860105_5698e5514f_PlaylistManager.createLoadIntent(ctx, "other.json");
        // Asks to play index 2 of a playlist the service has not loaded, carrying a PendingIntent
        // that loads it. The service is expected to load "other" first.
        ctx.startService(new Intent(service.getPlayAction(), null, ctx, AudioService.class)
                .putExtra("com.lorrolia.djlaylaylay.extra.TRACK_INDEX", 2)
                .putExtra("com.lorrolia.djlaylaylay.extra.PLAYLIST_ID", "other")
                .putExtra("com.lorrolia.djlaylaylay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1, load, 0)));
        host.until(() -> service.isPlaying());
        assertEquals("other", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void failingTrackIsRetriedThenReported() {
        // Track C now fails as soon as it is set as a data source. Every MediaPlayer created is
        // counted.
        ShadowMediaPlayer.addException(DataSource.toDataSource(C), new IOException("refused"));
        int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        tap(2);
        // Three one-second advances, after which the test expects four players in total and a
        // failure shown on the screen.
        for (int i = 0; i < 3; i++)
            host.advance(1000);
        assertEquals(4, players[0]);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Song c", text(R.id.track_title));
    }

    @Test
    public void trackFailingAfterItStartedIsRetriedThenReported() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // Playback of C raises an error with what 1 and extra 0 once it is 2000 ms in.
        info.scheduleErrorAtOffset(2000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(C), info);
        int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        play(2);
        // Each 3000 ms step runs past the 2000 ms error point, so every new player hits the error
        // again.
        for (int i = 0; i < 4; i++)
            host.advance(3000);
        assertEquals(4, players[0]);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Song c", text(R.id.track_title));
        // After the failure the controls return to the stopped state.
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }
}
