/*
 * Plays audio as a started service driven by PLAY, PAUSE, STOP, PREVIOUS and NEXT intents, and as
 * a bound service that answers position, duration and state queries. It binds AudioCacheService to
 * learn which tracks are downloaded. A PLAY for a playlist it does not hold sends the request's
 * load PendingIntent and waits until onPlaylistLoaded or onPlaylistExpanded hands that playlist
 * over on the main thread. Each track gets a fresh MediaPlayer prepared asynchronously. Errors
 * retry a second apart, completion advances the playlist, and every state change is copied into
 * the playlist and broadcast.
 */
package com.lorrolia.djlaylaylay;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer: a downloaded track from its cache file, an
 * asset from the app's assets, anything else streamed from its uri. Reports to the screen through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * With 3, a track is tried four times in all: the first attempt plus three retries.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 1000;
    /** The running instance, for the playlist manager's static hand-over. */
    private static AudioService instance;

    /** Retries of the current track so far; callers reset it when they start playback. */
    public int retryCount;
    /** A PLAY waits for the playlist pendingPlaylistId to be loaded; setAutoPlay(false) drops it. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * -1 until a PLAY waits. The stored value has already been clamped to 0 or above.
     */
    private int pendingIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * setState also copies this into playlist.state, so the playlist shows the same state.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only while the current track plays from an http or https link, not from the cache, an
     * asset or another kind of uri.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Null until the binding connects. While it is null, the cache is not consulted and a track
     * plays from its asset or uri.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service kept in ServiceBinder's serviceRef; the cast expects the bound
            // service to be an AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // Replays the playlist's current index, which play had set to the track that failed.
            if (playlist != null)
                play(playlist.getCurrentIndex());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a static field so the static hand-over methods can find the running service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while it stays
        // bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player and cancels a pending retry before the binding is
        // dropped.
        stop();
        unbindService(cacheConnection);
        // Cleared only while it still points here, so a newer instance set by its own onCreate is
        // kept.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // PLAY takes the TRACK_INDEX extra, else the current index, else 0, and never goes below
        // 0: an extra of -1 gives 0.
        if (getPlayAction().equals(action)) {
            // A new request gets its own retries (a PendingIntent's sender can't reset them)
            retryCount = 0;
            // Without a track (index -1) the first one plays
            int index = Math.max(intent.getIntExtra("com.lorrolia.djlaylaylay.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0), 0);
            String playlistId = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.PLAYLIST_ID");
            // A PLAY that names a playlist other than the one held, or that arrives before any
            // playlist is held, cannot play yet. A PLAY without a playlist id plays from the held
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have it loaded, then play from onPlaylistLoaded
                PendingIntent loadIntent = intent.getParcelableExtra("com.lorrolia.djlaylaylay.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    // The wanted id and index are recorded so handOver can match the playlist when
                    // it arrives.
                    autoPlay = true;
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent ends the wait, so a later arrival of that
                        // playlist does not start playback.
                        autoPlay = false;
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                } else
                    broadcastError(getString(R.string.error_no_playlist));
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                // A paused track at the same index resumes on the prepared player from where it
                // stopped, instead of being prepared again.
                player.start();
                setState(PlaybackState.Playing);
            } else
                play(index);
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless a track is playing, so a track that is still preparing goes
            // on to play.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            retryCount = 0;
            // At the first track without wrapping, the current track starts again
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            retryCount = 0;
            // Plays only when next() reports a move; otherwise the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY means the system does not restart a killed service just to deliver a
        // null intent.
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager (on its worker thread) with a freshly loaded playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // Plays the waiting PLAY once the playlist it names arrives
    private static void handOver(final Playlist arrived) {
        // Posted to the main thread, so the service's fields are only read and written there, as
        // in onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The hand-over is ignored unless a PLAY is waiting for exactly this playlist and
                // the waiting index is valid in it. A playlist that does not match leaves the wait
                // in place.
                if (service != null && service.autoPlay && arrived != null && arrived.id != null
                        && arrived.id.equals(service.pendingPlaylistId) && arrived.isValidIndex(service.pendingIndex)) {
                    // Cleared first, so a second arrival of the same playlist does not restart the
                    // track.
                    service.autoPlay = false;
                    service.playlist = arrived;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // A pending retry is cancelled so it cannot start the old track on top of this one.
        handler.removeCallbacks(retry);
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // An empty or missing title falls back to the uri.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        broadcast(new Intent("com.lorrolia.djlaylaylay.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.lorrolia.djlaylaylay.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.lorrolia.djlaylaylay.extra.NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            // A downloaded copy is used ahead of both the asset and the remote uri.
            if (cacheService != null && cacheService.isDownloaded(currentItem.uri)) {
                player.setDataSource(cacheService.getPath(currentItem.uri));
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // An asset lives under the playlist's folder when it has one: folder "mix" and uri
                // "a.mp3" open "mix/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                afd.close();
            } else {
                // Set before setDataSource, so isStreaming is already true for a link while it
                // prepares.
                streaming = currentItem.hasLink();
                player.setDataSource(currentItem.uri);
            }
            // onPrepared starts playback; a failure during preparation arrives in onError.
            player.prepareAsync();
        } catch (Exception e) {
            // IOException, or IllegalArgument/IllegalState/SecurityException from the data source
            failed();
        }
    }

    // Retries the current track while retryCount allows, else reports the error and stops
    private void failed() {
        releasePlayer();
        // Example: retryCount goes 0, then 1, 2 and 3 across three retries. The next failure stops
        // playback and reports the error.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
        } else {
            // The text is saved before stop() clears it, so the error message names the track that
            // failed.
            String text = nowPlayingText;
            stop();
            broadcastError(getString(R.string.unable_to_play, text));
        }
    }

    private void stop() {
        handler.removeCallbacks(retry);
        releasePlayer();
        streaming = false;
        nowPlayingText = "";
        // The state and the cleared text are broadcast only when something was active, so repeated
        // stops stay quiet.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcast(new Intent("com.lorrolia.djlaylaylay.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.lorrolia.djlaylaylay.extra.NOW_PLAYING_TEXT", nowPlayingText));
        }
        // stopSelf ends the started service; it still stays alive while clients remain bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes, without waiting for another PLAY.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The next track gets its own retries
        retryCount = 0;
        // When the playlist reports no next track, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        // The state is sent by its enum name, for example "Paused".
        broadcast(new Intent("com.lorrolia.djlaylaylay.broadcast.STATE_CHANGED")
                .putExtra("com.lorrolia.djlaylaylay.extra.STATE", newState.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent("com.lorrolia.djlaylaylay.broadcast.ERROR")
                .putExtra("com.lorrolia.djlaylaylay.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // The default category is added to every broadcast, as in the cache services' replies.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setAutoPlay(boolean autoPlay) {
        // Passing false cancels a waiting PLAY, because handOver then ignores the arriving
        // playlist.
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist leaves the current player alone; the next play reads from the new
        // playlist.
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return "com.lorrolia.djlaylaylay.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lorrolia.djlaylaylay.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lorrolia.djlaylaylay.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.lorrolia.djlaylaylay.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.lorrolia.djlaylaylay.audio.action.NEXT";
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported; getShuffleMode likewise reports SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    private boolean isPrepared() {
        // Only Playing and Paused count as prepared, so seeking and time queries are skipped while
        // a track is preparing.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent("com.lorrolia.djlaylaylay.broadcast.POSITION_CHANGED")
                    .putExtra("com.lorrolia.djlaylaylay.extra.SEEK_POSITION", position));
        }
    }

    /** -1 while no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        // Like getDuration, this returns -1 while no track is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }
}
