/*
 * Keeps a cache of audio items keyed by source uri in an AudioCacheMap, and hands each slow job to
 * a separate component: downloads to FileDownloader, saves to AudioCacheSaver, loads to
 * AudioCacheLoader, and finished downloads that belong to another cache file to AudioCacheUpdater.
 * Each component reports back through local broadcasts, which four inner receivers handle; they
 * update the shared state and send AudioCache broadcasts to the rest of the app. That state is the
 * current map and its file name, the single running save and load, one queued load, the set of
 * pending download uris, and a counter of active downloads. Foreground mode starts with the first
 * download and ends when the counter drops to zero; at that moment any unsaved change is saved.
 * Maps are also kept in a static registry keyed by file name, so they outlive a single service
 * instance and can be merged or reloaded later.
 */
package com.synevo.com;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the instance through the binder from onBind or through start intents handled in
 * onStartCommand; the public accessors below all act on whatever map is current.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // Time of the last status change, and of the start of the last completed save
    private long lastChangeTime;
    /**
     * Compared with lastChangeTime in hasPendingChanges; it is set to saveStartTime, not to the
     * time the save finished.
     */
    private long lastSaveTime;

    // Cache maps shared between service instances, keys are filenames
    private static Map<String, AudioCacheMap> cacheMaps;

    // Current file
    String currentFile = "";

    // Loaded once the running save has finished
    private String queuedFile = "";

    // Track ongoing load (per file)
    private String loadingFile;

    // Track ongoing save (per file)
    private String savingFile;

    // Start of the ongoing save: a change after it is not counted as saved
    private long saveStartTime;

    // Keys of downloads still in progress
    private Set<String> pendingFiles;

    /**
     * Used to create the download channel and to replace the download notification with progress
     * updates.
     */
    private NotificationManager notificationManager;
    /**
     * Every receiver is registered here and every result is sent here, so all broadcasts stay
     * inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager; 

    // Notification builder to reuse
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A non-null receiver field means it is registered; onCreate registers each one and onDestroy
     * unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Track foreground service
    private int activeDownloads;


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered with it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions the "audio_cache"
        // channel id passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel for the download notification
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            // The download notification is hidden on the lock screen and raises no badge, light or
            // vibration, as befits a background progress bar.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            notificationManager.createNotificationChannel(chan);
        }

        // The field initializer has already built a map, so this replaces it only when it is
        // missing or is the shared EMPTY_MAP sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attaching the internal listener here is what lets status changes move lastChangeTime and
        // reach other components as STATUS_CHANGE broadcasts.
        cacheMap.statusListener = cacheStatusListener;
        // Create receiver instances if needed
        if (downloaderReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("com.synevo.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.synevo.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.synevo.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.synevo.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.synevo.com.FileDownloader.broadcast.ERROR");
            // An intent that carries CATEGORY_DEFAULT only matches a filter that lists that
            // category; intents with no category match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT); 
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.synevo.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.synevo.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.synevo.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT); 
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // startLoad calls savingFile.length(), so savingFile must be a non-null string
                // before any load can be requested.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.synevo.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.synevo.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.synevo.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.synevo.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT); 
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The empty string means no load is running; startLoad compares it with the
                // requested name.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.synevo.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.synevo.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.synevo.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT); 
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action string is compared in turn, and an action that matches none of them only
        // falls through to the return.
        final String action = intent.getAction();
        // START does nothing by itself; its effect is that the service is created and its
        // receivers registered.
        if (action.equals("com.synevo.com.AudioCache.action.START")) {
        }
        else if (action.equals("com.synevo.com.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; when both are empty,
            // startSave returns without doing anything.
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // hasPendingChanges looks only at timestamps, not at the file name, so the check is
            // the same whichever file is named.
            if (intent.getBooleanExtra("com.synevo.com.extra.ONLY_IF_CHANGED", false)) {
                if (!hasPendingChanges()) {
                    return START_NOT_STICKY;
                }
            }
            saveCache(filename);
        }
        else if (action.equals("com.synevo.com.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Another file becomes current. switchCache loads it when it is not in memory.
            if (filename != null && !filename.equals(currentFile)) {
                switchCache(filename, false);
            }
            else {
                // Reached for the current file and for a null name; startLoad ignores a null name
                // and ignores a file whose load is already running.
                startLoad(filename);
            }
        }
        else if (action.equals("com.synevo.com.AudioCache.action.SET_ITEM")) {
            // STATUS is a CacheItem.Status name, as STATUS_CHANGE sends it.
            String fromUri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
            String status = intent.getStringExtra("com.synevo.com.extra.STATUS");
            if (status != null) {
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant; a missing FROM_URI is passed on as null.
                setStatus(fromUri, CacheItem.Status.valueOf(status));
            }
        }
        else if (action.equals("com.synevo.com.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
            boolean overwrite = 
                intent.getBooleanExtra("com.synevo.com.extra.OVERWRITE", false);
            boolean autoplay = 
                intent.getBooleanExtra("com.synevo.com.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = 
                    intent.getParcelableExtra(
                            "com.synevo.com.extra.AUTOPLAY_INTENT");
            // The PendingIntent travels with the download request and is sent when the file
            // arrives, if AUTOPLAY is set.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.synevo.com.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
            // The boolean result is dropped here; failures of the background delete arrive later
            // as ERROR broadcasts.
            deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Called once per download that actually starts; the receivers decrement activeDownloads on
     * each result and leave foreground mode at zero.
     */
    private void showForegroundNotification(Notification n) {
        activeDownloads++;
        // Posting again under the same id replaces the notification, so several downloads share
        // one notification.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves only the current file and only when a change is newer than the start of the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Unlike saveIfChanged this ignores the timestamps; it still passes through the guards in
     * startSave.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The saver intent carries only the file name, so the map is first published in the static
     * registry under that name.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        // Is a save already in progress for this file?
        if (filename.equals(savingFile)) {
            // A second request for the same file is dropped while the first runs; later changes
            // still count as pending because lastSaveTime will take the earlier saveStartTime.
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        i.putExtra("com.synevo.com.extra.FILENAME", filename);
        savingFile = filename;
        // Example: a save starts at 1000 and a status changes at 1500; SAVED sets lastSaveTime to
        // 1000, so 1500 > 1000 and the change still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later, and plain startService
        // before that.
        android.support.v4.content.ContextCompat.startForegroundService(
                this, i);
    }

    /**
     * At most one load runs at a time through loadingFile; the loader receiver clears it when a
     * result for that file arrives.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Is a load already in progress for this file?
        if (filename.equals(loadingFile)) {
            return;
        }
        // While a save runs the load waits in queuedFile. The saver receiver starts it.
        if (savingFile.length() > 0) {
            // Only one load can wait: a second call during the same save replaces the queued name,
            // and the earlier one is never started.
            queuedFile = filename;
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.synevo.com.extra.FILENAME", filename);
        loadingFile = filename;
        startService(i);
        // Clears the queue when this call is the one that starts the queued load, so the saver
        // receiver does not start it a second time.
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so empty names are refused and a null map is
     * turned into a removal.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            // Created lazily by the first put; because it is static, every service instance and
            // every caller of getCacheMap share it.
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, and for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Makes filename the current file. With importNew set, the map that was current until now is
     * merged into the registered one.
     */
    final void switchCache(String filename, boolean importNew) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            // With nothing registered, an empty map is made current at once, so items can be set
            // while the load runs; registering it first lets the load result find it.
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
                    deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            // Not in memory yet, load it from storage
            startLoad(filename);
        }
        else {
            // A map from the registry may have had its listeners cleared by onDestroy of an
            // earlier instance, so they are attached again before it is used.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = cacheStatusListener;
            if (importNew) {
                // Skipped when both are the same object; merging a map into itself would only
                // repeat its own items.
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    private boolean hasPendingChanges() {
        // Example: lastChangeTime 2000 and lastSaveTime 1500 gives true; equal values give false,
        // so two zero timestamps on a fresh instance report no changes.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingFile(String key) {
        if (pendingFiles == null) {
            // The set is null whenever nothing is pending; the receivers set it back to null when
            // the last key is removed.
            pendingFiles = new android.support.v4.util.ArraySet<String>();
        }
        pendingFiles.add(key);
    }

    final boolean isPendingFile(String key) {
        // Accepts a null key, which makes it false; enqueueDownload relies on this because it
        // calls this before its own null check.
        return (pendingFiles != null && key != null && pendingFiles.contains(key));
    }

    public final boolean download(String uri) {
        // The short form: no overwrite, no autoplay and no autoplay intent.
        return enqueueDownload(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the title, icon and flags set here stay when progress updates
        // change the text and the bar.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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

    public final boolean enqueueDownload(String fromUri, 
            boolean overwrite, boolean autoplay, 
            PendingIntent autoplayIntent) {
        // Ignore doubles
        if (isPendingFile(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Unless overwrite is set, a cached item whose file is still on disk is reported as ready
        // instead of downloaded again; a cached item with a missing file falls through and is
        // fetched again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyCached(fromUri, toPath);
                return true;
            }
        }

        // Without a connection nothing is posted or counted, so activeDownloads stays in step with
        // downloads that can report a result.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        // Posted, and activeDownloads counted, only for a download that starts: the downloader's
        // result lowers it again.
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification n = builder.setContentText("").build();
        showForegroundNotification(n);
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // The target directory may not exist yet; mkdirs does nothing when it is already there.
        final File cacheDir = new File(cacheMap.getDirectory());
        cacheDir.mkdirs();
        // The temp path is recorded in the map before the download starts, so getTempPath can
        // answer for it while the download runs.
        String tempPath = cacheMap.createTempPath(fromUri);
        cacheMap.setTempPath(fromUri, tempPath);
        final Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.synevo.com.extra.FROM_URI", fromUri);
        i.putExtra("com.synevo.com.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        i.putExtra("com.synevo.com.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.synevo.com.extra.AUTOPLAY", autoplay);
        // The receivers compare this name with the current file when a result comes back, to tell
        // whether the download belongs to the map now in use.
        i.putExtra("com.synevo.com.extra.AUDIO_CACHE_FILENAME", currentFile);
        i.putExtra("com.synevo.com.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            i.putExtra("com.synevo.com.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        i.putExtra("com.synevo.com.extra.OVERWRITE", overwrite);
        // Never accept html pages as audio
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        i.putStringArrayListExtra(
                "com.synevo.com.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // The uri is marked pending only after the start request, and stays pending until a
        // DOWNLOADED, CANCELLED or ERROR result removes it.
        startService(i);        
        addPendingFile(fromUri);
        return true;
    }

    /**
     * Returns true when a deletion was started or nothing was left to delete. Returns false when
     * there is no map or uri, or the uri is not cached.
     */
    public final boolean deleteFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Nothing to delete if it's not in cache
        if (!cacheMap.isCached(fromUri)) {
            // This false is the one the method doc describes for an uri that is not cached.
            return false;
        }
        final String filePath = cacheMap.getFilePath(fromUri);
        if (filePath == null || filePath.length() <= 0) {
            // An item with no path has nothing on disk to remove, which counts as done.
            return true;
        }
        // Runs after the background delete; it reads the cacheMap field at that later time, so it
        // acts on whichever map is current then.
        FileDeleter.DeleteCallback callback  = new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cacheMap.setPinned(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastDeleted(fromUri, filePath);
                }
                else {
                    String errorMsg = getString(
                            R.string.unable_to_delete_file, filePath);
                    broadcastErrorMessage(fromUri, errorMsg);
                }
            }
        };
        File f = new File(filePath);
        // A file that is already gone is only unpinned and reset to READY, with no DELETED
        // broadcast.
        if (!f.exists()) {
            cacheMap.setPinned(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        }
        else {
            (new FileDeleter(callback)).execute(filePath);
        }
        return true;
    }

    /**
     * The accessors below return an empty or false value when cacheMap is null, which is the case
     * after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Callers get an empty item rather than null when there is no map.
        return CacheItem.empty();
    }

    public final boolean isQueued(String key) {
        if (cacheMap != null) {
            return cacheMap.isQueued(key);
        }
        return false;
    }
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }
    public final void setSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key ,size);
        }
    }
    public final void setStatus(String key, 
            CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public final void setSizeAndStatus(String key, int size,
            CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }
    public final String getTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results that arrive from other components during
        // teardown no longer touch this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any change not yet saved is written under the current file; startSave also registers the
        // map so a later instance can find it again.
        saveIfChanged();

        if (cacheMap != null) {
            // The map can stay reachable through the static registry, so its callbacks into this
            // destroyed service are removed.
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
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind, not onBind, is called when a client binds again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind; it holds this instance so bound clients can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The AudioCache broadcasts that carry a file use FROM_URI for the uri and TO_PATH for where
     * the file is on disk.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.synevo.com.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.FROM_URI", fromUri);
        i.putExtra("com.synevo.com.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.synevo.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.FROM_URI", fromUri);
        i.putExtra("com.synevo.com.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.synevo.com.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.synevo.com.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }
    final void broadcastDeleted(String fileKey, String path) {
        Intent i = new Intent();
        i.setAction("com.synevo.com.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.FROM_URI", fileKey);
        i.putExtra("com.synevo.com.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.synevo.com.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The same ERROR action as broadcastErrorMessage, but with no message and an empty FILE,
        // for failures that have no single item.
        i.putExtra("com.synevo.com.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }
    final void broadcastErrorMessage(String key, String msg) {
        Intent i = new Intent();
        i.setAction("com.synevo.com.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.ERROR_MESSAGE", msg);
        i.putExtra("com.synevo.com.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // File registered by the updater
            if ("com.synevo.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.synevo.com.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.synevo.com.extra.PATH");
                // The autoplay intent is sent before the pending check, so it fires even for keys
                // this service is not tracking.
                if (intent.getBooleanExtra("com.synevo.com.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = 
                            intent.getParcelableExtra(
                                    "com.synevo.com.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {}
                    }
                }
                // Not tracked by this service, just broadcast
                if (!isPendingFile(key)) {
                    broadcastDownloaded(key, filePath);
                    return;
                }
                if (pendingFiles != null) {
                    pendingFiles.remove(key);
                    if (pendingFiles.isEmpty()) {
                        pendingFiles = null;
                    }
                }
                broadcastDownloaded(key, filePath);

                // Clamped at zero so that results arriving after onCreate of a new instance cannot
                // leave the counter negative; reaching zero saves pending changes and removes the
                // notification.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.synevo.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.synevo.com.extra.KEY");
                // A cancel or error for an untracked key changes nothing and sends no broadcast.
                if (key != null && key.length() > 0 && isPendingFile(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.synevo.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.synevo.com.extra.KEY");
                if (key != null && key.length() > 0 && isPendingFile(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A result that belongs neither to the current file nor
     * to a QUEUED item of the current map is ignored here, apart from being forwarded to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = 
                    intent.getStringExtra("com.synevo.com.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast belongs to the cache file now in use.
            boolean isCurrentFile = filename != null && 
                filename.equals(AudioCacheService.this.currentFile);
            if ("com.synevo.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!isCurrentFile) {
                        // A download started for another cache file is followed only when the same
                        // uri waits as QUEUED in the current map.
                        if (!AudioCacheService.this.cacheMap.isQueued(uri)) {
                            return;
                        }
                    }
                    String toPath = intent.getStringExtra("com.synevo.com.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Adding again is harmless for uris enqueued here, since the set keeps one
                    // copy; it also begins tracking uris that were enqueued elsewhere.
                    addPendingFile(uri);
                    Intent i = new Intent();
                    i.setAction("com.synevo.com.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.synevo.com.extra.FROM_URI", uri);
                    i.putExtra("com.synevo.com.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(i);
                }
            }

            if ("com.synevo.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // A download finished for another cache file is also applied here when the current
                // map has the same uri queued.
                if (isCurrentFile || AudioCacheService.this.cacheMap.isQueued(uri)) {
                    final String toPath = intent.getStringExtra("com.synevo.com.extra.TO_PATH");
                    // Mark the file as pinned and downloaded
                    AudioCacheService.this.cacheMap.setPinned(uri, true);
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.synevo.com.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = 
                                intent.getParcelableExtra(
                                        "com.synevo.com.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Taken before the key is removed from pendingFiles below, because after
                    // removal isPendingFile would always answer false.
                    boolean wasInForeground = 
                            (isCurrentFile || isPendingFile(uri));

                    if (pendingFiles != null) {
                        pendingFiles.remove(uri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    broadcastDownloaded(uri, toPath);
                    // Only downloads this service counted lower the counter, so a finished
                    // download started by another instance does not end this one's foreground
                    // mode.
                    if (wasInForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // If not current file send downloaded file to updater
            if (!isCurrentFile && "com.synevo.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String toPath = intent.getStringExtra("com.synevo.com.extra.TO_PATH");
                final String uri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
                if (filename != null && !filename.isEmpty() &&
                        uri != null && !uri.isEmpty() &&
                        toPath != null && !toPath.isEmpty()) {
                    // The updater is started as a foreground service; its SAVED reply finds the
                    // key no longer pending if the block above removed it, so the counter is not
                    // lowered twice.
                    Intent i = new Intent("com.synevo.com.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, 
                            AudioCacheService.this.getApplicationContext(),
                            AudioCacheUpdater.class);

                    // Transfer initial extras
                    if (intent != null) {
                        // All downloader extras, including AUTOPLAY and its intent, are copied
                        // first; the three puts that follow then set the updater's own keys.
                        i.putExtras(intent.getExtras());
                    }

                    i.putExtra("com.synevo.com.extra.AUDIO_CACHE_FILENAME", filename);
                    i.putExtra("com.synevo.com.extra.KEY", uri);
                    i.putExtra("com.synevo.com.extra.PATH", toPath);

                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                }
                return;
            }
            if ("com.synevo.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile) {
                    if (!AudioCacheService.this.cacheMap.isQueued(uri)) {
                        return;
                    }
                }
                long progress = intent.getLongExtra("com.synevo.com.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.synevo.com.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.synevo.com.extra.TO_PATH");

                String filenameProgress = "";
                if (path != null){
                    // Example: "/cache/audio/track.mp3" gives "track.mp3"; a path with only
                    // backslashes is split on the last one, and a path with neither is shown
                    // whole.
                    int index = path.lastIndexOf('/');
                    if (index < 0) {
                        index = path.lastIndexOf('\\');
                    }
                    if (index < 0) {
                        filenameProgress = path;
                    }
                    else {
                        filenameProgress = path.substring(index + 1);
                    }
                }

                NotificationCompat.Builder builder = 
                        AudioCacheService.this.getNotificationBuilder();
                // The byte counts are cast to int for the progress bar, so they only hold exactly
                // below 2^31; a missing TOTAL_BYTES gives 0.
                Notification n = builder.setContentText(filenameProgress)
                    .setProgress((int)total, (int)progress, false).build();
                // Posted under the foreground notification's id, so it replaces that notification
                // instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, n);
                return;
            }

            if ("com.synevo.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile) {
                    if (!AudioCacheService.this.cacheMap.isQueued(uri)) {
                        return;
                    }
                }
                // The status is set even for uris not tracked as pending; only the counter and the
                // pending set depend on tracking.
                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                if (isCurrentFile || isPendingFile(uri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(uri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.synevo.com.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile) {
                    if (!AudioCacheService.this.cacheMap.isQueued(uri)) {
                        return;
                    }
                }
                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                final String errorMessage = intent.getStringExtra("com.synevo.com.extra.ERROR_MESSAGE");
                // A message from the downloader is passed on with the uri; without one only the
                // generic ERROR with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent i = new Intent();
                    i.setAction("com.synevo.com.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.synevo.com.extra.ERROR_MESSAGE", errorMessage);
                    i.putExtra("com.synevo.com.extra.FILE", uri);
                    localBroadcastManager.sendBroadcast(i);
                }
                else {
                    broadcastError();
                }
                if (isCurrentFile || isPendingFile(uri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(uri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results. Those flagged MERGE_AND_DELETE fold another cache file into the
     * current one; the rest complete the load started by startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.synevo.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.synevo.com.extra.MERGE_AND_DELETE", false)) {
                    // lastChangeTime is moved forward so hasPendingChanges becomes true and the
                    // merged result is written by the next save.
                    if (importCacheFrom(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                // A result for a file that is no longer current is not applied and leaves
                // loadingFile unchanged.
                if (filename.equals(currentFile)) {
                    // The loaded map becomes current and the interim map, holding changes made
                    // while loading, is merged into it.
                    switchCache(filename, true);
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                    // Marked as changed so the merged map is saved again even if nothing else
                    // changes.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            }
            else if ("com.synevo.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
                if (intent.getBooleanExtra("com.synevo.com.extra.MERGE_AND_DELETE", false)) {
                    // Mark this one as not found
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // Only the running load is reported and cleared; results for other names are
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.synevo.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.synevo.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
                if (intent.getBooleanExtra("com.synevo.com.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

        /**
         * Returns false for an empty name, for the current file itself, and when no map for the
         * file is in the registry.
         */
        private boolean importCacheFrom(String filename) {
            if (filename == null || filename.length() <= 0 ||
                    filename.equals(currentFile))
            {
                return false;
            }

            AudioCacheMap oldMap = AudioCacheService.getCacheMap(filename);
            if (oldMap == null) {
                return false;
            }
            else {
                oldMap.deleteListener = deleteListener;
                oldMap.statusListener = cacheStatusListener;

                // The current map is merged into the other file's map, and that map then becomes
                // current.
                if (oldMap != cacheMap && cacheMap != null) {
                    oldMap.mergeFrom(cacheMap);
                }

                cacheMap = oldMap;
            }
            // Store the merged map under the current file
            putCacheMap(currentFile, cacheMap);

            Context context = AudioCacheService.this;
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                // The delete result is not used; the merge counts as done whether or not the file
                // is removed.
                FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                };
                // Delete the merged file in the background
                (new FileDeleter(callback)).execute(path);
            }
            markNotFound(context, filename);
            // Delete the static map associated with this file 
            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }

            return true;
        }
    }

    /**
     * Handles saver results. Each of the three ends the running save for its file and then starts
     * the load that waited for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.synevo.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only SAVED moves lastSaveTime; after a cancel or error the changes stay
                    // pending and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // After save, load next if queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // savingFile is already empty here, so startLoad runs the load at once
                        // instead of queuing it again.
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.synevo.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save reports with the same CANCELLED broadcast a cancelled load
                    // uses, keyed by file name.
                    broadcastCancelled(filename);
                    savingFile = "";
                    // After save, load next if queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.synevo.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // After save, load next if queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

        private void broadcastSaved(String filename) {
            Intent i = new Intent();
            i.setAction("com.synevo.com.AudioCache.broadcast.SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.synevo.com.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Stores a "notfound_" flag per file name in the service's private preferences; apply writes
     * it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putBoolean("notfound_" + filename, 
                true);
        edit.apply();
    }

    /**
     * External listener notified of status changes
     */
    private StatusListener statusListener;

    /**
     * Internal delete listener
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Given to every map this service creates or adopts, turning each delete result into a
        // DELETED or an ERROR broadcast.
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                String errorMsg = getString(
                        R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMsg);
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Internal cacheStatusListener
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Every status change counts as unsaved state, which is what hasPendingChanges and
            // saveIfChanged test.
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.synevo.com.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum name, which SET_ITEM in onStartCommand reads back with
            // Status.valueOf.
            i.putExtra("com.synevo.com.extra.STATUS", status.name());
            i.putExtra("com.synevo.com.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(i);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    // Default capacity of a new cache map
    static int defaultCacheSize() {
        // The same value serves the map built at construction, the one built in onCreate and the
        // ones built in switchCache.
        return 1024;
    }
}
