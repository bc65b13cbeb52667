/*
 * Runs an Android service that holds the audio cache map for one named cache file, starts
 * downloads into that cache and relays each outcome to the rest of the app as local broadcasts.
 * Loading and saving the map are handed to separate loader and saver services, and fetching files
 * to a downloader service. Their result broadcasts come back to four inner receivers registered in
 * onCreate, which update the live map, the set of pending uris and the active download count.
 * Every status change on the live map goes through saveCallback, which stamps lastUpdateTime, so a
 * save starts once the last active download ends and again in onDestroy. A static table of maps
 * keyed by file name lets startSave hand a map to the saver by name, and lets setCurrentFile and
 * the loader receiver pick up maps registered under a file name.
 */
package com.velreza.ulartangga;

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
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound service
 * whose public methods callers reach through the LocalBinder returned by onBind.
 */
public class AudioCacheService
        extends Service
        implements AudioCache
{
    /**
     * Name of the cache file that cacheMap belongs to, set by setCurrentFile. Save and load
     * actions fall back to it when no file name is given, download() tags each request with it,
     * and the receivers compare it with the tag to decide isCurrentKey.
     */
    String currentFile = "";
    /**
     * Uris with a download in flight. addPendingUri creates the set on first use and the receivers
     * set it back to null when it empties, so null means no download is pending.
     */
    private Set<String> pendingUris;
    /**
     * File name of the load in flight. loadFile refuses to start the same file twice while this
     * matches, and the loader receiver only reports cancel and error results whose file equals it.
     */
    private String loadingFile;
    /**
     * Load waiting for the current save to finish. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR for the pending save, and loadFile clears it when it starts that same
     * file itself.
     */
    private String queuedLoadFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File name of the save in flight. startSave drops a second save of the same name until a
     * saver broadcast for that name resets this to empty.
     */
    private String pendingSaveFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Time in milliseconds of the last change to the live map. hasUnsavedChanges treats the map as
     * dirty while this is later than lastSaveTime; for example, an update at 5000 and a save at
     * 4000 leave it dirty.
     */
    private long lastUpdateTime;
    /**
     * Time in milliseconds at which the saver last reported SAVED for the pending save. Cancelled
     * or failed saves leave it unchanged, so the map stays dirty.
     */
    private long lastSaveTime;
    /**
     * Downloads started by download() that have not yet ended. Each DOWNLOADED, CANCELLED or ERROR
     * that counts decrements it; the value is clamped at zero, and reaching zero saves if dirty
     * and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes text
     * and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receives the result of deletions done by AudioCacheMap. Success sends DELETED with the key
     * and file, and failure sends ERROR carrying the key and a message built from the file name.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
    {
        public final void onDeleted(final String key, final String file, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, file);
            }
            else
            {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    /**
     * The live map. The field initializer attaches only the delete listener; onCreate and
     * setCurrentFile attach saveCallback. setCurrentFile and merge-and-delete loads replace it,
     * onDestroy sets it to null, and every public accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    LocalBroadcastManager localBroadcastManager;
    private AudioCache.StatusListener statusListener;
    /**
     * Each status change marks the map dirty by stamping lastUpdateTime, broadcasts STATUS_CHANGE
     * with the status name and item key, and then forwards the change to statusListener when one
     * is set.
     */
    private AudioCache.StatusListener saveCallback = new AudioCache.StatusListener()
    {
        public final void onStatusChanged(final String key, final CacheItem.Status newStatus)
        {
            lastUpdateTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.velreza.ulartangga.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory("android.intent.category.DEFAULT");

            i.putExtra("com.velreza.ulartangga.extra.STATUS", newStatus.name());
            i.putExtra("com.velreza.ulartangga.extra.FILE", key);

            localBroadcastManager.sendBroadcast(i);
            if (statusListener != null)
                statusListener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Process-wide table of cache maps by file name, shared by every instance of this service and
     * created on first registration. ConcurrentHashMap rejects null keys and values, which is why
     * registerCacheMap checks both before touching it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores newMap under key, replacing any earlier map, or removes the entry when newMap is
     * null. A null or empty key is ignored; for example, registerCacheMap("", m) leaves the table
     * unchanged.
     */
    public static void registerCacheMap(String key, AudioCacheMap newMap)
    {
        if (key == null || key.length() <= 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (newMap != null)
        {
            caches.put(key, newMap);
        }
        else
        {
            caches.remove(key);
        }
    }

    /**
     * Sets the flag "notfound_" plus key to true in the private "AudioCacheService" preferences.
     * apply() writes it in the background, and a null or empty key writes nothing.
     */
    private static void markNotFound(final Context context, final String key)
    {
        if (key == null || key.length() <= 0)
            return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putBoolean("notfound_" + key, true);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false when it is absent or the key is
     * empty. The key must not be null, because its length is read before any check.
     */
    static boolean isNotFound(final Context context, final String key)
    {
        boolean ret = false;

        if (key.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                ret = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return ret;
    }

    private boolean hasUnsavedChanges()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Starts a save of the live map under currentFile only when it changed after the last
     * successful save. It runs when the active download count drops to zero and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first
     * for the saver to look up. A null or empty key, a null map, or a name already being saved
     * ends the call without queuing anything. ContextCompat.startForegroundService uses
     * startForegroundService on Android 8.0 and later, and startService on earlier versions.
     */
    private void startSave(String key, final AudioCacheMap saveCacheMap)
    {
        if (key == null || key.length() <= 0)
            return;
        if (saveCacheMap == null)
            return;
        if (key.equals(pendingSaveFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(key, saveCacheMap);
        intent.putExtra("com.velreza.ulartangga.extra.FILENAME", key);
        pendingSaveFile = key;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android 8.0 and later. The
     * notification is ongoing, hides its timestamp and alerts only once, so repeated progress
     * updates replace it quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        if (key != null && key.length() > 0 && caches != null)
            return caches.get(key);
        return null;
    }

    /**
     * ArraySet ignores a second add of the same uri. Both download() and the DOWNLOADING broadcast
     * add the same uri, and it is still kept only once.
     */
    private void addPendingUri(String key)
    {
        if (pendingUris == null)
            pendingUris = new ArraySet<>();
        pendingUris.add(key);
    }

    /**
     * Tells listeners that the load or save of the given file was cancelled. This and the other
     * broadcast helpers below send through LocalBroadcastManager, so only receivers inside this
     * app process get them.
     */
    final void broadcastCancelled(String file)
    {
        Intent i = new Intent();
        i.setAction("com.velreza.ulartangga.AudioCache.broadcast.CANCELLED");
        i.addCategory("android.intent.category.DEFAULT");

        i.putExtra("com.velreza.ulartangga.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a loaded map has been adopted or merged, so that listeners can read the updated
     * items.
     */
    final void broadcastLoaded(String file)
    {
        Intent i = new Intent();
        i.setAction("com.velreza.ulartangga.AudioCache.broadcast.LOADED");
        i.addCategory("android.intent.category.DEFAULT");

        i.putExtra("com.velreza.ulartangga.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the item key as FROM_URI and the deleted file path as TO_PATH, the same extras as
     * DOWNLOADED.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.velreza.ulartangga.AudioCache.broadcast.DELETED");
        i.addCategory("android.intent.category.DEFAULT");

        i.putExtra("com.velreza.ulartangga.extra.FROM_URI", fromUri);
        i.putExtra("com.velreza.ulartangga.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Error tied to one item: FILE holds the key and ERROR_MESSAGE holds text that users can read.
     */
    final void broadcastFileError(String file, String message)
    {
        Intent i = new Intent();
        i.setAction("com.velreza.ulartangga.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");

        i.putExtra("com.velreza.ulartangga.extra.ERROR_MESSAGE", message);
        i.putExtra("com.velreza.ulartangga.extra.FILE", file);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error with FILE set to empty and no message. It is used when a load or save fails
     * and when a download fails without a message.
     */
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("com.velreza.ulartangga.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");

        i.putExtra("com.velreza.ulartangga.extra.FILE", "");

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent once for each completed download that the downloader or updater receiver accepts.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.velreza.ulartangga.AudioCache.broadcast.DOWNLOADED");
        i.addCategory("android.intent.category.DEFAULT");

        i.putExtra("com.velreza.ulartangga.extra.FROM_URI", fromUri);
        i.putExtra("com.velreza.ulartangga.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * True only while the uri is in pendingUris. A null key or an empty pending set gives false.
     */
    final boolean isDownloading(String key)
    {
        return (pendingUris != null && key != null && pendingUris.contains(key));
    }

    /**
     * When no map is registered for key, a new empty map is made current, registered under key and
     * filled by a load started here; the LOADED broadcast for that file comes back into this
     * method. When a map is registered, it is adopted with both listeners rewired to this service.
     * With mergeCurrent set, the previous live map is merged into it unless the two are the same
     * object. currentFile is updated on both paths.
     */
    final void setCurrentFile(final String key, final boolean mergeCurrent)
    {
        AudioCacheMap newCacheMap = getCacheMap(key);
        if (newCacheMap == null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = saveCallback;

            registerCacheMap(key, cacheMap);
            loadFile(key);
        }
        else
        {
            newCacheMap.deleteListener = deleteCallback;
            newCacheMap.statusListener = saveCallback;

            if (mergeCurrent)
            {
                if (cacheMap != null && newCacheMap != cacheMap)
                    newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFile = key;
    }

    /**
     * Passes the status to the live map. The call does nothing once onDestroy has cleared the map.
     */
    public final void setItemStatus(final String key, final CacheItem.Status newStatus)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, newStatus);
        }
    }

    /**
     * Records whether the item's file is stored, through AudioCacheMap.setDownloaded. Does nothing
     * when there is no live map.
     */
    public final void setItemSaved(final String key, final boolean saved)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(key, saved);
        }
    }

    /**
     * Forwards download progress for the item to the live map; ignored when the map is null.
     */
    public final void updateProgress(final String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Starts the loader with a plain startService, passing only the file name. A null or empty
     * key, or the file already loading, ends the call early. Results arrive at
     * AudioCacheLoaderReceiver, which clears loadingFile again.
     */
    final void loadFile(final String key)
    {
        if (key == null || key.length() <= 0)
            return;
        if (key.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velreza.ulartangga.extra.FILENAME", key);
        loadingFile = key;
        startService(intent);
        if (key.equals(queuedLoadFile))
            queuedLoadFile = "";
    }

    /**
     * Always saves the live map, even when key names a file other than currentFile.
     */
    final void saveFile(final String key)
    {
        startSave(key, cacheMap);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder that wraps this same service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager must exist before any receiver is registered below or any
        // broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";

            String channelName = getString(R.string.audio_manager_notification_channel);
            // IMPORTANCE_LOW makes the channel silent. Lights, vibration and the badge are also
            // turned off below.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map, or the shared EMPTY instance, is swapped for a new map so that saveCallback
        // is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = saveCallback;

        // Each receiver is registered only when its field is null. onDestroy unregisters it and
        // sets the field back to null, so every create is paired with one destroy.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velreza.ulartangga.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velreza.ulartangga.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velreza.ulartangga.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velreza.ulartangga.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velreza.ulartangga.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velreza.ulartangga.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velreza.ulartangga.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velreza.ulartangga.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starting with an empty name lets the first save of any file through startSave's
            // duplicate check.
            pendingSaveFile = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velreza.ulartangga.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velreza.ulartangga.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.velreza.ulartangga.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velreza.ulartangga.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // An empty name lets the first loadFile call for any file go ahead.
            loadingFile = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velreza.ulartangga.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.velreza.ulartangga.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.velreza.ulartangga.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        String key;

        // START and SET_ITEM change nothing here; a START intent only makes sure the service is
        // created.
        String action = intent.getAction();

        if (action.equals("com.velreza.ulartangga.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.velreza.ulartangga.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFile. If that is empty too,
            // startSave drops the request.
            key = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0)
                key = currentFile;

            // With ONLY_IF_CHANGED set, a save starts only when the map is dirty; for example,
            // after a SAVED reply and no later status change, the request is dropped.
            boolean onlyIfChanged = intent.getBooleanExtra("com.velreza.ulartangga.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged)
            {
                if (hasUnsavedChanges())
                    saveFile(key);
            }
            else
            {
                saveFile(key);
            }
        }
        else if (action.equals("com.velreza.ulartangga.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback to currentFile as for saving. loadFile ignores the request when the
            // key is still empty.
            key = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0)
                key = currentFile;
            loadFile(key);
        }
        else if (action.equals("com.velreza.ulartangga.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.velreza.ulartangga.AudioCache.action.DOWNLOAD"))
        {
            // FROM_URI is the source to fetch; OVERWRITE skips the already-cached check, and
            // AUTOPLAY with its PendingIntent is passed on to the downloader.
            key = intent.getStringExtra("com.velreza.ulartangga.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velreza.ulartangga.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velreza.ulartangga.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velreza.ulartangga.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.velreza.ulartangga.AudioCache.action.DELETE"))
        {
            // Deletes the stored file for the uri; the result arrives later as a DELETED or ERROR
            // broadcast.
            key = intent.getStringExtra("com.velreza.ulartangga.extra.FROM_URI");
            deleteCache(key);
        }
        // START_NOT_STICKY tells Android not to recreate the service after its process is killed,
        // unless start intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save, so broadcasts from that save do not
        // reach this instance.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending save name here keeps startSave in saveIfChanged from being
            // blocked by a save that never reported back.
            pendingSaveFile = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The last chance to save changes that have not been written yet, such as those from a
        // merge or a finished download.
        saveIfChanged();

        // The map may still be held in the static caches table, so its listeners are removed to
        // stop it from calling into this destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handles loader results in two modes. A plain load adopts the loaded map only when its file
     * is still current. A load with MERGE_AND_DELETE folds the loaded file into the live map and
     * then removes that file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velreza.ulartangga.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String file = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    // A merge-and-delete load only takes effect when the file is not the current
                    // one and the loader has registered a map under its name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velreza.ulartangga.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean shouldSave = false;

                        // Merge the loaded cache into the current one, then drop the loaded file
                        if (!file.equals(currentFile))
                        {
                            AudioCacheMap mergeMap = getCacheMap(file);
                            if (mergeMap != null)
                            {
                                shouldSave = true;

                                // The loaded map takes over as the live map, so both listeners are
                                // pointed at this service before the merge.
                                mergeMap.deleteListener = deleteCallback;
                                mergeMap.statusListener = saveCallback;
                                if (mergeMap != cacheMap)
                                {
                                    // The merge goes into the loaded map, which absorbs the live
                                    // map's entries and then takes its place.
                                    if (cacheMap != null)
                                        mergeMap.merge(cacheMap);
                                }
                                cacheMap = mergeMap;
                                // Registering the merged map under currentFile lets saves and
                                // later getCacheMap calls for the current file find it.
                                registerCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleteTask, and its
                                // result is ignored.
                                File audioFile = getFileStreamPath(file);
                                String absFile = audioFile.getAbsolutePath();
                                if (audioFile.exists())
                                {
                                    FileDeleteTask d = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        public final void onComplete(boolean success)
                                        {
                                        }
                                    });
                                    d.execute(absFile);
                                }
                                // Flags the file so that isNotFound reports true for it, and drops
                                // its map from the table so no other code can pick it up.
                                markNotFound(AudioCacheService.this, file);
                                caches.remove(file);
                            }
                        }

                        // Stamping lastUpdateTime makes the merged map dirty, so the next
                        // saveIfChanged writes it under currentFile. loadingFile is not reset in
                        // this branch.
                        if (shouldSave)
                        {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else
                    {
                        // A loaded file that is no longer current is discarded; only its in-flight
                        // marker is cleared.
                        if (file.equals(currentFile))
                        {
                            // Adopts the map registered for the file and merges into it any
                            // entries that the interim live map collected while the load ran.
                            setCurrentFile(file, true);
                            if (file.equals(queuedLoadFile))
                                queuedLoadFile = "";
                            // Marks the adopted map dirty so that the merged contents are saved
                            // later.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                        else if (file.equals(loadingFile))
                            loadingFile = "";
                    }
                }
            }
            else if ("com.velreza.ulartangga.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancel of the load in flight is reported; a cancel for any other file is
                // ignored.
                final String file = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.velreza.ulartangga.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // During merge-and-delete a missing file is just flagged. During a plain load of
                // the tracked file, a generic error is sent and the marker cleared.
                final String file = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velreza.ulartangga.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, file);
                }
                else
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.velreza.ulartangga.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors from merge-and-delete loads are ignored; errors from the plain load in
                // flight become a generic error.
                final String file = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velreza.ulartangga.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete)
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the pending save only. Every outcome clears pendingSaveFile and
     * then starts any queued load, so a queued load never begins while the save is still running.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velreza.ulartangga.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
                if (file != null && file.equals(pendingSaveFile))
                {
                    // Recording the time the save finished makes hasUnsavedChanges false until the
                    // next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.velreza.ulartangga.AudioCache.broadcast.SAVED");
                    i.addCategory("android.intent.category.DEFAULT");

                    i.putExtra("com.velreza.ulartangga.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(i);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.velreza.ulartangga.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
                if (file != null && file.equals(pendingSaveFile))
                {
                    // A cancelled save leaves lastSaveTime alone, so the map stays dirty and a
                    // later saveIfChanged tries again.
                    broadcastCancelled(file);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.velreza.ulartangga.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
                if (file != null && file.equals(pendingSaveFile))
                {
                    // A failed save is reported as a generic error and, as with a cancel, leaves
                    // the map dirty.
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with another cache file. KEY carries the uri and PATH the stored file.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velreza.ulartangga.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velreza.ulartangga.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.velreza.ulartangga.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.velreza.ulartangga.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored, so the download still counts as done.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velreza.ulartangga.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // A uri still pending is removed and counted against activeDownloads before
                    // this branch returns. Each path broadcasts DOWNLOADED exactly once.
                    if (isDownloading(fromUri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.velreza.ulartangga.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update sends no broadcast; it only releases the pending uri and its
                // count.
                String fromUri = intent.getStringExtra("com.velreza.ulartangga.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isDownloading(fromUri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velreza.ulartangga.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // A failed update is handled like a cancel: no broadcast, only the pending uri and
                // its count are released.
                String fromUri = intent.getStringExtra("com.velreza.ulartangga.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isDownloading(fromUri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader events into map updates, app broadcasts and notification progress. An
     * event is handled for the live map when it is tagged with the current file or when its uri is
     * already in the map.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            final String audioCacheKey = intent.getStringExtra("com.velreza.ulartangga.extra.AUDIO_CACHE_FILENAME");
            // isCurrentKey is true only when the download was tagged with the cache file that is
            // current now, because download() puts currentFile into each request. Events for
            // another file are still handled below when the current map happens to contain the uri.
            final boolean isCurrentKey = audioCacheKey != null && audioCacheKey.equals(currentFile);

            if ("com.velreza.ulartangga.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.velreza.ulartangga.extra.FROM_URI");
                // Downloads started outside download() are also marked DOWNLOADING and added to
                // pendingUris, which lets later events for them count as pending.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentKey || cacheMap.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.velreza.ulartangga.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    addPendingUri(fromUri);

                    Intent i = new Intent();
                    i.setAction("com.velreza.ulartangga.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory("android.intent.category.DEFAULT");

                    i.putExtra("com.velreza.ulartangga.extra.FROM_URI", fromUri);
                    i.putExtra("com.velreza.ulartangga.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(i);
                }
            }

            if ("com.velreza.ulartangga.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.velreza.ulartangga.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentKey || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.velreza.ulartangga.extra.TO_PATH");

                        // The item is marked as stored before its status becomes DOWNLOADED.
                        cacheMap.setDownloaded(fromUri, true);

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.velreza.ulartangga.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velreza.ulartangga.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // countsDownload decides whether this completion counts against
                        // activeDownloads. It always counts for the current file; otherwise it
                        // counts only if the uri is still in pendingUris. It must be worked out
                        // before pendingUris is cleared below, or isDownloading would always be
                        // false here.
                        final boolean countsDownload = isCurrentKey || isDownloading(fromUri);
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // A completion that does not count leaves activeDownloads and the
                        // foreground state unchanged.
                        if (countsDownload)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Download belongs to another cache file: let the updater record it there
                    if (!isCurrentKey)
                    {
                        String toPath = intent.getStringExtra("com.velreza.ulartangga.extra.TO_PATH");
                        // A download tagged with another file whose uri is also in the live map
                        // updates both caches: the live map in the branch above, and the tagged
                        // file through the updater. Missing tag, uri or path stops here.
                        if (audioCacheKey == null || audioCacheKey.isEmpty() ||
                                fromUri == null || fromUri.isEmpty() ||
                                toPath == null || toPath.isEmpty())
                            return;
                        Intent addToCache = new Intent("com.velreza.ulartangga.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras, including the autoplay ones, are copied first;
                        // KEY, PATH and the cache file name are then set explicitly for the
                        // updater.
                        addToCache.putExtras(intent.getExtras());
                        addToCache.putExtra("com.velreza.ulartangga.extra.AUDIO_CACHE_FILENAME", audioCacheKey);
                        addToCache.putExtra("com.velreza.ulartangga.extra.KEY", fromUri);
                        addToCache.putExtra("com.velreza.ulartangga.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, addToCache);
                    }
                }
                return;
            }

            if ("com.velreza.ulartangga.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velreza.ulartangga.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentKey || cacheMap.contains(fromUri)))
                {
                    // Both byte counts default to 0 when the extra is missing and are narrowed to
                    // int because setProgress takes ints.
                    long progress = intent.getLongExtra("com.velreza.ulartangga.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.velreza.ulartangga.extra.TOTAL_BYTES", 0);

                    String name = "";
                    String toPath = intent.getStringExtra("com.velreza.ulartangga.extra.TO_PATH");
                    // Keeps the text after the last '/' or, when there is none, after the last
                    // '\'; for example, "/a/b/song.mp3" becomes "song.mp3", and "song" stays as it
                    // is.
                    if (toPath != null)
                    {
                        name = toPath;
                        int n = name.lastIndexOf('/');
                        if (n < 0)
                            n = name.lastIndexOf('\\');
                        if (n >= 0)
                            name = name.substring(n + 1);
                    }

                    Notification n = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false).build();
                    // Uses the same notification id as startForeground in download(), so progress
                    // updates replace the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
                return;
            }

            if ("com.velreza.ulartangga.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velreza.ulartangga.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentKey || cacheMap.contains(fromUri)))
                {
                    // A cancel is counted by the same rule as a completion: always for the current
                    // file, and otherwise only while the uri is pending.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrentKey || isDownloading(fromUri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.velreza.ulartangga.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.velreza.ulartangga.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentKey || cacheMap.contains(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // The downloader's message is passed on when present; otherwise a generic
                    // error is sent.
                    String message = intent.getStringExtra("com.velreza.ulartangga.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        Intent i = new Intent();
                        i.setAction("com.velreza.ulartangga.AudioCache.broadcast.ERROR");
                        i.addCategory("android.intent.category.DEFAULT");

                        i.putExtra("com.velreza.ulartangga.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(i);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Failures release the pending uri and count by the same rule as completions
                    // and cancels.
                    if (isCurrentKey || isDownloading(fromUri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is cached, even if no path is stored
     * or the delete fails later; otherwise it returns false. An existing file is deleted through
     * FileDeleteTask, and the reset and the DELETED or ERROR broadcast follow on completion. A
     * missing file is reset at once, with no broadcast.
     */
    public final boolean deleteCache(final String fromUri)
    {
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0)
        {
            if (StorageUtils.isAvailable() && cacheMap.isCached(fromUri))
            {
                String file = cacheMap.getPath(fromUri);
                if (file != null && file.length() > 0)
                {
                    File f = new File(file);
                    if (f.exists())
                    {
                        // Captures the map that is live now, so the completion updates the map
                        // that owned the item even if setCurrentFile switches maps meanwhile.
                        final AudioCacheMap deleteCacheMap = cacheMap;
                        FileDeleteTask d = new FileDeleteTask(new FileDeleteTask.Callback()
                        {
                            @Override
                            public void onComplete(final boolean success)
                            {
                                if (success)
                                {
                                    deleteCacheMap.setDownloaded(fromUri, false);
                                    deleteCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, file);
                                }
                                else
                                {
                                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, file));
                                }
                            }
                        });
                        d.execute(file);
                    }
                    else
                    {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Plain download: the cache check stays on, there is no autoplay and no PendingIntent.
     */
    public final boolean downloadAudio(final String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, is cached with its file present (unless
     * overwrite is set), or a new download has started. It returns false for a null map, an empty
     * uri or unavailable storage. A cached entry whose file is gone falls through and is
     * downloaded again.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isDownloading(fromUri))
            return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                final String toPath = cacheMap.getPath(fromUri);
                File audioFile = new File(toPath);
                if (audioFile.exists())
                {
                    // Instead of downloading, the item is set to READY and ALREADY_IN_CACHE
                    // reports its existing path.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    Intent i = new Intent();
                    i.setAction("com.velreza.ulartangga.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory("android.intent.category.DEFAULT");

                    i.putExtra("com.velreza.ulartangga.extra.FROM_URI", fromUri);
                    i.putExtra("com.velreza.ulartangga.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(i);

                    return true;
                }
            }
            if (StorageUtils.isAvailable())
            {
                Notification n = getNotificationBuilder().setContentText("").build();

                // The count goes up before startForeground; each started download is balanced by
                // one counting DOWNLOADED, CANCELLED or ERROR event in the receivers.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, n);

                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The result of mkdirs is ignored; a directory that already exists does not stop
                // the download.
                new File(cacheMap.getDirectory()).mkdirs();

                final String name = cacheMap.createFileName(fromUri);

                // The file name must be stored before getPath so that the TO_PATH sent below
                // points at the new name.
                cacheMap.setFileName(fromUri, name);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.velreza.ulartangga.extra.FROM_URI", fromUri);
                String file = cacheMap.getPath(fromUri);
                i.putExtra("com.velreza.ulartangga.extra.TO_PATH", file);
                String acceptHeader = "audio/*";
                i.putExtra("com.velreza.ulartangga.extra.ACCEPT_HEADER", acceptHeader);
                i.putExtra("com.velreza.ulartangga.extra.AUTOPLAY", autoplay);
                // The receivers compare this tag with currentFile. If the current file changes
                // before the download ends, the result is sent on to the updater for this tagged
                // file.
                i.putExtra("com.velreza.ulartangga.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.velreza.ulartangga.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    i.putExtra("com.velreza.ulartangga.extra.AUTOPLAY_INTENT", autoplayIntent);
                i.putExtra("com.velreza.ulartangga.extra.OVERWRITE", false);

                ArrayList<String> blocklist = new ArrayList<>();
                blocklist.add("text/html");
                i.putStringArrayListExtra("com.velreza.ulartangga.extra.UNACCEPTABLE_MIME_TYPES", blocklist);

                startService(i);
                // The uri is marked pending straight after the start, so a repeated call for the
                // same uri returns true without starting a second download.
                addPendingUri(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * When there is no live map, this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * True only when the live map holds an entry for the key.
     */
    public final boolean hasItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    /**
     * True only when the live map reports the item as cached.
     */
    public final boolean isItemAvailable(String key)
    {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    /**
     * Returns the item's path from the live map, or an empty string when there is no live map.
     */
    public final String getItemPath(String key)
    {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }
}
