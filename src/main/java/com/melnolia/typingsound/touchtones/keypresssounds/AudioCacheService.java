/*
 * Runs an Android service that holds the current audio cache map in memory and starts other
 * services to download, load, save and update cache files. It turns their local broadcasts into
 * its own AudioCache broadcasts for the rest of the app. Requests arrive as start intents in
 * onStartCommand or through the AudioCacheControl methods of a bound client, and both act on
 * currentMap. Four inner receivers, registered in onCreate and unregistered in onDestroy, handle
 * the replies and clear the pendingSaveFile, pendingLoadFile and pendingUrls markers that keep the
 * same work from being started twice. A static registry shares maps by cache file name, and
 * lastTouchTime compared with lastSaveTime decides whether a save is due.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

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

import com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheMap.DeleteListener;
import com.melnolia.typingsound.touchtones.keypresssounds.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by passing each item query or update to currentMap. When there is
 * no current map, which is the case after onDestroy, each method returns an empty value instead:
 * false, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Capacity given to each AudioCacheMap this service creates, read through getCacheSize().
     */
    private static final int CACHE_SIZE = 1024;
    
    /**
     * Start time of the last save this service waited for and saw succeed; it is set only when the
     * saver reports SAVED for pendingSaveFile.
     */
    private long lastSaveTime;
    /**
     * Time of the last status change, load or merge; isDirty is true while it is later than
     * lastSaveTime.
     */
    private long lastTouchTime;
    /**
     * Time the save in pendingSaveFile was started; it is copied to lastSaveTime only when that
     * save succeeds.
     */
    private long pendingSaveTime;
    
    /**
     * Each receiver field is non-null only between its registration in onCreate and its
     * unregistration in onDestroy, and the null checks keep a receiver from being registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Local broadcast manager used for every receiver registration and every broadcast this
     * service sends, so these intents stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so the start notification and every
     * progress update change the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted for the foreground notification. showForegroundNotification
     * raises it; finishDownload lowers it, clamps it at zero and leaves the foreground state once
     * it gets there.
     */
    private int activeDownloads;
    
    /**
     * Optional listener, checked for null, that gets each status change after the local
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheStatusListener statusListener;
    
    /**
     * Given as the delete listener to each map the service creates or adopts. It turns the map's
     * deletion result into a DELETED broadcast, or into an ERROR broadcast whose message contains
     * the path.
     */
    private DeleteListener mapDeleteListener = new DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    /**
     * Attached as the status listener of each map the service adopts. Every status change counts
     * as a modification: it moves lastTouchTime forward so that isDirty later triggers a save. It
     * then broadcasts STATUS_CHANGE with the status enum name and the uri.
     */
    private AudioCacheStatusListener mapStatusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItemStatus status) {
            lastTouchTime = System.currentTimeMillis();
            Intent localIntent =
                    new Intent();
            localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.STATUS", status.name());
            localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILE", uri);
            broadcastManager.sendBroadcast(localIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Name of the cache file whose save was started and has not yet been answered. startSaving
     * drops a second request for this name, and any saver reply for it resets the field to empty.
     */
    private String pendingSaveFile;
    /**
     * Name of the cache file currently being loaded. loadCache drops a second request for the same
     * name, and loader replies for it reset the field to empty.
     */
    private String pendingLoadFile;
    /**
     * Uris whose download was started here or reported as running. The set is created lazily and
     * set back to null when it empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    
    /**
     * Created at construction, so a map exists before onCreate runs. onCreate replaces it only
     * when it is null or the shared EMPTY_MAP.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getCacheSize(), mapDeleteListener);
    /**
     * Name of the cache file that currentMap belongs to. It stays empty until openCache sets it,
     * and while it is empty, save and load requests without a file name start nothing.
     */
    String currentFile = "";
    /**
     * Static, so registered maps outlive a single service instance. It is created lazily as a
     * ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Cache file whose load waits for the running save to end. Each saver reply for the pending
     * save starts this load and clears the field, and loadCache also clears it when it loads the
     * same file directly.
     */
    private String queuedFile = "";

    /**
     * Creates the notification channel, a current map wired to this service's listeners, and the
     * four local receivers. Each step is guarded, so a repeated call neither registers a receiver
     * twice nor replaces a live map.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward, and the id "audio_cache" must match the
        // channel used in getNotificationBuilder. Low importance, no lights, no vibration, no
        // badge and hiding on the lock screen keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getCacheSize(), mapDeleteListener);
        }
        // The constructor is given only the delete listener, so the status listener is attached
        // here, even to the map created at construction.
        currentMap.statusListener = mapStatusListener;

        // Listens for the five FileDownloader actions; each receiver gets only the actions added
        // to its own filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Registers the receiver and its intent filters
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Registers the receiver and its intent filters
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh registration means this instance has no save outstanding, so startSaving
            // will not drop the first request.
            pendingSaveFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Registers the receiver and its intent filters
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // The same applies to loads: the first loadCache call must not match a leftover
            // pendingLoadFile.
            pendingLoadFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Registers the receiver and its intent filters
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    
    /**
     * Every call counts one more download. startForeground reuses the same notification id each
     * time, so all downloads share one notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Unregisters the receivers first, so replies that arrive later no longer reach this instance.
     * It then starts a save of unsaved changes, detaches the listeners from the map, which may
     * still sit in the static registry, and drops currentMap. With the saver receiver gone, the
     * SAVED reply for that last save is not handled here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // pendingSaveFile was cleared just above, so this save is started even when an earlier
        // save of the same file is still running.
        saveIfDirty();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. An unknown action does nothing, and every path returns
     * START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Performs the work for the requested action
        final String action = intent.getAction();
        
        // START and SET_ITEM do nothing here beyond the service having been started.
        if (action.equals("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.action.START")) {
        }
        else if (action.equals("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.action.SAVE_CACHE")) {
        
            // Saves the named cache, or the current one
            String fileName = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveCache
            // gets an empty or null name, and startSaving then starts nothing.
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) {
                fileName = currentFile;
            }
    
            // When ONLY_IF_CHANGED is set, the save runs only if isDirty reports changes since the
            // last confirmed save; without it, the save always runs.
            boolean onlyIfChanged = 
                intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.ONLY_IF_CHANGED",
                                                                       false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.action.LOAD_CACHE")) {
        
            // Loads the named cache, or the current one
            String fileName = 
                intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
            // Uses the same fallback to currentFile as SAVE_CACHE; with no name at all, loadCache
            // ignores the request.
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.action.DOWNLOAD")) {
        
            // Downloads the given uri into the cache
            String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI");
            // With OVERWRITE false, startDownload can answer from the cache when the file is
            // already on disk, without downloading it again.
            boolean overwrite =
                    intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.action.DELETE")) {
        
            // Deletes the cached file of the given uri
            String fileName = 
                intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI");
            // deleteCachedFile checks the uri itself, so a missing FROM_URI extra only makes it
            // return false.
            deleteCachedFile(fileName);
        }

        // don't recreate the service if the system kills it
        return Service.START_NOT_STICKY;
    }
    
    /**
     * Hands a finished download that belongs to another cache file to the AudioCacheUpdater
     * service, so it is recorded in that file. All three strings must be non-empty, or nothing is
     * sent. The downloader's extras are copied first, so extras such as AUTOPLAY and
     * AUTOPLAY_INTENT travel with the update, and the three explicit extras are put afterwards so
     * they replace any copied values under the same keys.
     */
    private void queueDownloadedUpdate(String fileName, String uri, String path, Intent intent) {
        if (fileName != null && !fileName.isEmpty()
                && uri != null && !uri.isEmpty()
                && path != null && !path.isEmpty() ) {
            Intent updateIntent = new Intent("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                             null,
                                             this.getApplicationContext(),
                                             AudioCacheUpdater.class);
            // pass on the original intent's extras
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }

            updateIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUDIO_CACHE_FILENAME", fileName);
            updateIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.KEY", uri);
            updateIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.PATH", path);

            // Start the service
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }
    
    /**
     * Stores a map under a cache file name in the shared registry, or removes the entry when map
     * is null; a null or empty name is ignored. Example: registerCache("a.cache", null) removes
     * the "a.cache" entry if there is one.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheRegistry.put(fileName, map);
            }
            else {
                cacheRegistry.remove(fileName);
            }
        }
    }
    
    /**
     * Records in this service's private SharedPreferences that a cache file is gone, under the key
     * "notfound_" plus the file name; for example, a.cache gives notfound_a.cache. apply writes to
     * disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                                                                  Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);

                    edit.apply();
                }
            }
        }
    }
    
    /**
     * Saves currentMap to currentFile only when it has changed since the last confirmed save; an
     * empty currentFile makes this a no-op.
     */
    private void saveIfDirty() {
        if (isDirty()) {
            startSaving(currentFile, currentMap);
        }
    }

    /**
     * Saves currentMap under the given name even when nothing has changed; only the check in
     * startSaving can drop the request.
     */
    final void saveCache(String file) {
        startSaving(file, currentMap);
    }

    /**
     * Drops the request for a null or empty name, a null map, or the name of a save that is
     * already running. Only the file name goes into the intent; the map is made reachable under
     * that name through registerCache and findCache before the saver is started.
     */
    private void startSaving(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null
                && !file.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, map);
            intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME", file);
            // The save is stamped with its start time, not its end time; the SAVED handling relies
            // on this to keep later changes dirty.
            pendingSaveFile = file;
            pendingSaveTime = System.currentTimeMillis();

            // Start the service
            ContextCompat.startForegroundService(this, intent);
        }
    }

    static int getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Returns the registered map for a name, or null for an empty name, an empty registry or an
     * unknown name.
     */
    public static AudioCacheMap findCache(String file) {
        if (file != null && file.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(file);
            }
        }
        return null;
    }
    
    // Merge the current cache into the loaded cache of the named file, make that the current cache, then delete the file
    private boolean mergeCache(String file) {
        // Returns false for an empty name, for the current file itself, or when no map is
        // registered for the name; returns true once the merge is done.
        if (file != null && file.length() > 0) {
            if (file.equals(currentFile)) {
                return false;
            }

            AudioCacheMap otherMap = findCache(file);
            if (otherMap != null) {
                // The adopted map gets this service's listeners, so its later changes are
                // broadcast and count as touches.
                otherMap.deleteListener = mapDeleteListener;
                otherMap.statusListener = mapStatusListener;
                if (otherMap != currentMap && currentMap != null) {
                    otherMap.mergeFrom(currentMap);
                }
                currentMap = otherMap;
                // The merged map is registered under currentFile, and the entry for the merged
                // file is removed below, so afterwards the registry knows this map only as
                // currentFile.
                registerCache(currentFile, currentMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs in the background, and its result is ignored.
                File cacheFile = this.getFileStreamPath(file);
                String filePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                        }
                    })).execute(filePath);
                }
                // The merged file is flagged as not found in preferences, whether or not it still
                // existed on disk.
                markNotFound(this, file);
                if (cacheRegistry != null) {
                    cacheRegistry.remove(file);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader for a file unless a load of the same file is already running.
     * AudioCacheLoaderReceiver handles the reply. A queued load of the same file is dropped,
     * because this call already covers it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME", fileName);
            pendingLoadFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Example: a touch at 1000 with lastSaveTime 0 is dirty. A save started at 1200 that succeeds
     * sets lastSaveTime to 1200, so the map is clean, but a touch at 1300 during that save would
     * keep it dirty.
     */
    private boolean isDirty() {
        return lastTouchTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps the repeated
     * progress updates from alerting again, and setOngoing keeps the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, through which clients call the
     * AudioCacheControl methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()

        return true;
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
     * Returns true when the uri is already pending, already stored with its file present (unless
     * overwrite is set), or handed to FileDownloader. Returns false when there is no map, the uri
     * is empty, or there is no connection. Example: with overwrite false and a stored uri whose
     * file exists, the item becomes READY, ALREADY_IN_CACHE is broadcast and no download starts.
     */
    @Override
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (currentMap != null) {
            if (uri != null && uri.length() > 0) {
                // A stored entry whose file was removed from disk falls through to a new download.
                if (!overwrite && currentMap.isStored(uri)) {
                    String path = currentMap.getFilePath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        currentMap.setStatus(uri, CacheItemStatus.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }
                if (Connectivity.isConnected()) {
                    // The item is marked QUEUED before the downloader is started, so its status
                    // shows it is waiting.
                    currentMap.setStatus(uri, CacheItemStatus.QUEUED);

                    // make sure the cache directory exists
                    new File(currentMap.getDirectory()).mkdirs();
                    
                    // reservePath picks the target path, which is stored on the entry and read
                    // back through getFilePath for the TO_PATH extra.
                    String path = currentMap.reservePath(uri);
                    currentMap.setPath(uri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI", uri);
                    intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH", currentMap.getFilePath(uri));
                    intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.ACCEPT_HEADER", "audio/*"); //accept only audio mime types
                    intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUTOPLAY", autoplay);
                    // send the cache filename so that the download can be recorded in the cache it belongs to
                    intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    
                    // don't overwrite existing files
                    intent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.OVERWRITE", false);
                    
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    // reject common non-audio mime types
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Only a download handed to the downloader is counted and shown.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counts the download and puts the service in the foreground before the
                    // downloader is started.
                    showForegroundNotification(notification);
                    startService(intent);

                    // The uri is marked pending after the downloader has been started. Until a
                    // reply clears it, isPending makes repeated calls for this uri return true at
                    // once.
                    addPendingUrl(uri);
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean startDownloadDefault(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * This setter and the three that follow do nothing when currentMap is null.
     */
    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public void setItemStatus(String uri, CacheItemStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, status);
        }
    }

    @Override
    public void setItemProgressStatus(String uri, int newProgressPercent,
            CacheItemStatus status) {
        if (currentMap != null) {
            currentMap.setProgressStatus(uri, newProgressPercent, status);
        }
    }

    @Override
    public void setItemProgress(String uri, int newProgressPercent) {
        if (currentMap != null) {
            currentMap.setProgress(uri, newProgressPercent);
        }
    }

    /**
     * Returns true whenever the uri is stored in currentMap, even when its path is empty or the
     * background delete later fails. Returns false for no map, an empty uri or a uri that is not
     * stored. A file still on disk is deleted asynchronously, and the entry is reset only if the
     * delete succeeds; a missing file resets the entry at once.
     */
    @Override
    public boolean deleteCachedFile(final String uri) {
        if (currentMap != null 
                && uri != null && uri.length() > 0) {
            if (currentMap.isStored(uri)) {
                final String filePath = currentMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The callback comes later, when currentMap may be another map or null.
                        final AudioCacheMap map = currentMap;
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    // Clears the downloaded flag and sets READY on the captured
                                    // map, then broadcasts DELETED with the path.
                                    map.setDownloaded(uri, false);
                                    map.setStatus(uri, CacheItemStatus.READY);
                                    broadcastDeleted(uri, filePath);
                                }
                                else {
                                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        })).execute(filePath);
                    }
                    else {
                        currentMap.setDownloaded(uri, false);
                        currentMap.setStatus(uri, CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCached(String uri) {
        if (currentMap != null) {
            return currentMap.isStored(uri);
        }
        return false;
    }

    @Override
    public String getItemPath(String uri) {
        if (currentMap != null) {
            return currentMap.getFilePath(uri);
        }
        return "";
    }
    
    @Override
    public String getItemName(String uri) {
        if (currentMap != null) {
            return currentMap.getFileName(uri);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    @Override
    public CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getEntry(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        if (currentMap != null) {
            return currentMap.hasEntry(uri);
        }
        return false;
    }

    /**
     * Makes file the current cache. With no registered map, it starts from a new empty map,
     * registers it and starts a load. Otherwise it adopts the registered map, first merging the
     * old current map into it when merge is true. In both cases currentFile is set at the end.
     */
    final void openCache(String file, boolean merge) {
        AudioCacheMap otherMap = findCache(file);

        if (otherMap == null) {
            // The merge flag does not apply in this branch; the old current map is replaced
            // without being merged.
            currentMap = new AudioCacheMap(getCacheSize(), mapDeleteListener);
            currentMap.statusListener = mapStatusListener;
            registerCache(file, currentMap);
            loadCache(file);
        }
        else {
            otherMap.deleteListener = mapDeleteListener;
            otherMap.statusListener = mapStatusListener;
            // The merge is skipped when the registered map already is the current map, so a map is
            // never merged into itself.
            if (merge && currentMap != null && otherMap != currentMap) {
                otherMap.mergeFrom(currentMap);
            }
            currentMap = otherMap;
        }
        currentFile = file;
    }

    @Override
    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns false for a null uri or when nothing is pending.
     */
    final boolean isPending(String uri) {
        if (pendingUrls != null) {
            if (uri != null) {
                if (pendingUrls.contains(uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dropping the set once it is empty keeps the rule, shared by isPending and addPendingUrl,
     * that null means nothing is pending.
     */
    private void removePendingUrl(String uri) {
        if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }
    
    /**
     * Called once for each pending download that ends, is cancelled or fails. Example: with two
     * downloads the count is 2; the first call leaves 1 and keeps the notification, and the second
     * gives 0, saves any changes and leaves the foreground state. Extra calls cannot push the
     * count below zero.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfDirty();

            stopForeground(true);
        }
    }

    /**
     * Example: "/data/x/a.mp3" gives "a.mp3", and "x\b.ogg" (no forward slash) gives "b.ogg". A
     * name with no separator is returned unchanged. When a path contains a forward slash, only the
     * last forward slash is used.
     */
    private static String fileNameOf(String path) {
        // Strip the directory part of a path
        if (path == null) {
            return "";
        }
        
        int start = path.lastIndexOf('/');
        if (start < 0) {
            start = path.lastIndexOf('\\');
        }
        if (start >= 0) {
            path = path.substring(start + 1);
        }
        
        return path;
    }

    /**
     * Because this is a set, adding the same uri twice keeps a single entry, and one matching
     * reply clears it.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Each broadcast helper below builds a new intent with the DEFAULT category and the given
     * extras, and sends it through broadcastManager.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent localIntent =
                new Intent();
        localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI", uri);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI", uri);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent localIntent =
                new Intent();
        localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI", uri);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String file) {
        Intent localIntent =
                new Intent();
        localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME", file);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String file) {
        Intent localIntent =
                new Intent();
        localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME", file);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends an empty FILE extra and no message, unlike broadcastErrorFor.
     */
    final void broadcastError() {
        Intent localIntent =
                new Intent();
        localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Each caller in this class passes an item uri as FILE, together with a readable message.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent localIntent =
                new Intent();
        localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILE", file);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Handles AudioCacheLoader replies. A MERGE_AND_DELETE reply comes from a merge load and goes
     * through mergeCache. A plain load is adopted only if its file is still currentFile; a reply
     * for a file the service has moved away from only clears pendingLoadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
                boolean merge = 
                    intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.MERGE_AND_DELETE",
                                                                           false);

                if (file != null && file.length() > 0) {
                    if (merge) {
                        // A successful merge changes the current map, so the map is marked as
                        // touched and will be saved later.
                        if (mergeCache(file)) {
                            lastTouchTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFile)) {
                        // openCache with merge true adopts the map registered for the file,
                        // merging in the old current map when it is a different object.
                        openCache(file, true);
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastTouchTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        pendingLoadFile = "";
                    }
                    // Clears the marker after any LOADED reply for the pending file, including
                    // merge loads and loads of a file that is no longer current.
                    if (file.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
                // A cancel is reported only for the load this service is waiting for.
                if (file != null && file.equals(pendingLoadFile)) {
                    broadcastCancelled(file);
                    pendingLoadFile = "";
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
                boolean merge = 
                    intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.MERGE_AND_DELETE",
                                                                           false);

                // For a merge load, a missing file is only flagged in preferences and no error is
                // broadcast. A plain load reports ERROR only when it is the pending load.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
                boolean merge = 
                    intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.MERGE_AND_DELETE",
                                                                           false);
                    
                // Errors from merge loads are ignored; only the pending plain load broadcasts
                // ERROR and clears the marker.
                if (!merge) {
                    if (file != null && file.equals(pendingLoadFile)) {
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheSaver replies, but only those for pendingSaveFile; replies for other names
     * are ignored. Each matching SAVED, CANCELLED or ERROR reply clears pendingSaveFile, then
     * starts the load named in queuedFile, if there is one, and clears queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
                // Only the save this service is waiting for counts. Setting lastSaveTime to the
                // time the save started leaves isDirty set for changes made while it ran.
                if (file != null && file.equals(pendingSaveFile)) {
                    lastSaveTime = pendingSaveTime;

                    // The success is re-broadcast under this service's AudioCache SAVED action,
                    // carrying the file name.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(localIntent);

                    pendingSaveFile = "";

                    //flush the queue
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");

                //only clear if it was the current save
                if (file != null && file.equals(pendingSaveFile)) {
                    broadcastCancelled(file);
                    pendingSaveFile = "";

                    //flush the queue
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");

                if (file != null && file.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";

                    //flush the queue
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file. On SAVED,
     * the optional autoplay PendingIntent is sent and DOWNLOADED is broadcast whether or not the
     * uri was pending. finishDownload runs only for a pending uri, so the foreground count drops
     * once for each tracked download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // Sending a cancelled PendingIntent throws CanceledException,
                                // which is ignored so the download is still reported.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay intent was cancelled
                            }
                        }
                    }

                    if (isPending(uri)) {
                        removePendingUrl(uri);

                        broadcastDownloaded(uri, path);

                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies only release the pending mark and the count; nothing is
                // broadcast for them.
                String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePendingUrl(uri);

                        finishDownload();
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePendingUrl(uri);

                        finishDownload();
                    }
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader replies. A reply applies to this service when its cache file is
     * currentFile or when currentMap already has an entry for the uri; the entry is then updated
     * and the event re-broadcast. A DOWNLOADED reply for another cache file is also passed to
     * AudioCacheUpdater, even when it was applied to currentMap as well.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was a.cache reports a.cache. After
            // openCache switches to b.cache, isCurrent is false, and the result is routed through
            // queueDownloadedUpdate.
            boolean isCurrent = (cacheFile != null && cacheFile.equals(currentFile));
            
            if ("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH");
                        
                        currentMap.setStatus(uri, CacheItemStatus.DOWNLOADING);

                        // A DOWNLOADING reply marks the uri pending even if startDownload did not,
                        // so a later startDownload for it returns true at once.
                        addPendingUrl(uri);

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.melnolia.typingsound.touchtones.keypresssounds.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI", uri);
                        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH");

                        currentMap.setDownloaded(uri, true);
                        currentMap.setStatus(uri, CacheItemStatus.DOWNLOADED);

                        boolean autoplay =
                                intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // the autoplay intent was cancelled
                                }
                            }
                        }

                        // Computed before removePendingUrl clears the uri, because isPending would
                        // be false afterwards.
                        boolean pending = isCurrent || isPending(uri);

                        removePendingUrl(uri);

                        broadcastDownloaded(uri, path);

                        // Only downloads for the current cache file, or ones still marked pending,
                        // lower the foreground count.
                        if (pending) {
                            finishDownload();
                        }
                    }

                    // record the download in the cache it belongs to
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH");
                        queueDownloadedUpdate(cacheFile, uri, path, intent);
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI");
                
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        // A missing byte count defaults to 0.
                        long progressBytes = 
                            intent.getLongExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.PROGRESS_BYTES",
                                    0L);
                        long totalBytes = 
                            intent.getLongExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TOTAL_BYTES",
                                    0L);
                        String path = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.TO_PATH");
                        String name = path != null ? fileNameOf(path) : "";
                            
                        // The byte counts are cast to int for setProgress, and posting under the
                        // foreground notification id updates that notification in place. Example:
                        // 512 of 2048 bytes shows a bar one quarter full, labelled with the target
                        // file name.
                        Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();


                        // Displays the download progress
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        // CANCELLED is set on currentMap even when the reply came for another
                        // cache file whose uri also exists here.
                        currentMap.setStatus(uri, CacheItemStatus.CANCELLED);

                        if (isCurrent || isPending(uri)) {
                            removePendingUrl(uri);
                            
                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        currentMap.setStatus(uri, CacheItemStatus.ERROR);
                        String errmsg = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is forwarded with the uri; otherwise the
                        // generic error broadcast with an empty FILE is sent.
                        if (errmsg != null && errmsg.length() > 0) {
                            broadcastErrorFor(uri, errmsg);
                        }
                        else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(uri)) {
                            removePendingUrl(uri);
                            
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

}
