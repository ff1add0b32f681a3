package seven.korea.music.sh;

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

/**
 * A service that loads and saves audio cache maps, downloads files and sends broadcasts to
 * all registered components.
 */
public class AudioCacheService extends Service implements StatusListener {
    /**
     * Static, so registered maps outlive a single service instance. Created lazily on the first
     * registration and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** Saves a cache map with a certain name to memory for later retrieval. */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, and a null map removes the entry for the name.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        // A null map removes the entry with this name
        if (map != null) {
            cacheMaps.put(filename, map);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /** Retrieves a cache map with a certain name from memory; or returns null if such does not exist. */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }
    /** Sets the status of an item in the current cache map. */
    public final void setItemStatus(String songURI, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(songURI, status);
    }
    /** Sets the progress of an item in the current cache map. */
    public final void setItemProgress(String songURI, int progress) {
        if (cache != null)
            cache.setProgress(songURI, progress);
    }

    /** Updates a boolean flag for a certain song. */
    public final void setItemFlag(String songURI, boolean flag) {
        if (cache != null)
            cache.setFlag(songURI, flag);
    }

    private StatusListener.StatusCallback statusListener;

    /**
     * A delete callback that is executed by a cache map asynchronously while deleting item(s).
     * It sends a broadcast message to notify all components which are listening.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback =
            new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String songURI, String path, boolean success) {
            if (success) {
                sendDeletedBroadcast(songURI, path);
            }
            else {
                String errorMsg = getString(R.string.unable_to_delete_file, path);
                sendErrorMessageBroadcast(songURI, errorMsg);
            }
        }
    };

    AudioCacheMap cache = new AudioCacheMap(mapDeleteCallback);

    /** Returns a cache item from the current cache map.
     * If there is no current cache map, an empty item is returned. */
    public final CacheItem getItem(String songURI) {
        // The map is null after onDestroy, in which case an empty item is returned.
        if (cache != null)
            return cache.getItem(songURI);
        return CacheItem.empty();
    }

    /** Returns true if the current cache map contains this item. */
    public final boolean hasItem(String songURI) {
        if (cache != null)
            return cache.hasItem(songURI);
        return false;
    }
    /** Returns true if a cache item exists and is downloaded to the device. */
    public final boolean isCached(String songURI) {
        if (cache != null)
            return cache.isCached(songURI);
        return false;
    }
    /** Returns the path of a cache item; empty if there is no current cache map. */
    public final String getFilePath(String songURI) {
        if (cache != null)
            return cache.getFilePath(songURI);
        return "";
    }
    /** Returns the path of a file with this name in the cache folder; empty if there is no current cache map. */
    public final String getCachePath(String fileName) {
        if (cache != null)
            return new File(cache.getDirectory(), fileName).getPath();
        return "";
    }
    /** Sets the playback state of an item in the current cache map, adding the item if needed. */
    public final void setState(String songURI, CacheItem.State state) {
        if (cache != null)
            cache.obtain(songURI).state = state;
    }
    /** Stores the playback position of an item in the current cache map. */
    public final void setPlaybackPosition(String songURI, int ms) {
        if (cache != null && cache.hasItem(songURI))
            cache.obtain(songURI).position = ms;
    }

    /** A status listener that is configured at startup. The purpose of it is to fire events when
     * a status of a cached item changes.
     *
     * First, it notifies the local broadcast manager which is accessed by all components.
     * Second, it informs an external listener if available.
    */
    private StatusListener.StatusCallback itemStatusListener =
        new StatusListener.StatusCallback() {
            // The timestamp set here drives hasUnsavedChanges, and with it every save-if-changed
            // decision.
            @Override
            public void onStatusChanged(String songURI, CacheItem.Status status) {
                // An event fired when an item's status changes
                lastChangeTime = System.currentTimeMillis();
                // Notify local broadcast manager about the status change
                Intent intent = new Intent();
                intent.setAction("seven.korea.music.sh.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("seven.korea.music.sh.extra.STATUS", status.name());
                intent.putExtra("seven.korea.music.sh.extra.FILE", songURI);
                localBroadcastManager.sendBroadcast(intent);
                // Transfer notification to a listener if available
                if (statusListener != null) {
                    statusListener.onStatusChanged(songURI, status);
                }
            }
        }; // listener

    String currentFilename = "";
    private String pendingFilename = "";

    // Main methods

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again.
        return true; // is rebindable
    }

    // Broadcast listeners
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating the same id again on each onCreate keeps the
        // channel's user-changed settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            final String channelId = "audio_cache";
            NotificationChannel mChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),importance);
            // indicating that the notification should not be visible on the lockscreen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            // no vibration please
            mChannel.enableVibration(false);
            // lastly notify the system that a new channel has been created
            notificationManager.createNotificationChannel(mChannel);
        }

        // A fresh map is created when there is none or only the shared EMPTY instance, so the
        // status callback below is never attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapDeleteCallback);
        }
        // Status changes then update lastChangeTime and reach listeners, which is what makes
        // saveIfChanged write the map.
        cache.statusCallback = itemStatusListener;

        // Register receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.korea.music.sh.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("seven.korea.music.sh.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("seven.korea.music.sh.FileDownloader.broadcast.PROGRESS");
            filter.addAction("seven.korea.music.sh.FileDownloader.broadcast.CANCELLED");
            filter.addAction("seven.korea.music.sh.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create broadcast receiver
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.korea.music.sh.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("seven.korea.music.sh.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("seven.korea.music.sh.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create broadcast receiver
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared so that no stale name blocks the first save.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.korea.music.sh.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("seven.korea.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("seven.korea.music.sh.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("seven.korea.music.sh.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create broadcast receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.korea.music.sh.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("seven.korea.music.sh.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("seven.korea.music.sh.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    } // onCreate()

    @Override
    public void onDestroy() {
        // Release broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver is already unregistered at this point, so the confirmation of this
        // save is not handled by this instance.
        saveIfChanged();
        if (cache != null) {
            // The map can stay registered in the static cacheMaps after this service is gone.
            // Detaching the callbacks keeps it from calling back into a destroyed service.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    } // onDestroy()

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent is expected to carry one of the actions below. Other actions do
        // nothing.
        String action = intent.getAction();
        if (action.equals("seven.korea.music.sh.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("seven.korea.music.sh.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
            // An empty name falls back to the current map. If that is empty too, no save happens.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED, the save runs only if a change is newer than the last
            // confirmed save.
            if (!intent.getBooleanExtra("seven.korea.music.sh.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("seven.korea.music.sh.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoading(filename);
        }
        else if (action.equals("seven.korea.music.sh.AudioCache.action.DOWNLOAD")) {

            String songURI = intent.getStringExtra("seven.korea.music.sh.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("seven.korea.music.sh.extra.OVERWRITE", false);
            // Create the autoplay option
            boolean autoplay = intent.getBooleanExtra("seven.korea.music.sh.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                (PendingIntent) intent.getParcelableExtra("seven.korea.music.sh.extra.AUTOPLAY_INTENT");

            // Start download and info the user by means of a notification
            downloadWithOptions(songURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("seven.korea.music.sh.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("seven.korea.music.sh.AudioCache.action.DELETE")) {
            String songURI = intent.getStringExtra("seven.korea.music.sh.extra.FROM_URI"); // points to a file
            deleteItem(songURI);
        }

        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    // Cache management

    public final boolean download(String songURI) {
        return downloadWithOptions(songURI, false, false, null);
    }

    /**
     * Adds a download request to the downloader service. The caller can register a broadcast
     * receiver to handle download cancel, completed or error notifications.
     *
     * If the file is already downloaded and overwriting is not requested, only a broadcast
     * is sent to notify listeners.
     */
    public final boolean downloadWithOptions(final String songURI,
                                             boolean overwrite, boolean autoplay, PendingIntent onSuccess) {
        // A repeated request for a URI that is still pending returns true without starting
        // foreground again or incrementing activeDownloads.
        if (isPendingDownload(songURI)) {
            return true;
        }
        Notification notification =
            getNotificationBuilder().setContentText("").build();

        // onDownloadFinished decrements this count and removes the foreground notification once
        // the count reaches zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // Start downloading the file
        if (cache != null && songURI != null && songURI.length() > 0) {
            // A cached entry whose file still exists is only reported with ALREADY_IN_CACHE. If
            // the map says cached but the file is gone, a new download starts under a fresh path.
            if (!overwrite && cache.isCached(songURI)) {
                String path = cache.getFilePath(songURI);
                if (new File(path).exists()) {
                    // Mark the item as ready
                    cache.setStatus(songURI, CacheItem.Status.READY);
                    // File has been already downloaded
                    Intent intent = new Intent();
                    intent.setAction("seven.korea.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("seven.korea.music.sh.extra.FROM_URI", songURI);
                    intent.putExtra("seven.korea.music.sh.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }

            if (StorageChecker.isAvailable()) {
                cache.setStatus(songURI, CacheItem.Status.QUEUED);
                // Create the directory if missing
                File dir = new File(cache.getDirectory());
                // The result is ignored; it is false when the directory already exists.
                dir.mkdirs();

                // Assign a new file path to the item
                String filePath = cache.newPath(songURI);
                cache.setPath(songURI, filePath);

                // Send download request to the downloader service
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("seven.korea.music.sh.extra.FROM_URI", songURI);
                downloadIntent.putExtra("seven.korea.music.sh.extra.TO_PATH", cache.getFilePath(songURI));
                // Accept header should include only audio MIME-types
                downloadIntent.putExtra("seven.korea.music.sh.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("seven.korea.music.sh.extra.AUTOPLAY", autoplay);
                // Echoed back in the downloader broadcasts, so FileDownloaderReceiver can tell
                // which cache map the download was requested for.
                downloadIntent.putExtra("seven.korea.music.sh.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Add a timestamp to the request
                downloadIntent.putExtra("seven.korea.music.sh.extra.TIMESTAMP", System.currentTimeMillis());
                if (onSuccess != null) {
                    downloadIntent.putExtra("seven.korea.music.sh.extra.AUTOPLAY_INTENT", onSuccess);
                }
                // The overwrite argument only decides whether the cache check above is skipped.
                // The downloader always receives false here, since newPath has just assigned a new
                // path.
                downloadIntent.putExtra("seven.korea.music.sh.extra.OVERWRITE", false);
                // Tell the downloader service the MIME-types that it should reject
                ArrayList<String> forbiddenMIMETypes = new ArrayList<>();
                // Rejects a web page served in place of audio. For example, an HTML error page
                // answering the request would otherwise be stored as the song file.
                forbiddenMIMETypes.add("text/html"); // ignore web page
                downloadIntent.putStringArrayListExtra("seven.korea.music.sh.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMIMETypes);
                // Execute download task
                startService(downloadIntent);

                // Marked pending only after the request is sent; the DOWNLOADING broadcast marks
                // it again.
                addPendingDownload(songURI);

                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so later setContentText and setProgress calls change the same
        // builder. The channel id must equal the one created in onCreate.
        if(notificationBuilder==null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private int activeDownloads;
    private long lastSaveTime;
    private long saveRequestTime;

    /**
     * Clamped at zero so that extra finish events cannot drive the count negative. The pending
     * changes are saved only when the last download ends.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // true removes the notification together with the foreground state.
            stopForeground(true); // removes notification
        }
    }

    /** Stores the timestamp of the last change that happened to the current cache map. */
    private long lastChangeTime;

    /** Returns true if the current cache map changed after it was last saved. */
    private boolean hasUnsavedChanges() {
        // Strict comparison. A change and a confirmed save stamped in the same millisecond (both
        // 1000) count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /** Performs deletion of a file in a separate thread. */
    public final boolean deleteItem(final String songURI) {
        if (cache == null)
            return false;
        if (songURI == null || songURI.length() <= 0)
            return false;
        if (!StorageChecker.isAvailable())
            return false;

        // Delete if exists
        if (cache != null && cache.isCached(songURI)) {
            final String path =cache.getFilePath(songURI);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The result arrives later; the callback then resets the item or reports the
                    // error. It keeps the map it was started for, since cache is null after onDestroy.
                    final AudioCacheMap map = cache;
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                map.setFlag(songURI, false);
                                map.setStatus(songURI, CacheItem.Status.READY);
                                sendDeletedBroadcast(songURI, path);
                            }
                            else {
                                String errorMsg = getString(R.string.unable_to_delete_file, path);
                                sendErrorMessageBroadcast(songURI, errorMsg);
                            }
                        }
                    }).execute(path);

                    return true;
                }
                else {
                    // The file is already gone, so the item is reset right away and no DELETED
                    // broadcast is sent.
                    cache.setFlag(songURI, false);
                    cache.setStatus(songURI, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    final void startLoading(String filename) {
        // A name equal to loadingFilename means that load is already running. loadingFilename is
        // cleared again on LOADED for the current map, CANCELLED, ERROR and FILE_NOT_FOUND.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("seven.korea.music.sh.extra.FILENAME", filename);
        // Set before startService, so a second request for the same name made before the result
        // arrives is dropped.
        loadingFilename = filename;
        startService(intent);
        // The pending cache map is being loaded now
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /** Merges the current cache map into the cache map loaded from an external cache file.
     * The loaded cache file is deleted after that operation. */
    private boolean mergeCache(String otherFilename) {
        // Merging a map into itself by name is refused. The other map has to be in the static
        // registry already, otherwise nothing happens and false is returned.
        if (otherFilename == null || otherFilename.length() <= 0
                || otherFilename.equals(currentFilename))
            return false;
        AudioCacheMap other = getCacheMap(otherFilename);
        if (other != null) {
            other.deleteCallback = mapDeleteCallback;
            other.statusCallback = itemStatusListener;
            // The current map is merged into the loaded one, and the loaded one then becomes
            // current under currentFilename.
            if (other != cache && cache != null)
                other.mergeFrom(cache);
            cache = other;
            // Register the merged cache map under the current name
            registerCacheMap(currentFilename, cache);
            // Delete the merged cache file in the background
            final File file = getFileStreamPath(otherFilename);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // The result is not handled here
                    }
                });
                task.execute(path);
            }

            // Remember that this cache file no longer exists
            markNotFound(this, otherFilename);
            // Only the old name's entry is dropped; the merged map stays registered under
            // currentFilename.
            if (otherFilename != null && otherFilename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(otherFilename);
            }

            return true;
        }

        return false;
    }

    /** Sets a persistent mark that a certain cache map file was not found. */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Key layout example: the file name "list1" is stored as "notfound_list1" set to true.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences == null)
                return;
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = "notfound_";
                editor.putBoolean(key + filename, true);
                // apply writes to disk asynchronously; the in-memory preferences change at once.
                editor.apply();
            }
        }
    }

    static boolean isMarkedNotFound(Context context, String filename) {
        // filename must not be null. An empty name always returns false.
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences == null)
                return false;
            String key = "notfound_";
            return preferences.getBoolean(key + filename, false);
        }
        return false;
    }

    private Set<String> pendingDownloads;

    private void addPendingDownload(String songURI) {
        if (pendingDownloads == null) {
            // ArraySet keeps the usually small set of pending URIs compact.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(songURI);
    }

    private void removePendingDownload(String songURI) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(songURI);
            if (pendingDownloads.isEmpty()) {
                // Reset to null when empty, so isPendingDownload's null check also covers an empty
                // set.
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String songURI) {
        return pendingDownloads != null && songURI != null && pendingDownloads.contains(songURI);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Current cache map filename
            String cacheMapFilename = intent.getStringExtra("seven.korea.music.sh.extra.AUDIO_CACHE_FILENAME");
            // Whether this broadcast belongs to the current cache map
            boolean match = (cacheMapFilename != null && cacheMapFilename.equals(currentFilename));

            if("seven.korea.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Download started
                String songURI = intent.getStringExtra("seven.korea.music.sh.extra.FROM_URI");
                if (songURI == null || songURI.length() <= 0)
                    return;
                if (match || cache.hasItem(songURI)) {
                    String songFilePath = intent.getStringExtra("seven.korea.music.sh.extra.TO_PATH");
                    cache.setStatus(songURI, CacheItem.Status.DOWNLOADING);
                    // Tracks the URI as pending, so the later DOWNLOADED, CANCELLED or ERROR event
                    // for it is counted as a finished download.
                    addPendingDownload(songURI);
                    // Notify anyone about the status change
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("seven.korea.music.sh.extra.FROM_URI", songURI);
                    statusIntent.putExtra("seven.korea.music.sh.extra.TO_PATH", songFilePath);
                    localBroadcastManager.sendBroadcast(statusIntent);
                }
            }

            if("seven.korea.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Download successful
                String songURI = intent.getStringExtra("seven.korea.music.sh.extra.FROM_URI");
                if (songURI == null || songURI.length() <= 0)
                    return;
                String songFilePath = null;

                if (match || cache.hasItem(songURI)) {
                    // Save to cache if the map has the song, even if it does not match
                    songFilePath = intent.getStringExtra("seven.korea.music.sh.extra.TO_PATH");
                    cache.setFlag(songURI, true);
                    cache.setStatus(songURI, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("seven.korea.music.sh.extra.AUTOPLAY", false)) {
                        PendingIntent onSuccess =
                            (PendingIntent) intent.getParcelableExtra("seven.korea.music.sh.extra.AUTOPLAY_INTENT");
                        if (onSuccess != null) {
                            try {
                                onSuccess.send();
                            }
                            catch (PendingIntent.CanceledException exception) {
                                // $ignored
                            }
                        }
                    }

                    // The download is tracked by this service if it matches or is pending
                    boolean matchOtherCache = (match || isPendingDownload(songURI));
                    // Update the broadcast sent to anyone listening
                    removePendingDownload(songURI);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.DOWNLOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("seven.korea.music.sh.extra.FROM_URI", songURI);
                    statusIntent.putExtra("seven.korea.music.sh.extra.TO_PATH", songFilePath);
                    localBroadcastManager.sendBroadcast(statusIntent);

                    if (matchOtherCache) {
                        // Consider the pending download as being finished
                        onDownloadFinished();
                    }
                }

                // When the broadcast names a different cache map, the update goes to that map
                // through AudioCacheUpdater, even if the current map also holds the URI. A null or
                // empty map name makes startSetDownloaded return without doing anything.
                if (!match) {
                    // The download belongs to another cache map; update that one
                    songFilePath = intent.getStringExtra("seven.korea.music.sh.extra.TO_PATH");
                    startSetDownloaded(cacheMapFilename, songURI, songFilePath, intent);
                    return;
                }
            } // DOWNLOADED

            if ("seven.korea.music.sh.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The progress is for a song that currently should be processed
                String songURI = intent.getStringExtra("seven.korea.music.sh.extra.FROM_URI");
                if (songURI == null || songURI.length() <= 0)
                    return;
                if (match || cache.hasItem(songURI)) {
                    long progressBytes = intent.getLongExtra("seven.korea.music.sh.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("seven.korea.music.sh.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String songFilePath = intent.getStringExtra("seven.korea.music.sh.extra.TO_PATH");
                    if (songFilePath != null)
                        filename = getFileName(songFilePath);

                    // Byte counts are cast to int, so sizes above 2,147,483,647 bytes wrap around.
                    // Missing extras default to 0, which gives a progress bar with a maximum of 0.
                    Notification notification =
                        getNotificationBuilder().setContentText(filename).setProgress(
                            (int) totalBytes, (int) progressBytes, false).build();

                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("seven.korea.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String songURI = intent.getStringExtra("seven.korea.music.sh.extra.FROM_URI");
                if (songURI == null || songURI.length() <= 0)
                    return;
                if (match || cache.hasItem(songURI)) {
                    cache.setStatus(songURI, CacheItem.Status.CANCELLED);

                    // Only a download this service tracks, or one for the current map, counts as
                    // finished.
                    if (match || isPendingDownload(songURI)) {
                        removePendingDownload(songURI);
                        onDownloadFinished();
                    }
                }
            } // download cancelled

            if("seven.korea.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error
                String songURI = intent.getStringExtra("seven.korea.music.sh.extra.FROM_URI");
                if (songURI == null || songURI.length() <= 0)
                    return;
                if (match || cache.hasItem(songURI)) {
                    cache.setStatus(songURI, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("seven.korea.music.sh.extra.ERROR_MESSAGE");
                    // Without a message a generic error goes out. With one, the message travels in
                    // ERROR_MESSAGE and the song in FILE, as in sendErrorMessageBroadcast.
                    if (errorMsg == null || errorMsg.length() <= 0) {
                        sendErrorBroadcast();
                    }
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("seven.korea.music.sh.extra.ERROR_MESSAGE", errorMsg);
                        errorIntent.putExtra("seven.korea.music.sh.extra.FILE", songURI);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }

                    if (match || isPendingDownload(songURI)) {
                        removePendingDownload(songURI);
                        onDownloadFinished();
                    }
                } // if URI is in the cache
            } // download error
        } // onReceive()
    } // FileDownloaderReceiver

    final void sendErrorBroadcast()
    {
        // Create an intent with status
        Intent intent = new Intent();
        intent.setAction("seven.korea.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra stands for an error not tied to one item.
        intent.putExtra("seven.korea.music.sh.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessageBroadcast(String songURI, String errorMessage)
    {
        // Create an intent with status
        Intent intent = new Intent();
        intent.setAction("seven.korea.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.korea.music.sh.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("seven.korea.music.sh.extra.FILE", songURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Private receiver for the broadcast that is sent by the cache updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A downloaded item was saved to another cache map
            if ("seven.korea.music.sh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY carries the song URI and PATH the file path, as set in startSetDownloaded.
                String songURI = intent.getStringExtra("seven.korea.music.sh.extra.KEY");
                if (songURI != null && songURI.length() > 0) {
                    String filePath = intent.getStringExtra("seven.korea.music.sh.extra.PATH");
                    if (intent.getBooleanExtra("seven.korea.music.sh.extra.AUTOPLAY", false)) {
                        PendingIntent onSuccess =
                            (PendingIntent) intent.getParcelableExtra("seven.korea.music.sh.extra.AUTOPLAY_INTENT");

                        if (onSuccess != null) {
                            try {
                                onSuccess.send();
                            }
                            catch (PendingIntent.CanceledException exception) {
                                // $ignored
                            }
                        }
                    }

                    // The service may still be tracking this download
                    if (isPendingDownload(songURI)) {
                        removePendingDownload(songURI);
                        // Notify listeners about the download
                        sendDownloadedBroadcast(songURI, filePath);
                        // Consider this as a download that finished
                        onDownloadFinished();
                    }
                    else {
                        // Notify listeners about the download
                        sendDownloadedBroadcast(songURI, filePath);
                    }
                } // has the key (songURI)
            } // SAVED
            // Updating the other cache map was cancelled
            else if ("seven.korea.music.sh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // URI of the downloaded song
                String songURI = intent.getStringExtra("seven.korea.music.sh.extra.KEY");
                if (songURI != null && songURI.length() > 0
                    && isPendingDownload(songURI))
                {
                    removePendingDownload(songURI);
                    // The download is probably finished
                    onDownloadFinished();
                }
            } // CANCELLED
            // An error occurred while updating the other cache map
            else if ("seven.korea.music.sh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // URI of the downloaded song
                String songURI = intent.getStringExtra("seven.korea.music.sh.extra.KEY");
                if (songURI != null && songURI.length() > 0
                    && isPendingDownload(songURI))
                {
                    removePendingDownload(songURI);
                    // The download is probably finished
                    onDownloadFinished();
                }
            } // ERROR
        } // onReceive()
    } // AudioCacheUpdaterReceiver

    // Private receiver for the broadcast that comes from the cache saver
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When the responding cache saver reports that it saved a file
            if ("seven.korea.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
                // Broadcasts for any name other than the one being saved are ignored, for example
                // those from an older save.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is the time the save was requested, so a change stamped between
                    // the request and this confirmation still counts as unsaved.
                    lastSaveTime = saveRequestTime;
                    // Notify anyone about the status change
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("seven.korea.music.sh.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(statusIntent);
                    savingFilename = "";
                    // If we were waiting for this saver to start loading some cache map
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        String name = pendingFilename;
                        startLoading(name);
                        pendingFilename = "";
                    }
                }
            } // SAVED
            // When the saver was cancelled
            else if ("seven.korea.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify anyone about the status change
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.CANCELLED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("seven.korea.music.sh.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(statusIntent);
                    savingFilename = "";
                    // If we were waiting for this saver to start loading some cache map
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        String name = pendingFilename;
                        startLoading(name);
                        pendingFilename = "";
                    }
                }
            } // CANCELLED
            // When an error occurs
            else if ("seven.korea.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify anyone about the status change
                    sendErrorBroadcast();
                    savingFilename = "";
                    // If we were waiting for this saver to start loading some cache map
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        String name = pendingFilename;
                        startLoading(name);
                        pendingFilename = "";
                    }
                }
            } // ERROR
        } // onReceive()
    } // AudioCacheSaverReceiver

    private String savingFilename;

    /** Saves the current cache map to an external file in the background. */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * A save already running for the same name is not requested again, and an empty name or null
     * map saves nothing.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        // Check if we can save this cache map
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver is given only the name, so the map is registered under that name before the
        // saver starts.
        registerCacheMap(filename, cache);
        intent.putExtra("seven.korea.music.sh.extra.FILENAME", filename);
        savingFilename = filename;
        saveRequestTime = System.currentTimeMillis();
        // On API 26 and later, a service started this way must call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, intent);
    }

    private String loadingFilename;

    // Private receiver for the broadcast that is sent when a cache map is completely loaded
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loader broadcasts that it has a new cache map available
            if ("seven.korea.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Determine which option was selected when the loading request was send
                    boolean mergeAndDelete = intent.getBooleanExtra("seven.korea.music.sh.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge loaded cache map into the current one
                        // Update timestamp only if the merge was successful
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            // Notify anyone about the new status
                            sendLoadedBroadcast(filename);
                        }
                    }
                    else {
                        // Update ONLY if the loaded cache map is the same as the one that we have
                        if (filename.equals(currentFilename)) {
                            // Activate the loaded cache map, merged with the current one
                            selectCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                // Remove the loaded map from pending
                                pendingFilename = "";
                            }
                            // Counted as a change, so the merged map is written on the next
                            // save-if-changed.
                            lastChangeTime = System.currentTimeMillis();
                            // Notify anyone about the new status
                            sendLoadedBroadcast(filename);
                            loadingFilename = "";
                        }
                        // The load of another map is over too, so a later request for it runs.
                        else if (filename.equals(loadingFilename))
                            loadingFilename = "";
                    }
                }
            } // LOADED
            // The loader was cancelled
            else if ("seven.korea.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelledBroadcast(filename);
                    loadingFilename = "";
                }
            } // CANCELLED
            // Cache map to load was not found
            else if ("seven.korea.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("seven.korea.music.sh.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only marked as not found and raises no error broadcast.
                if (mergeAndDelete) {
                    // No error broadcast for merge requests
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // Check that this cache map was selected before
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
            else if ("seven.korea.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("seven.korea.music.sh.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("seven.korea.music.sh.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // No error broadcast for merge requests
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    sendErrorBroadcast();
                    loadingFilename = "";
                }
            }
        } // onReceive()
    } // AudioCacheLoaderReceiver

    /** Selects another cache map.
     *
     * If the cache map is available in memory, it becomes the current one; with overwrite set,
     * the current cache map is merged into it first.
     * Otherwise, a new cache map is registered under the given name and loaded
     * in the background using {@link #startLoading(String)}. */
    final void selectCache(String filename, boolean overwrite) {
        // If the map is not in memory, the current map is replaced by an empty one without
        // merging, and it fills when the load completes.
        AudioCacheMap newCache = getCacheMap(filename);

        if (newCache == null) {
            // Replace the current cache map with a new instance
            cache = new AudioCacheMap(mapDeleteCallback);
            cache.statusCallback = itemStatusListener;
            registerCacheMap(filename, cache);
            // Start loading the with the given filename in a separate thread
            startLoading(filename);
        }
        else {
            newCache.deleteCallback = mapDeleteCallback;
            newCache.statusCallback = itemStatusListener;
            // Merge the current cache map into the new one
            if (overwrite && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Update name of the current cache
        currentFilename = filename;
    }

    ////////// Utils ////////////////////////////////////////////////////////////

    /** Sends a broadcast that a cache map was loaded. */
    final void sendLoadedBroadcast(String filename) {
        // Notify anyone about the status change
        Intent statusIntent = new Intent();
        statusIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("seven.korea.music.sh.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void sendCancelledBroadcast(String filename) {
        // Notify anyone about the status change
        Intent statusIntent = new Intent();
        statusIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("seven.korea.music.sh.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void sendDownloadedBroadcast(String songURI, String songFilePath) {
        // Notify anyone about the status change
        Intent statusIntent = new Intent();
        statusIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("seven.korea.music.sh.extra.FROM_URI", songURI);
        statusIntent.putExtra("seven.korea.music.sh.extra.TO_PATH", songFilePath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void sendDeletedBroadcast(String songURI, String songFilePath)
    {
        // Notify anyone about the status change
        Intent statusIntent = new Intent();
        statusIntent.setAction("seven.korea.music.sh.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("seven.korea.music.sh.extra.FROM_URI", songURI);
        statusIntent.putExtra("seven.korea.music.sh.extra.TO_PATH", songFilePath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void startSetDownloaded(String cacheFilename, String key, String filePath, Intent originalIntent)
    {
        // All three values are required; otherwise the other map is not updated.
        if(cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty()
            || filePath == null || filePath.isEmpty())
            return;

        Intent intent = new Intent("seven.korea.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class);

        if (originalIntent != null) {
            // Copies all downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, so the updater
            // can send them back. The three puts below then override their keys.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("seven.korea.music.sh.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("seven.korea.music.sh.extra.KEY", key);
        intent.putExtra("seven.korea.music.sh.extra.PATH", filePath);
        ContextCompat.startForegroundService(this, intent);
    } // startSetDownloaded


    /**
     * Example: "/x/y/song.mp3" gives "song.mp3". A backslash is used only when there is no slash,
     * and a path with neither is returned unchanged.
     */
    private static String getFileName(final String filePath) {
        if(filePath == null)
            return "";

        String fileName = filePath;
        int sepPos = fileName.lastIndexOf('/');
        if(sepPos < 0)
            sepPos = fileName.lastIndexOf('\\');
        if(sepPos >= 0) {
            fileName = fileName.substring(sepPos + 1);
        }
        return fileName;
    } // getFileName()
}
