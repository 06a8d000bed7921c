/*
 * Keeps the map of cached audio items for the current cache file, keyed by source URI, and drives
 * helper services through intents and local broadcasts. FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read cache files, and AudioCacheUpdater records
 * downloads made for a cache file that is no longer current. Commands arrive through
 * onStartCommand or direct calls, and results come back to four receivers registered in onCreate.
 * Those receivers update the map, rebroadcast under the AudioCache actions and balance a count of
 * downloads holding the foreground notification. Unsaved changes are found by comparing the last
 * change time with the start time of the last finished save.
 */
package com.lorrolia.djlaylaylay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistSession {

    /**
     * Maps cache file names to their maps and is shared by every instance of the service. It stays
     * null until setListAndCache first runs, so getCache checks for null before reading it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Holds milliseconds since the epoch, stamped on every status change and after a load or
     * merge. It is compared with savedAt by hasUnsavedChanges. Because both fields start at 0,
     * nothing counts as unsaved until the first change.
     */
    private long changedAt = 0;
    private long savedAt = 0;
    /**
     * When the save in flight began; SAVED makes it savedAt, so a change made during the save still
     * counts as unsaved.
     */
    private long savingStartedAt = 0;
    /**
     * Counts downloads that called startForegroundNotification and have not yet had their end
     * handled. Each end handler decrements it. Once it reaches 0 or below, the handler clamps it
     * to 0, saves if changed and leaves the foreground.
     */
    private int foregroundCount = 0;
    /**
     * Names the cache file whose save is in flight, or holds "" when none is. startSave refuses a
     * second save to the same name, and the saver receiver ignores broadcasts for any other name,
     * so only the newest save started is matched.
     */
    private String savingFileName;
    /**
     * Names the cache file whose load is in flight, or holds "" when none is. startLoad skips a
     * repeat load of this name, and the loader receiver clears it on LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR for that name.
     */
    private String loadingFileName;
    /**
     * When not empty, this file is loaded as soon as the save in flight ends, whatever its
     * outcome. startLoad and the loader receiver clear it once they handle that name.
     */
    private String pendingFileName = "";
    /**
     * Names the cache file that cacheMap belongs to. It is the fallback name for SAVE_CACHE and
     * LOAD_CACHE intents that carry no file name. Downloader broadcasts compare their
     * AUDIO_CACHE_FILENAME with it to decide whether a result belongs to the current map.
     */
    String currentFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the URIs of downloads this service started or saw a DOWNLOADING broadcast for. It is
     * created on first add and set back to null once emptied, so every reader checks for null
     * first.
     */
    private Set<String> downloadingKeys;

    /**
     * Built once and reused for the start notification and for every progress update. A progress
     * bar set by an earlier PROGRESS broadcast therefore stays on the builder until the next
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    LocalBroadcastManager localBroadcastManager;

    /**
     * An optional extra listener, told of each status change after the STATUS_CHANGE broadcast,
     * and only when it is not null.
     */
    private PlaylistSession.StatusListener statusListener;
    /**
     * Attached to every map this service adopts, whether built here or taken from cacheMaps. Any
     * status change in the map reaches the rest of the app as a STATUS_CHANGE broadcast carrying
     * the state name and the cache file name.
     */
    private PlaylistSession.StatusListener cacheStatusListener = new PlaylistSession.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            // Stamping the time here is what makes hasUnsavedChanges true after any status change,
            // so a later saveIfChanged writes the map.
            changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorrolia.djlaylaylay.extra.STATUS", status.name());
            intent.putExtra("com.lorrolia.djlaylaylay.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Turns the outcome of a delete made by the map into a DELETED broadcast, or into an ERROR
     * broadcast whose message is the unable_to_delete_file string formatted with the file name.
     * The key goes out as the FILE extra.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String fileName, boolean successful) {
            if (successful) {
                AudioCacheService.this.broadcastDeleted(key, fileName);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Built when the field is initialised, before onCreate runs, and without a status listener.
     * onCreate attaches cacheStatusListener and builds a fresh map only if this one is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast sent and every receiver registered in this class goes through this
        // manager, so it must be set before the registrations below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one given to the builder in
        // getNotificationBuilder. The channel has low importance, no badge, lights or vibration,
        // and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel only on API 26+
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // The initialiser does not set a status listener, so without this line changes to the map
        // would neither broadcast nor mark the map as changed.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // nulls it. A new instance therefore registers all four receivers once, and a repeated
        // onCreate does not register them twice.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrolia.djlaylaylay.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorrolia.djlaylaylay.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorrolia.djlaylaylay.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorrolia.djlaylaylay.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorrolia.djlaylaylay.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrolia.djlaylaylay.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorrolia.djlaylaylay.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorrolia.djlaylaylay.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" lets the equals check in startSave accept the first save.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrolia.djlaylaylay.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorrolia.djlaylaylay.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorrolia.djlaylaylay.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action, and every action stops reading the intent after its own
     * extras. START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY keeps
     * the system from recreating the service after it is killed unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorrolia.djlaylaylay.AudioCache.action.START")) {
        } else if (action.equals("com.lorrolia.djlaylaylay.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
            // With no FILENAME extra and currentFileName "a", the map is saved as "a". If both are
            // empty, save gets null or "", and startSave does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED true, the save runs only when changedAt is greater than
            // savedAt. If the extra is absent or false, the save runs every time.
            if (!intent.getBooleanExtra("com.lorrolia.djlaylaylay.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                save(filename);
        } else if (action.equals("com.lorrolia.djlaylaylay.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoad(filename);
        } else if (action.equals("com.lorrolia.djlaylaylay.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lorrolia.djlaylaylay.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorrolia.djlaylaylay.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY_INTENT");
            // All four extras are optional. A missing FROM_URI makes download return false without
            // action, and missing flags default to false.
            download(fromURI, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.lorrolia.djlaylaylay.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
            delete(fromURI);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * All downloads share one notification id, so each call replaces the same foreground
     * notification while the count records how many downloads hold it.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to currentFileName only when there are unsaved changes. startSave still drops the
     * request if that name is empty or a save to it is already in flight.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged. Its guards are only those in startSave.
     */
    final void save(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Starts a save only for a non-empty name and a non-null map that is not already being saved.
     * A save to another name may start while one is in flight; savingFileName then holds only the
     * newest name.
     */
    private void startSave(String fileName, AudioCacheMap cache)
    {
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is registered under that
            // name in cacheMaps before the saver starts.
            setListAndCache(fileName, cache);
            saverIntent.putExtra("com.lorrolia.djlaylaylay.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Stamped when the save begins. SAVED copies this into savedAt.
            savingStartedAt = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on API 26 and above and startService
            // below it.
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * Starts the loader for a non-empty name unless a load of that same name is in flight. The
     * loader intent carries only the file name, and the result returns through
     * AudioCacheLoaderReceiver.
     */
    final void startLoad(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.lorrolia.djlaylaylay.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            // A pending load that was queued for this name is satisfied by this load, so it is
            // dropped.
            if(fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null. Null or
     * empty names are ignored. ConcurrentHashMap accepts neither null keys nor null values, and
     * these checks keep both out.
     */
    public static void setListAndCache(String fileName, AudioCacheMap cache)
    {
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        AudioCacheMap cache = null;
        if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Switches the service to another cache file. If no map is registered under the name, a new
     * empty map with both listeners is registered and a load of that file is started. Otherwise
     * the registered map is adopted and gets this service's listeners. When merge is true, its
     * merge method is called with the map in use.
     */
    final void setCurrent(String fileName, boolean merge)
    {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if(cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            setListAndCache(fileName,cacheMap);
            startLoad(fileName);
        } else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // Skipping the merge when both refer to the same map keeps a map from merging with
            // itself.
            if(merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // Set last, so the startLoad call above still sees the previous current name.
        currentFileName = fileName;
    }

    /**
     * With changedAt 1500 and savedAt 1000 this returns true. After a save that began at 2000 ends
     * with SAVED, savedAt is 2000 and the result is false until the next change.
     */
    private boolean hasUnsavedChanges()
    {
        return changedAt > savedAt;
    }

    /**
     * ArraySet ignores a key that is already present, so a URI added both here and on DOWNLOADING
     * is held once.
     */
    private void addDownloading(String key)
    {
        if(downloadingKeys == null)
        {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    final boolean isDownloading(String key)
    {
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    /**
     * Uses overwrite false, autoPlay false and no autoplay intent.
     */
    public final boolean download(String fromURI)
    {
        return download(fromURI, false, false, null);
    }

    /**
     * Builds the builder on the application context with the "audio_cache" channel. It is ongoing,
     * alerts only once and hides the time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file on disk, or a
     * download was started. Returns false when there is no map or URI, or caching is disabled. For
     * example, a cached URI whose file was removed from disk falls through and is downloaded
     * again.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // A repeated request for a URI in downloadingKeys starts nothing and leaves the foreground
        // count unchanged.
        if(isDownloading(fromURI)) {
            return true;
        }
        if(cacheMap != null && fromURI != null && fromURI.length() > 0)
        {
            // With overwrite true, the cached-file check is skipped and the file is downloaded
            // again.
            if(!overwrite && cacheMap.isDownloaded(fromURI)) {
                String path = cacheMap.getPath(fromURI);
                File fileObj = new File(path);
                if(fileObj.exists()) {
                    // Setting READY goes through cacheStatusListener, so it also stamps changedAt
                    // and sends STATUS_CHANGE before ALREADY_IN_CACHE is sent.
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromURI, path);
                    return true;
                }
            }
            // When caching is disabled, neither the status nor the file name is touched and the
            // method returns false.
            if(CacheSettings.isEnabled()) {
                cacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);
                File parentFolderObj = new File(cacheMap.getFolder());
                // The return value of mkdirs is not checked. It creates the cache folder and any
                // missing parents.
                parentFolderObj.mkdirs();
                // A new file name is made and recorded before getPath is read for TO_PATH, so the
                // downloader writes to the newly named file.
                String fileName = cacheMap.createFileName(fromURI);
                cacheMap.setFileName(fromURI, fileName);
                Intent intentToFileService = new Intent();
                intentToFileService.setClass(AudioCacheService.this, FileDownloader.class);
                intentToFileService.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", fromURI);
                intentToFileService.putExtra("com.lorrolia.djlaylaylay.extra.TO_PATH", cacheMap.getPath(fromURI));
                intentToFileService.putExtra("com.lorrolia.djlaylaylay.extra.ACCEPT_HEADER", "audio/*");
                intentToFileService.putExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that is current now. When the download
                // ends, the receiver compares this tag with currentFileName to decide whether the
                // current map or AudioCacheUpdater records the result.
                intentToFileService.putExtra("com.lorrolia.djlaylaylay.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intentToFileService.putExtra("com.lorrolia.djlaylaylay.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoPlayIntent != null)
                    intentToFileService.putExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader always receives false here. The overwrite parameter only decides
                // whether the cached-file check above runs.
                intentToFileService.putExtra("com.lorrolia.djlaylaylay.extra.OVERWRITE", false);
                // Passed to the downloader as the list of MIME types it must not accept, which
                // here holds only text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intentToFileService.putStringArrayListExtra("com.lorrolia.djlaylaylay.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download that starts takes the foreground notification, so every count
                // is matched by the downloader's DOWNLOADED, CANCELLED or ERROR.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                AudioCacheService.this.startService(intentToFileService);
                // The URI is recorded only after the service start was requested. It is the
                // membership that later decides whether a CANCELLED, ERROR or updater result
                // decrements the foreground count.
                addDownloading(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when deletion was started, when the file was already gone and the entry was
     * reset, or when the stored path is empty. Returns false when the URI is not downloaded, when
     * there is no map or URI, or when caching is disabled.
     */
    public final boolean delete(final String fromURI)
    {
        if(cacheMap != null && fromURI != null && fromURI.length() > 0 && CacheSettings.isEnabled())
        {
            // Only downloaded entries are deleted. Others return false at once without a
            // broadcast.
            if(cacheMap.isDownloaded(fromURI)) {
                final String filePath = cacheMap.getPath(fromURI);
                if(filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if(file.exists()) {
                        (new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean successful) {
                                // Runs when FileDeleter reports the outcome. Only a successful
                                // delete clears the downloaded flag and sets READY, then sends
                                // DELETED with the path. A failure leaves the entry untouched and
                                // sends ERROR with the URI.
                                if(successful) {
                                    cacheMap.setDownloaded(fromURI, false);
                                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURI, filePath);
                                }
                                else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        })).execute(filePath);
                        return true;
                    }
                    else {
                        // The file is already gone, so the entry is reset at once without a
                        // DELETED broadcast.
                        cacheMap.setDownloaded(fromURI, false);
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                        return true;
                    }
                }
                else {
                    // A downloaded entry with an empty path is left as it is and still reported as
                    // true.
                    return true;
                }
            }
            else {
                return false;
            }
        }
        return false;
    }

    /**
     * This and the accessors below pass straight through to cacheMap. After onDestroy they return
     * "", CacheItem.empty() or false instead of failing, and the setters do nothing.
     */
    public final String getCacheFolder()
    {
        return cacheMap != null ? cacheMap.getFolder() : "";
    }

    public final CacheItem getItem(String fromURI)
    {
        return cacheMap != null ? cacheMap.getItem(fromURI) : CacheItem.empty();
    }

    public final boolean contains(String fromURI)
    {
        return cacheMap != null && cacheMap.contains(fromURI);
    }

    public final boolean isDownloaded(String fromURI)
    {
        return cacheMap != null && cacheMap.isDownloaded(fromURI);

    }

    public final void setDownloaded(String fromURI, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromURI, downloaded);
        }
    }

    public final void setPosition(String fromURI, int position)
    {
        if (cacheMap != null) {
            cacheMap.setPosition(fromURI, position);
        }
    }

    public final void setStatus(String fromURI, CacheItem.CacheState status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    public final void setPositionAndStatus(String fromURI, int position, CacheItem.CacheState status)
    {
        if(cacheMap != null)
        {
            cacheMap.setPositionAndStatus(fromURI, position, status);
        }
    }

    public final String getPath(String fromURI)
    {
        return cacheMap != null ? cacheMap.getPath(fromURI) : "";
    }

    public final String getFileName(String fromURI)
    {
        return cacheMap != null ? cacheMap.getFileName(fromURI) : "";
    }

    /**
     * Receivers are unregistered first, so no broadcast changes state during teardown. The map is
     * saved if changed before its listeners are detached and the field is cleared. The map itself
     * stays in the static cacheMaps under its name.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting the name here lets the saveIfChanged below start even if a save to the
            // same name was in flight.
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Uses currentFileName and the map still held in cacheMap, so it has to run before
        // cacheMap is set to null.
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * This and the helpers below build AudioCache actions with CATEGORY_DEFAULT and send them
     * through the local manager, so they reach only receivers in this process.
     */
    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when a download is skipped because the file is already cached.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load is taken into the current map, or after a merge-and-delete load was
     * merged.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A bare ERROR with an empty FILE extra and no ERROR_MESSAGE. It is used when no message is
     * known, such as loader or saver failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, callers in this class pass the item key here, which goes out as
     * the FILE extra.
     */
    final void broadcastErrorMessage(String audioCacheFileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorrolia.djlaylaylay.extra.FILE", audioCacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument given to every AudioCacheMap constructed in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Records a file name as not found in the private preferences file "AudioCacheService". For
     * example, "b" is stored as the boolean "notfound_b" set to true. apply writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result counts as current when its AUDIO_CACHE_FILENAME
     * equals currentFileName. Non-current results are still applied when cacheMap contains the
     * URI, and they are balanced when the URI is in downloadingKeys.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String fileName = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.AUDIO_CACHE_FILENAME");
            if(fileName != null && fileName.equals(currentFileName))
                isCurrent = true;
            // DOWNLOADING is only recorded for the current file or a URI the map knows. Adding it
            // to downloadingKeys lets a later end broadcast decrement the count.
            if ("com.lorrolia.djlaylaylay.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.contains(fromURI))) {
                    String toPath = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    addDownloading(fromURI);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", fromURI);
                    downloadingIntent.putExtra("com.lorrolia.djlaylaylay.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a separate if, not an else-if, but the action can match only one branch, so
            // DOWNLOADING never falls into it.
            if ("com.lorrolia.djlaylaylay.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent is sent only after the map marks the item
                        // downloaded. If the intent was cancelled, the error is ignored and
                        // autoplay does not happen.
                        boolean autoPlay = intent.getBooleanExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, since removal would make
                        // isDownloading false.
                        boolean doDecrement = isCurrent || isDownloading(fromURI);
                        if(downloadingKeys != null) {
                            downloadingKeys.remove(fromURI);
                            if(downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        // DOWNLOADED is broadcast before the count drops, so listeners hear it
                        // even when this is the last download and the service then leaves the
                        // foreground.
                        broadcastDownloaded(fromURI, toPath);
                        if (doDecrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded in that file by the updater
                    if(!isCurrent) {
                        // A non-current download is handed to AudioCacheUpdater with every
                        // original extra, so AUTOPLAY and its intent travel along. A key that the
                        // current map also holds runs both branches. For a key absent from the
                        // map, the count is decremented later by the updater receiver, since the
                        // key is still in downloadingKeys.
                        String toPath = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.TO_PATH");
                        if(fileName != null && !fileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateCacheIntent = new Intent("com.lorrolia.djlaylaylay.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updateCacheIntent.putExtras(intent.getExtras());
                            }
                            updateCacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateCacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.KEY", fromURI);
                            updateCacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
                        }
                    }
                }
            }
            else if ("com.lorrolia.djlaylaylay.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification and is ignored for downloads that are
                // neither current nor in the map.
                String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.contains(fromURI))) {
                    long progress = intent.getLongExtra("com.lorrolia.djlaylaylay.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lorrolia.djlaylaylay.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.TO_PATH");
                    String shortPath = "";
                    if(toPath != null)
                    {
                        // "/x/song.mp3" gives "song.mp3". "C:\\x\\y.mp3" has no '/', so the
                        // backslash search gives "y.mp3". A path with no separator is shown whole.
                        int lastIndexForward = toPath.lastIndexOf('/');
                        int lastIndex = lastIndexForward >= 0 ? lastIndexForward : toPath.lastIndexOf('\\');
                        if (lastIndex >= 0)
                            shortPath = toPath.substring(lastIndex + 1);
                        else
                            shortPath = toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.lorrolia.djlaylaylay.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
                // A tracked download for another cache file, not in the current map, also ends here
                if(fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.contains(fromURI) || isDownloading(fromURI))) {
                    // The status is only written when the map holds the URI or the result is
                    // current. A download tracked only in downloadingKeys is just balanced.
                    if(isCurrent || cacheMap.contains(fromURI))
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isDownloading(fromURI)) {
                        if(downloadingKeys != null) {
                            downloadingKeys.remove(fromURI);
                            if(downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorrolia.djlaylaylay.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.contains(fromURI) || isDownloading(fromURI))) {
                    if(isCurrent || cacheMap.contains(fromURI))
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);
                    // A message from the downloader is forwarded without a FILE extra. Without
                    // one, broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lorrolia.djlaylaylay.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // Same balancing as for CANCELLED. The count drops only for the current file
                    // or a tracked key, so an untracked error for another file leaves it
                    // unchanged.
                    if (isCurrent || isDownloading(fromURI)) {
                        if(downloadingKeys != null) {
                            downloadingKeys.remove(fromURI);
                            if(downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads made for a cache file that is no longer
     * current. Only keys still in downloadingKeys end tracking and lower the count. SAVED
     * broadcasts DOWNLOADED and runs autoplay whether or not the key was tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrolia.djlaylaylay.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // An untracked key, such as one already balanced by the downloader receiver
                    // because the map also held it, only gets the broadcast.
                    if (isDownloading(key)) {
                        if(downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if(downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lorrolia.djlaylaylay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR send nothing further. For a tracked key they only end
                // tracking and lower the count.
                String key = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.KEY");
                if(key != null && key.length() > 0 && isDownloading(key)) {
                    if(downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if(downloadingKeys.isEmpty())
                            downloadingKeys = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.lorrolia.djlaylaylay.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.KEY");
                if(key != null && key.length() > 0 && isDownloading(key)) {
                    if(downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if(downloadingKeys.isEmpty())
                            downloadingKeys = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load is taken in only if its file is still current. A
     * merge-and-delete load folds another file's map into the current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // A merge-and-delete load is marked by MERGE_AND_DELETE. In that case the
                    // loaded file is not meant to become current.
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.lorrolia.djlaylaylay.extra.MERGE_AND_DELETE", false);
                    if(isMergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop its file
                        boolean changed = false;
                        // The name is checked again here, and loading the current file this way is
                        // skipped.
                        if(filename != null && !filename.isEmpty() && !filename.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                // The loaded map adopts the current map's contents through merge,
                                // and then becomes the map in use.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                // The merged map is registered under the current name, not the
                                // loaded one. With current "a" and loaded "b", cacheMaps["a"]
                                // becomes b's map merged with a's, and entry "b" is removed below.
                                AudioCacheService.setListAndCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files folder, where the loaded cache file is looked up.
                                File fileObj = getFileStreamPath(filename);
                                final String path = fileObj.getAbsolutePath();
                                if(fileObj.exists()) {
                                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean successful) {
                                        }
                                    })).execute(path);
                                }
                                // The name is marked not found whether or not a file existed to
                                // delete.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                changed = true;
                            }
                        }
                        // Nothing is stamped or broadcast when no registered map was found for the
                        // name.
                        if(changed) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFileName)) {
                            // setCurrent adopts the map registered under this name and merges the
                            // map in use into it. If none is registered, it starts yet another
                            // load.
                            setCurrent(filename, true);
                            if (filename.equals(pendingFileName))
                                pendingFileName = "";
                            // Stamping changedAt makes the merged result count as unsaved, so the
                            // next saveIfChanged writes it.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared after setCurrent, so a load that setCurrent starts for the
                            // same name is still skipped as in flight.
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            // The load of a file that is no longer current is over too
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel for any name other than the load in flight is ignored.
                String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file in a merge-and-delete load is only recorded, with no broadcast. A
                // plain load reports ERROR only when it is the load in flight.
                String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.lorrolia.djlaylaylay.extra.MERGE_AND_DELETE", false);
                if(isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.lorrolia.djlaylaylay.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge-and-delete loads are dropped silently. A plain load's error is
                // reported only when it is the load in flight.
                String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.lorrolia.djlaylaylay.extra.MERGE_AND_DELETE", false);
                if(!isMergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight. All three outcomes clear savingFileName and
     * then start any pending load. Only SAVED moves savedAt.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lorrolia.djlaylaylay.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    // savedAt is the time the save began, not when the SAVED broadcast arrives.
                    // With the save started at 1000, a status change at 1500 and SAVED at 2000,
                    // savedAt 1000 is below changedAt 1500, so that change still counts as unsaved.
                    savedAt = savingStartedAt;
                    // The saver's result is rebroadcast as the AudioCache SAVED action carrying
                    // the same file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lorrolia.djlaylaylay.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lorrolia.djlaylaylay.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // If the pending name already equals loadingFileName, startLoad skips it and
                    // leaves pendingFileName as it is, so the reset after the call is still
                    // needed.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.lorrolia.djlaylaylay.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    // savedAt is not moved, so the changes stay unsaved and a later saveIfChanged
                    // retries.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.lorrolia.djlaylaylay.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    // As with CANCELLED, savedAt stays put, and only a bare ERROR is sent, with no
                    // message.
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
