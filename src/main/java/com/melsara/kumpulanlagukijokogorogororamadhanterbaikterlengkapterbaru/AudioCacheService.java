/*
 * Runs an Android service that keeps an in-memory map of audio files keyed by source URI, starts
 * their downloads and saves, loads and merges that map as named cache files. Callers reach it
 * through onStartCommand actions or the bound API. It then hands the work to other services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents, and
 * those services report back by local broadcast. Four inner receivers turn those reports into
 * changes to cacheMap, the pending-download set, the foreground counter and the save/load
 * bookkeeping, then re-broadcast AudioCache events to the app. A static registry maps cache
 * filenames to maps and is shared by every instance. onCreate must register the receivers before
 * any worker reports arrive, and currentKey names the active cache throughout.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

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
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi, so bound clients and the intent actions in onStartCommand drive the
 * same methods. It runs in the foreground only while downloads are counted in activeDownloads.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    private LocalBroadcastManager broadcastManager;             // function like EventBus
    /**
     * Empty until selectCache picks a cache. Download, cancel and save requests send it as the
     * cache filename, and downloader broadcasts are compared with it to decide whether an event
     * belongs to the active cache.
     */
    private String currentKey = "";                             // current cache session
    /**
     * Non-empty while a save for that name is running. startSaver drops a second request for the
     * same name, and the saver receiver only reacts to a result whose filename matches. It is
     * cleared on SAVED, CANCELLED or ERROR. It stays null until onCreate registers the saver
     * receiver.
     */
    private String savingFileName;                              // saving cache map to persistent cache file flag and filename

    /**
     * One builder serves every download, so text and progress set by one PROGRESS event carry into
     * the next build. download() resets only the content text to "".
     */
    private NotificationCompat.Builder notificationBuilder;     // lazy-created the 1st time a download starts
    /**
     * Raised once per download started and lowered by finishActiveDownload, never below zero. The
     * service leaves the foreground when it reaches zero.
     */
    private int activeDownloads;                                // active concurrent downloads
    /**
     * Set to the current time by statusListener and by completed loads or merges.
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;                                // to know if we need to save cache map
    /**
     * Set only when the saver reports SAVED, to the time that save began. A cancelled or failed
     * save therefore leaves the map marked as changed, and the next saveIfChanged tries again.
     */
    private long lastSaveTime;                                  // to know if we need to save cache map
    /**
     * Captured before the saver starts, so a change made during the save stays newer than the
     * recorded save. For example, a save starts at 1000 and a status change comes at 1005. When
     * SAVED arrives, lastSaveTime becomes 1000, which is less than 1005, so the map still counts
     * as changed.
     */
    private long savingStartTime;                               // when the save in flight began
    private NotificationManager notificationManager;            // shows the download progress notification
    /**
     * Created lazily and set back to null when it empties, so every reader checks for null.
     * Membership decides whether a finish, cancel or error event also lowers activeDownloads.
     */
    private Set<String> pendingDownloads;                       // items waiting to get downloaded
    private String loadingFileName;                             // loading cache map to memory filename
    /**
     * Holds a cache name whose load waits for the current save. Each saver outcome starts it
     * through startLoader and clears it, and startLoader clears it when it loads that name
     * directly.
     */
    private String pendingKey = "";                             // a cache to load once the current save is done
    private AudioCacheSaverReceiver saverReceiver;              // report cache map persistence
    private AudioCacheLoaderReceiver loaderReceiver;            // report cache map loading
    private FileDownloaderReceiver downloaderReceiver;          // fetch events from the FIleDownloader
    private AudioCacheUpdaterReceiver updaterReceiver;          // fetch events from the AudioCacheUpdater

    /**
     * Runs once per instance before any command or bind. It points AudioCacheMap at the app's
     * internal "audio" folder, creates the notification channel, makes sure a usable map exists
     * with statusListener attached, and registers the four receivers that the worker services
     * report to.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getPath());
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a notification posted to a channel that was never created is not
        // shown. The builder below uses the "audio_cache" id, so the channel must exist before the
        // first download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //Register the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally has already built a map, so this only replaces a null map
        // or the shared EMPTY instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);
        }
        // statusListener is declared at the end of the class, so field initialization runs after
        // cacheMap's initializer and the listener is still null when that map is built. It has to
        // be attached here instead.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            // One receiver covers all five downloader outcomes. An intent only matches if each of
            // its categories is in the filter, so adding CATEGORY_DEFAULT lets through broadcasts
            // that carry that category as well as broadcasts with none.
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // The saver receiver listens for three save outcomes. Each of them ends the save in flight
        // and may start a deferred load.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        // The loader receiver handles both plain loads and merge-and-delete loads. The
        // MERGE_AND_DELETE extra on each broadcast tells them apart.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // The updater reports on downloads that finished for a cache other than the active one.
        // The receiver only settles the download bookkeeping for them.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. An unknown action does nothing. START_NOT_STICKY means the
     * system does not restart the service with a null intent, so the intent here comes from a
     * startService call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.START"))
        {
            // nothing to do, the service is just started
        }
        else
            if (action.equals("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.SAVE_CACHE"))
            {
                // With no FILENAME extra, the active cache name is used. If both are empty,
                // filename stays null or empty and startSaver ignores it.
                String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                if ((filename == null) || (filename.length() == 0))
                {
                    if ((currentKey != null) && (currentKey.length() > 0))
                    {
                        filename = currentKey;
                    }
                }
                // When ONLY_IF_CHANGED is true, the save is skipped unless lastChangeTime is later
                // than lastSaveTime.
                boolean onlyIfChanged = intent.getBooleanExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChangedSinceSave())
                    saveCache(filename);
            }
            else
                if (action.equals("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.LOAD_CACHE"))
                {
                    String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                    if ((filename == null) || (filename.length() == 0))
                    {
                        if ((currentKey != null) && (currentKey.length() > 0))
                        {
                            filename = currentKey;
                        }
                    }
                    // startLoader ignores an empty name and a name whose load is already running.
                    startLoader(filename);
                }
                else
                    if (action.equals("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.SET_ITEM"))
                    {

                    }
                    else
                        if (action.equals("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD"))
                        {
                            // Maps the DOWNLOAD action's extras onto download(). Its boolean
                            // result is dropped here because outcomes reach callers by broadcast.
                            String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT");
                            download(fromUri, overwrite, autoplay, autoplayIntent);
                        }
                        else
                            if (action.equals("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE"))
                            {
                                String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI");
						        deleteItem(fromUri);
                            }
        // The service is not recreated after being killed. Work that was in progress is not
        // resumed by this service.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each bind returns a ServiceBinder built around this instance, which gives clients direct
     * access to the AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Receivers are unregistered first so that no worker report reaches the instance after this
     * point. The final save runs before cacheMap is set to null because startSaver needs the map
     * and puts it in the static registry. The SAVED result of that save is not received, since the
     * saver receiver is already gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) 
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) 
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) 
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) 
        {
            // The map may stay reachable through the static registry, so its callbacks are
            // detached and can no longer call into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////
    static int getDefaultCacheSize()
    {
        // Passed as the size argument to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Called once for every download started by download(). Repeated calls with the same id
     * replace the shown notification rather than adding new ones. Each call has to be balanced by
     * one finishActiveDownload.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;

        // Promote this service to foreground while downloading
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers the count and clamps it at zero, so extra finish calls, such as those for downloads
     * added to the pending set by a DOWNLOADING event, cannot push it below zero. For example,
     * with two downloads the count is 2. The first finish makes it 1 and the service stays in the
     * foreground. The second makes it 0, saves the map if it changed and removes the notification.
     */
    private void finishActiveDownload()
    {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // Before stopping service, save cache map.
            saveIfChanged();

            // Remove the notification that's currently showned when user is downloading a file.
            stopForeground(true);
        }
    }

    /**
     * Saves under currentKey. Nothing happens when currentKey is empty, because startSaver rejects
     * empty names.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave()) 
        {
            startSaver(currentKey, cacheMap);
        }
    }

    /**
     * Package-visible so the receivers can start deferred loads. loadingFileName blocks a
     * duplicate load of the same name. The loader receiver clears it on LOADED for the current key
     * and on CANCELLED, FILE_NOT_FOUND and ERROR for that file.
     */
    final void startLoader(String filename)
    {
        // Don't load if user hasn't specified what file to load.
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }

        // Start loading only if the requested file is not already being loaded.
        if (!filename.equals(loadingFileName)) 
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);

            // If filename is used as pending key, lets clear it so that new cache load requests can be made.
            if (filename.equals(pendingKey)) 
            {
                pendingKey = "";
            }

        }
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, and records the start
     * time that SAVED later copies into lastSaveTime. The service is started through
     * ContextCompat.startForegroundService, which on Android 8 and later expects the started
     * service to call startForeground promptly. A request for another name while a save runs
     * replaces savingFileName, so only the newest save's result is matched.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0) && (map != null)) 
        {
            if (!filename.equals(savingFileName)) 
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, map);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME", filename);
                savingFileName = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // Asks the AudioCacheUpdater to mark a downloaded item in the given (not current) cache file.
    private void startUpdater(String filename, String key, String path, Intent sourceIntent)
    {
        // A cache filename, an item key and a path are each required. If any is missing, nothing
        // is sent.
        if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0))
        {
            // The explicit class makes this a direct service start, and the action tells
            // AudioCacheUpdater which operation to run.
            Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // Copies all the downloader broadcast's extras, including AUTOPLAY and
            // AUTOPLAY_INTENT. The updater receiver reads these two extras from the updater's own
            // broadcast. The three puts below run afterwards, so they replace any copied extras
            // with the same names.
            if (sourceIntent != null)
            {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.KEY", key);
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener()
    {
        @Override
        public void onRemoved(String fromUri, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, path);
            }
            else 
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Declared after removalListener because field initializers run in textual order. This way the
     * map receives a non-null removal listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);   // in-memory map of cached files

    /**
     * This and the three setters below forward to the active map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemStatus(String fromUri, CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgressStatus(String fromUri, int progress, CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    public final void setProgress(String fromUri, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemFlag(String fromUri, boolean cached)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(fromUri, cached);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false for a null or empty URI, a missing map, or when
     * ConnectionPolicy refuses. The OVERWRITE extra sent to FileDownloader is false whatever the
     * argument; overwrite here only decides whether the cache check is skipped.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // already queued or downloading
        if (isPending(fromUri))
        {
            return true;
        }

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            // unless overwriting, see if the item is already in cache
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                // If the item is flagged as cached but its file is gone, execution falls through
                // and the file is downloaded again.
                String fullPath = cacheMap.getFilePath(fromUri);
                File file = new File(fullPath);
                if (file.exists())
                {
                    // and set item status
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                    // then broadcast "item is already in cache"
                    broadcastAlreadyInCache(fromUri, fullPath);
                    return true;
                }
            }
            // When the connection policy refuses, the status is left untouched and false is
            // returned.
            if (ConnectionPolicy.isAllowed())
            {
                // set item status to "queued" so we know download has started
                cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

                // create the cache directory if needed
                File cacheDir = new File(cacheMap.getDirectory());
                // The return value is ignored because mkdirs returns false when the folder already
                // exists.
                cacheDir.mkdirs();

                // then create the temporary download path to store partial download
                String toPath = cacheMap.createTempPath(fromUri);
                cacheMap.setTempPath(fromUri, toPath);

                // then start the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", fromUri);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that is active now. If the user switches caches
                // before it finishes, the DOWNLOADED handler sees a different key and sends the
                // result to AudioCacheUpdater for this older cache file.
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) 
                {
                    intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.OVERWRITE", false);
                // text/html is passed as an unacceptable type for the response.
                ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                intent.putStringArrayListExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                // The notification count goes up before the download starts, and the URI is marked
                // pending after it. That pairs this start with exactly one finishActiveDownload
                // when the completion event finds the URI pending.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no map, for example after onDestroy.
     */
    public final String getBasePath()
    {
        if (cacheMap != null)
        {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Resolves a record's filePath, a name in the cache folder, to its absolute path.
     */
    public final String getItemFilePath(String name)
    {
        return new File(getBasePath(), name).getPath();
    }

    ///////////////////////////////////////////////////////////////////////
    private AudioCacheApi.StatusListener listener;

    /**
     * Static, so it is shared by every instance of the service and outlives any single one. It is
     * created lazily as a ConcurrentHashMap and maps a cache filename to its in-memory map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for that name, and an empty or null filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an empty registry, or a name that was never registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps != null)
            {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Stores the flag in a private preferences file named after this class, under "notfound_" plus
     * the filename, so "songs" becomes "notfound_songs". apply() writes it in the background.
     * isMarkedNotFound reads the same key.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) 
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Defaults to false when the key is absent or the name is empty.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean not_found = false;
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) 
            {
                String key = "notfound_" + filename;
                not_found = prefs.getBoolean(key, false);
            }
        }
        return not_found;
    }

    ///////////////////////////////////////////////////////////////////////
    private boolean mergeAndDelete(String filename)
    {
        boolean mergeDone = false;
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentKey))) 
        {
            AudioCacheMap oldCache = getCache(filename);
            if (oldCache != null)
            {
                if (oldCache != null) 
                {
                    oldCache.removalListener = removalListener;
                    oldCache.statusListener = statusListener;
                    // When the loaded map already is the current one, there is nothing to merge
                    // into itself.
                    if (oldCache == cacheMap)
                    {
                        // nothing
                    }
                    else 
                    {
                        if (cacheMap != null)
                        {
                            oldCache.mergeFrom(cacheMap);
                        }
                    }
                    cacheMap = oldCache;
                    registerCache(currentKey, cacheMap);
                    mergeDone = true;
                }

                // delete file
                File fileToDelete = getFileStreamPath(filename);
                String path = fileToDelete.getAbsolutePath();
                if (fileToDelete.exists()) 
                {
                    new DeleteTask(new DeleteTask.DeleteCallback() 
                    {
                        @Override
                        public void onDeleteResult(boolean result) 
                        {
                        }
                    }).execute(path);
                }

                AudioCacheService.markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                {
                    cacheMaps.remove(filename);
                }
            }
        }
        return mergeDone;
    }

    /**
     * Used by selectCache before leaving the active cache. The registry keeps the old map under
     * its old key while the asynchronous save runs.
     */
    private void saveCurrent()
    {
        registerCache(currentKey, cacheMap);
        saveCache(currentKey);
    }

    /**
     * Strictly greater, and both times start at 0, so a fresh service reports no change until a
     * status change, load or merge sets lastChangeTime.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /////////////////////////////////////////////////////////////////////////////
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) 
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Keeps the part after the last '/', or after the last '\' when there is no '/'. For example,
     * "/data/audio/song.mp3" gives "song.mp3" and "a\b" gives "b". A path ending in a separator
     * gives "", and null also gives "".
     */
    private static String baseName(String path)
    {

        if (path == null)
        {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0)
        {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0)
        {
            ++index;
            path = path.substring(index);
        }
        return path;
    }


    /**
     * Package-visible so the receivers can call it. It is false when the set has been set to null
     * because it emptied.
     */
    final boolean isPending(String fromUri)
    {
        return ((pendingDownloads != null) && (fromUri != null) &&
                (pendingDownloads.contains(fromUri)));
    }

    /**
     * A set, so adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) 
        {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Removing a URI that is not pending is harmless. The set goes back to null when it empties,
     * and isPending already handles null.
     */
    private void removePendingDownload(String fromUri)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /////////////////////////////////////////////////////////////////////////
    public final void selectCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentKey))
                {
                    // If same key, consider service state is ok and just return.
                    return;
                }
                if ((currentKey == null) || (currentKey.length() <= 0))
                {
                    // If this is the service startup case, directly start load process and return.
                    switchCache(filename, true);
                    return;
                }
                // Since there's already an old cache active, make sure we save its changes to persistent storage.
                saveCurrent();
            }
            // If no old cache active (new service instance) or already saved old cache, switch to new cache.
            switchCache(filename, false);
        }
    }

    /**
     * filename must not be null. The request is skipped for the current key and for names flagged
     * not-found. It does not set loadingFileName, so it is not deduplicated. The LOADED merge
     * branch in the loader receiver finishes the work through mergeAndDelete.
     */
    public final void startMergeLoad(String filename)
    {
        if ((filename.length() > 0) &&
                (!AudioCacheService.isMarkedNotFound(this, filename)) &&
                (!filename.equals(currentKey)))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME", filename);
            loaderIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * A registered map is reused, with listeners attached and, when merge is true, the current map
     * merged into it. Otherwise a new empty map is registered and a load is started. The loader
     * receiver later calls this again with merge true, and if the registry then holds a different
     * map for the name, the current entries are merged into it. currentKey changes last.
     */
    private void switchCache(String filename, boolean merge)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache != null)
        {
            newCache.removalListener = removalListener;
            newCache.statusListener = statusListener;
            if (merge)
            {
                if ((cacheMap != null) && (newCache != cacheMap))
                {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        else
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        currentKey = filename;
    }

    /**
     * Shorthand for a download with no overwrite and no autoplay.
     */
    public final boolean requestDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Only sends a cancel request while the item is QUEUED or DOWNLOADING. The CANCELLED status,
     * the pending cleanup and the counter change follow when FileDownloader reports back.
     */
    public final void cancelDownload(String fromUri)
    {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            CacheStatus status = cacheMap.getStatus(fromUri);
            if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING))
            {
                Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", fromUri);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Requires a non-empty URI, a map, the connection policy's consent and a cached item. It
     * returns true once accepted, even though removal of an existing file finishes later and
     * reports by DELETED or ERROR broadcast. When the file is already missing, the item is
     * unflagged at once with no broadcast. An empty path returns true and does nothing.
     */
    public final boolean deleteItem(final String fromUri)
    {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && ConnectionPolicy.isAllowed()
                && cacheMap.isCached(fromUri))
        {
            final String path = cacheMap.getFilePath(fromUri);
            if ((path != null) && (path.length() > 0))
            {
                if (new File(path).exists())
                {
                    new DeleteTask(new DeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleteResult(boolean result)
                        {
                            // The callback reads cacheMap when it runs, which may be after the
                            // active cache has changed.
                            if (result)
                            {
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                                return;
                            }
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else
                {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getTempPath(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getTempPath(fromUri);
        }
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioCacheService svc = AudioCacheService.this;
            String action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    boolean merge = intent.getBooleanExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.MERGE_AND_DELETE", false);
                    // A merge load needs no switch. A successful merge sets the change time so the
                    // next saveIfChanged writes the merged entries under the current key.
                    if (merge)
                    {
                        // If this was a merge + delete load, only mark the cache as merged, no real load is needed.
                        if (svc.mergeAndDelete(filename)) 
                        {
                            svc.lastChangeTime = System.currentTimeMillis();
                            svc.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(svc.currentKey))
                        {
                            // Complete the cache switch process, using the current cache as source map for the new cache.
                            svc.switchCache(filename, true);

                            if (filename.equals(svc.pendingKey)) 
                            {
                                svc.pendingKey = "";
                            }
                            // The merged result differs from what is on disk, so it is marked
                            // changed.
                            svc.lastChangeTime = System.currentTimeMillis();
                            svc.broadcastLoaded(filename);
                            svc.loadingFileName = "";
                        }
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                if ((filename != null) && (filename.equals(svc.loadingFileName))) 
                {
                    svc.broadcastCancelled(filename);
                    svc.loadingFileName = "";
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.MERGE_AND_DELETE", false);
                // A missing file on a merge load is flagged so that startMergeLoad will not ask
                // for it again. For a plain load, an ERROR is broadcast.
                if (merge) 
                {
                    // If this was a merge + delete load, only mark the cache as "not found" in the preferences.
                    AudioCacheService.markNotFound(svc, filename);
                }
                else if ((filename != null) && (filename.equals(svc.loadingFileName)))
                {
                    svc.broadcastError();
                    svc.loadingFileName = "";
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. Only the plain load this service is waiting
                // on reports one.
                if ((!merge) && (filename != null) && (filename.equals(svc.loadingFileName)))
                {
                    svc.broadcastError();
                    svc.loadingFileName = "";
                }
            }
        }
    }
    /**
     * Each of the three outcomes for the matching save clears savingFileName and then starts any
     * deferred load in pendingKey. Only SAVED also moves lastSaveTime and re-broadcasts as an
     * AudioCache SAVED event.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioCacheService svc = AudioCacheService.this;
            String action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                if ((filename != null) && (filename.equals(svc.savingFileName)))
                {
                    // Only a successful save moves lastSaveTime. A cancelled or failed save keeps
                    // the map marked as changed, and so does a change made while the save ran.
                    svc.lastSaveTime = svc.savingStartTime;
                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME", filename);
                    svc.broadcastManager.sendBroadcast(cacheIntent);
                    svc.savingFileName = "";

                    if ((svc.pendingKey != null) && (svc.pendingKey.length() > 0))
                    {
                        svc.startLoader(svc.pendingKey);
                        svc.pendingKey = "";
                    }
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                if ((filename != null) && (filename.equals(svc.savingFileName)))
                {
                    svc.broadcastCancelled(filename);
                    svc.savingFileName = "";

                    if ((svc.pendingKey != null) && (svc.pendingKey.length() > 0))
                    {
                        svc.startLoader(svc.pendingKey);
                        svc.pendingKey = "";
                    }
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME");
                if ((filename != null) && (filename.equals(svc.savingFileName)))
                {
                    svc.broadcastError();
                    svc.savingFileName = "";

                    if ((svc.pendingKey != null) && (svc.pendingKey.length() > 0))
                    {
                        svc.startLoader(svc.pendingKey);
                        svc.pendingKey = "";
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        // All AudioCache events go out through LocalBroadcastManager, so only receivers in this
        // app process get them, and each carries CATEGORY_DEFAULT.
        Intent intent = new Intent();
        intent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent both by the downloader receiver for the active cache and by the updater receiver for
     * other caches.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an error without details.
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra marks a general error. broadcastErrorMessage uses the same action
        // but fills FILE with the URI and adds ERROR_MESSAGE.
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an error with a message about the given item.
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /////////////////////////////////////////////////////////////////////////////
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started under the cache that is active now, so its result
            // belongs in cacheMap rather than in a cache file on disk.
            boolean potentialCacheHit = ((filename != null) && (filename.equals(currentKey)));

            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (potentialCacheHit ||
                            (cacheMap.isTracked(fromUri)))
                    {
                        String toPath = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Also adds downloads that this instance did not start through download(),
                        // so their completion is handled as active. The zero clamp in
                        // finishActiveDownload keeps the count from going below zero for them.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    boolean inCurrentCache = (potentialCacheHit ||
                            (cacheMap.isTracked(fromUri)));
                    if (inCurrentCache) 
                    {
                        String toPath = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH");
                        // Marks the file as present and DOWNLOADED. The autoplay PendingIntent, if
                        // any, then fires, and a cancelled one is ignored.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false);
                        if (autoplay) 
                        {
                            Parcelable pi = intent.getParcelableExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                            {
                                try
                                {
                                    PendingIntent autoplayIntent = (PendingIntent) pi;
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cex)
                                {
                                    // Ignored: the autoplay intent was cancelled.
                                }
                            }
                        }

                        // Computed before removePendingDownload, because removing the URI first
                        // would make isPending false and leave the counter raised.
                        boolean activeDownload = (potentialCacheHit || isPending(fromUri));
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (activeDownload) 
                        {
                            finishActiveDownload();
                        }
                    }
                    // For a download from another cache, AudioCacheUpdater records it in that
                    // cache's file. If the current map also tracked the URI, the branch above
                    // already removed it from the pending set, so the updater's reply will not
                    // lower the counter a second time.
                    if (!potentialCacheHit) 
                    {
                        String toPath = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0))
                    {
                        if (potentialCacheHit ||
                                (cacheMap.isTracked(fromUri)))
                        {
                            // Progress only refreshes the notification and does not change the
                            // map. Reusing the foreground notification id updates it in place.
                            long progressBytes = intent.getLongExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TOTAL_BYTES", 0);
                            String to = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TO_PATH");
                            // Shows only the file name rather than the full path.
                            to = (to != null) ? baseName(to) : "";
                            Notification note = getNotificationBuilder()
                                    .setContentText(to)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                            notificationManager.notify(R.id.audio_download_notification, note);
                        }
                    }
                }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0))
                    {
                        if (potentialCacheHit ||
                                (cacheMap.isTracked(fromUri)))
                        {
                            // Only downloads counted as active, meaning those from the current
                            // cache or still pending, release the foreground counter.
                            cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);

                            if (potentialCacheHit || isPending(fromUri))
                            {
                                removePendingDownload(fromUri);
                                finishActiveDownload();
                            }
                        }
                    }
                }
                else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.FileDownloader.broadcast.ERROR".equals(action))
                    {
                        String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI");
                        if ((fromUri != null) && (fromUri.length() > 0))
                        {
                            if (potentialCacheHit ||
                                    (cacheMap.isTracked(fromUri)))
                            {
                                cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                                String errorMessage = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE");
                                // A downloader message is forwarded with the URI, and otherwise
                                // the general error is sent.
                                if ((errorMessage != null) && (errorMessage.length() > 0)) 
                                {
                                    broadcastErrorMessage(fromUri, errorMessage);
                                }
                                else 
                                {
                                    broadcastError();
                                }

                                if (potentialCacheHit || isPending(fromUri))
                                {
                                    removePendingDownload(fromUri);
                                    finishActiveDownload();
                                }
                            }
                        }
                    }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioCacheService svc = AudioCacheService.this;
            String action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    String path = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        Parcelable pi = intent.getParcelableExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try
                            {
                                PendingIntent autoplayIntent = (PendingIntent) pi;
                                autoplayIntent.send();
                            } 
                            catch (PendingIntent.CanceledException cex)
                            {
                                // Ignored: the autoplay intent was cancelled.
                            }
                        }
                    }

                    if (svc.isPending(fromUri)) 
                    {
                        // Finish operation and broadcast the "download finished" event.
                        svc.removePendingDownload(fromUri);
                        svc.broadcastDownloaded(fromUri, path);
                        svc.finishActiveDownload();
                    }
                    else 
                    {
                        // Just broadcast the "download finished" event.
                        svc.broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.KEY");
                    if ((fromUri != null) && (fromUri.length() > 0)) 
                    {
                        if (svc.isPending(fromUri)) 
                        {
                            // Finish operation.
                            svc.removePendingDownload(fromUri);
                            svc.finishActiveDownload();
                        }
                    }
                }
                else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action))
                    {
                        String fromUri = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.KEY");
                        if ((fromUri != null) && (fromUri.length() > 0)) 
                        {
                            if (svc.isPending(fromUri)) 
                            {
                                svc.removePendingDownload(fromUri);
                                svc.finishActiveDownload();
                            }
                        }
                    }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Records the change time and broadcasts the new status of an item.
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheStatus status)
        {
            // Every status change counts as a change to the map, so hasChangedSinceSave becomes
            // true and the next saveIfChanged writes it.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by enum name, and the item key travels in the FILE extra.
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATUS", status.name());
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };
}
