/*
 * Requests arrive as intents: the cancel action takes effect at once in onStartCommand, which the
 * service framework runs on the main thread, while the actions to load, expand and save are queued
 * and handled one at a time by onHandleIntent on the IntentService worker thread. Cancelling works
 * through the volatile loader, expander and cancelled fields that both threads touch. Loading
 * reads a file through Playlist.Storage and applies an age limit; expanding rebuilds the static
 * current playlist from string-array resources through Playlist.PlaylistBuilder; saving writes the
 * current playlist back through Playlist.Storage. Every step records its outcome with setStatus
 * before it sends a broadcast. Expand and save both work on the static current playlist, so a load
 * (or setCurrentPlaylist) must come first.
 */
package com.lorrolia.djlaylaylay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the results as local broadcasts.
// The current status is kept in the preferences so that other classes can read it.
public class Audioplayer_1610860105_5698e5514f_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names are built from getActionPrefix(), while the extra keys below
     * use a different, shorter prefix.
     */
    private static final String ACTION_LOAD_PLAYLIST    = Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST  = Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST    = Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix() + "action.SAVE";

    /**
     * Written out in full, but it equals getActionPrefix() + "action.CANCEL", so it follows the
     * same pattern as the other actions.
     */
    private static final String ACTION_CANCEL_LOADING   = "com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.action.CANCEL";

    /**
     * Extra keys are used both in incoming requests and in outgoing broadcasts; EXTRA_FILENAME,
     * for example, names the file to load or save and is echoed back in the result broadcasts.
     */
    public static final String EXTRA_FILENAME                   = "com.lorrolia.djlaylaylay.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID               = "com.lorrolia.djlaylaylay.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.lorrolia.djlaylaylay.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.lorrolia.djlaylaylay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.lorrolia.djlaylaylay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.lorrolia.djlaylaylay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.lorrolia.djlaylaylay.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID                = "com.lorrolia.djlaylaylay.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                     = "com.lorrolia.djlaylaylay.PlaylistManager.extra.STATUS";

    // PlaylistManager-preferences
    private static final String PREFERENCES_NAME                = "com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(); readStatus turns it back into the enum with valueOf.
     */
    public static final String PREF_STATUS                      = "STATUS";                                 // PlaylistStatus, serialized as a string

    // Local broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED        = Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";      // when a playlist have been succesfully loaded
    public static final String BROADCAST_PLAYLIST_SAVED         = Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";       // when a playlist have been saved
    public static final String BROADCAST_PLAYLIST_EXPANDED      = Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";    // when a playlist have been expanded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; // when a playlist could not be loaded
    public static final String BROADCAST_ERROR                  = Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix() + "broadcast.ERROR";                 // current playlist status error when loading, expanding or saving

    /**
     * Static, so it outlives each service instance and can be read by other classes; the loaded
     * and expanded broadcasts replace it just before they are sent.
     */
    private static Playlist currentPlaylist; // The last playlist that was loaded or expanded
    /**
     * Replaced on every load and every save; the main thread reads it in onStartCommand and
     * onDestroy to mark it CANCELLED while the worker thread is using it.
     */
    private volatile Playlist.Storage loader;
    /**
     * Set only while handling an expand request, so cancel and onDestroy can stop a build that is
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by the cancel intent; the load path checks it after loading, and the expand path
     * checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status last written to preferences; the error and not-loaded
     * broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1610860105_5698e5514f_PlaylistManager() {
        super("Audioplayer_1610860105_5698e5514f_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate(); // if we override onCreate(), we have to be sure to call super.onCreate()
        // Must be ready before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, because the same field also holds the
        // Storage used for saving, and marking it cancelled could disturb a save in progress.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.status == Playlist.Storage.Status.PENDING ||
                this.loader.status == Playlist.Storage.Status.RUNNING)) {
            this.loader.status = Playlist.Storage.Status.CANCELLED;
        }
        if (this.expander != null && (this.expander.status == Playlist.PlaylistBuilder.BuilderStatus.PENDING ||
                this.expander.status == Playlist.PlaylistBuilder.BuilderStatus.RUNNING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, because queued intents wait until the
        // current one is finished, which would be too late to stop a running load or expansion.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.status = Playlist.Storage.Status.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent is still passed on and queued, including the cancel intent; onHandleIntent
        // ignores that one.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback when intent is received
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; a value of zero or less turns the age
                // check in loadPlaylist off.
                final long maxAgeMilliSecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMilliSecs);

                    // && binds tighter than ||, so any one of the three cancel signals wins, even
                    // when a playlist was loaded.
                    if (cancelled == true || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loaded != null) {
                        broadcastPlaylistLoadedIfValid(loaded, filename);
                    }
                    else {
                        // A null result can mean STALE, NOT_FOUND or ERROR_LOADING; the broadcast
                        // carries the status so receivers can tell these apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist that is already current; without one, the request
                // ends in ERROR_EXPANDING with no id.
                final Playlist toExpand = Audioplayer_1610860105_5698e5514f_PlaylistManager.getCurrentPlaylist();
                if (toExpand != null) {
                    final String playlistId = toExpand.id;
                    // All four resource ids must name string arrays, because each one is passed to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test ("".equals(null) is false), so with the
                    // flag set, savePlaylist is still called and ends in ERROR_SAVING.
                    final boolean save = "".equals(saveFile) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // If cancel came in before the build, playlist stays null and the check on the
                    // expander below decides the outcome.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);

                        // Even if playlist now is null, no further processing will be done because status is now CANCELLED
                    }
                    else if (toExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field, not in a local, so that the main thread can
                            // cancel it during addTracks/build.
                            expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                // The builder constructor takes only the id and title, so the
                                // other metadata is copied over from the current playlist.
                                expander.artist = toExpand.artist;
                                expander.femaleSinger = toExpand.femaleSinger;
                                expander.maleSinger = toExpand.maleSinger;
                                expander.genre = toExpand.genre;
                                playlist = expander.addTracks(filenames, titles, descs, types).build();
                            }
                        }
                    }

                    // Check if playlist builder was cancelled asynchronously, or the result was null

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        // Even if playlist now is null, no further processing will be done because status is now CANCELLED
                    }
                    else if (playlist != null) {
                        // Status is set before the broadcast, so receivers that read preferences
                        // see EXPANDED. If a save follows, the stored status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(toExpand);
                        // This call also makes the expanded result the current playlist, so a
                        // following save writes the expanded version.
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, saveFile);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached only when no playlist is current, so there is neither a file name
                    // nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; if the playlist or the file name is
                // missing, it ends in ERROR_SAVING and sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audioplayer_1610860105_5698e5514f_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_LOADING.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when it loaded without cancel or error and passed the age check;
     * every other case returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A fresh Storage is kept in the field, so cancel can reach it during load().
        this.loader = new Playlist.Storage();

        if (this.loader != null) {
            try {
                // Taken before the load, so the time spent reading the file is not counted in the
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (this.loader.isCancelled() ||
                        this.loader.status == Playlist.Storage.Status.ERROR) {
                    // no processing of the playlist data
                }
                else {
                    long playlistAge = now - this.loader.timestamp; // Time between now and the time stored with the playlist
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
                    // age is larger than the limit, so the playlist is STALE and null is returned;
                    // a timestamp in the future gives a negative age and is STALE too.
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        // set status flag to be checked by caller
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early; any other case (null playlist, null or empty file name, IOException)
     * falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && filename.isEmpty() == false) {
            setStatus(PlaylistStatus.SAVING);

            // Overwrites the loader field; onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.Storage(playlist);
            if (this.loader == null) {
                return; // status remains 'saving'
            }

            try {
                this.loader.save(this, filename);

                // Playlist was saved successfully
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The error broadcast carries the file name only when it was not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored preference in step; every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference(PREF_STATUS, status);
    }

    private void putStatusPreference(String keyName, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                editor.commit(); // Blocking used to be able to read the current status from other classes right away
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) { // the PREF_STATUS entry might not be available yet

            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING also counts here; the save that may follow an expansion sets SAVING on its
        // own.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1610860105_5698e5514f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0 the maxAgeMilliSecs > 0 test in loadPlaylist fails, so the stored timestamp is
        // ignored; leaving the extra out would mean the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcast an intent with the filename the playlist was saved to
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is replaced before sending, so receivers that call
        // getCurrentPlaylist get the expanded playlist.
        setCurrentPlaylist(playlist);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist != null ? playlist.id : null);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistLoadedIfValid(Playlist playlist, String filename) {
        Intent localIntent;

        // Nothing is sent for null; onHandleIntent only calls this with a loaded playlist.
        if (playlist != null) {
            localIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist changes only for a valid load, not for stale or failed ones.
            setCurrentPlaylist(playlist);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(localIntent);
        }
    }


    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent;

        localIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status set during loading tells receivers why nothing was loaded.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always included; the file name and playlist id are added only when known,
        // so receivers must allow them to be missing.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The static action and broadcast constants call this while the class initialises, so it
     * returns a constant literal.
     */
    public static String getActionPrefix() {
        return "com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.";
    }
}
