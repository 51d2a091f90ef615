/*
 * Keeps a map of cached audio items for one cache file at a time and drives downloads, deletes,
 * loads and saves by starting helper services and listening for their local broadcasts. Requests
 * come in through onStartCommand actions or the public methods: downloadWithOptions starts
 * FileDownloader under a foreground notification and counts active downloads, and
 * FileDownloaderReceiver applies the results to the current map. loadCache and
 * AudioCacheLoaderReceiver bring a file's map in through switchToCacheFile, while startSaving and
 * AudioCacheSaverReceiver write it back and record when the save was confirmed. Maps pass to and
 * from the helper services by filename through the static cacheMaps table. Item status changes and
 * operation outcomes are re-sent to clients as local broadcasts.
 */
package com.SydaZo.music;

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
 * The receivers below are inner classes so they can read and change the service's bookkeeping
 * fields (pending set, counters, filenames, current map) directly.
 */
public class AudioCacheService
    extends Service
    implements CacheEventListener
{
    /**
     * Shared by all instances and by helper services, which look maps up by cache filename. It is
     * null until the first putCacheMap, so getCacheMap checks for null. A ConcurrentHashMap allows
     * puts and gets from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Created on first use by getDownloadNotification and reused, so progress updates change one
     * notification instead of building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each receiver field is non-null only while that receiver is registered: onCreate registers
     * it when null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys of downloads in flight. The set is created on the first add and reset to null once a
     * removal leaves it empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Started downloads not yet finished. downloadWithOptions adds one per start and each result
     * decrements it; when it reaches zero or below it is clamped to 0, the cache is saved if
     * modified, and the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Millisecond timestamps compared by isModified: lastSaved is set when a save is confirmed,
     * lastUpdated on every status change or load.
     */
    private long lastSaved;
    private long lastUpdated;

    /**
     * Set in onCreate; every broadcast and every receiver registration goes through it, so the
     * events stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Filename whose map is currentMap; empty until switchToCacheFile runs. It is sent with each
     * download so the result can be matched against the file current when it arrives.
     */
    String currentFilename = "";
    /**
     * Filename of the load in progress. loadCache will not start a second load of the same file
     * while it is set, and loader results are accepted only for this name.
     */
    private String loadingFilename;
    /**
     * Filename of the save in progress. startSaving skips a repeat request for it, and saver
     * results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * A filename whose load waits for a save. After any save outcome the saver receiver loads it
     * and clears it; loadCache clears it when it starts that file itself.
     */
    private String queuedFilename = "";

    /**
     * The map that every item accessor and download result works on. switchToCacheFile and the
     * loader receiver replace it, and onDestroy sets it to null, which is why the public accessors
     * check for null.
     */
    AudioCacheMap currentMap;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. switchToCacheFile and the
     * loader attach it to each map that becomes current.
     */
    private AudioCacheMap.DeleteCallback deleteListener =
        new AudioCacheMap.DeleteCallback()
        {
            @Override
            public final void onDeleteResult (String key, String path, boolean deleted)
            {
                if (deleted)
                    broadcastDeleted(key, path);
                else
                {
                    // The error message carries the file path so clients can show which file could
                    // not be removed.
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private EventCallback clientListener;

    /**
     * Attached as eventCallback to each map that becomes current, so item status changes both mark
     * the cache modified and reach clients.
     */
    private EventCallback cacheStatusListener = new EventCallback() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.ItemState status) {
            // Moving lastUpdated past lastSaved makes isModified true, so the next
            // saveCurrentCache writes the map.
            lastUpdated = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.exampleapp.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so a receiver can turn it back with
            // CacheItem.ItemState.valueOf.
            intent.putExtra("com.exampleapp.music.extra.STATUS", status.name());
            intent.putExtra("com.exampleapp.music.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (clientListener != null)
                clientListener.onStatusChanged(key, status);
        }
    };

    /**
     * A map exists from construction, so the accessors work even before onCreate; onCreate
     * attaches the status listener to it.
     */
    public AudioCacheService()
    {
        // Field initializers run before the constructor body, so deleteListener is already set
        // when it is passed here.
        currentMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Reads the flag that markNotFound stores in the private "AudioCacheService" preferences under
     * "notfound_" plus the key. For key "a.cache" it reads "notfound_a.cache", and it is false
     * when the flag was never set. An empty key returns false without reading the preferences.
     */
    static boolean hasNotFoundMarker (Context ctx, String key)
    {
        boolean result = false;

        if (key.length() > 0)
        {
            SharedPreferences settings = ctx.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
                result = settings.getBoolean("notfound_" + key, false);
        }
        return result;
    }

    /**
     * Persists a flag that hasNotFoundMarker reads later. The loader receiver calls it for a file
     * that was merged and deleted, or that was missing during a merge load. Null or empty keys are
     * ignored. apply writes asynchronously, but the in-memory preferences see the value at once.
     */
    private static void markNotFound (Context ctx, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences settings = ctx.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes or withdraws a map under a cache filename. A null map removes the entry, an empty
     * or null key does nothing, and the table is created on the first call.
     */
    public static void putCacheMap (String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (map != null)
                cacheMaps.put(key, map);
            else
                cacheMaps.remove(key);
        }
    }

    /**
     * Does nothing after onDestroy has cleared currentMap.
     */
    public final void setItemCached (String key, boolean cached)
    {
        if (currentMap != null)
            currentMap.setCached(key, cached);
    }

    /**
     * True when a status change happened after the last confirmed save. Example: lastUpdated 5000
     * and lastSaved 4000 means modified, and a SAVED at 6000 clears it until the next change.
     * Both start at 0, so a new service is unmodified until a status changes.
     */
    private boolean isModified ()
    {
        return (lastUpdated > lastSaved);
    }

    /**
     * Saves under currentFilename only when a status change came after the last confirmed save. It
     * is called when the active download count reaches zero and from onDestroy.
     */
    private void saveCurrentCache ()
    {
        if (isModified())
        {
            startSaving(currentFilename, currentMap);
        }
    }

    /**
     * Unlike saveCurrentCache, this saves whether or not anything changed.
     */
    final void saveToCache (String filename)
    {
        startSaving(filename, currentMap);
    }

    /**
     * Publishes the map in the static table under the filename so the saver service can find it by
     * name, then starts AudioCacheSaver with that name. A null or empty filename or a null map
     * does nothing, and a request for the filename already being saved is skipped until the saver
     * reports an outcome.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0
                && map != null)
        {
            if (! filename.equals(savingFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map must be in the table before the saver starts, since the saver receives
                // only the filename.
                putCacheMap(filename, map);
                intent.putExtra("com.exampleapp.music.extra.FILENAME",
                        filename);
                // Set before the service starts, so a second call for the same file returns early.
                savingFilename = filename;

                // ContextCompat uses startForegroundService on API 26 and later and startService
                // before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * CacheItem.empty() stands in for a missing map, so callers never get null from this path.
     */
    public final CacheItem getItem(String key)
    {
        return ((currentMap != null) ? currentMap.getItem(key) : CacheItem.empty());
    }

    public final boolean hasItem(String key)
    {
        return ((currentMap != null) && currentMap.containsItem(key));
    }

    public final boolean isItemReady(String key)
    {
        return ((currentMap != null) && currentMap.isReady(key));
    }

    /**
     * An empty string means no map or, going by the map, no stored path.
     */
    public final String getItemPath(String key)
    {
        return ((currentMap != null) ? currentMap.getItemPath(key) : "");
    }

    /**
     * The file of that name in the cache's directory.
     */
    public final String getCachedFilePath(String filename)
    {
        // The directory comes from AudioCacheMap.EMPTY_MAP rather than currentMap, so the result
        // is the same whichever cache file is loaded.
        return new File(AudioCacheMap.EMPTY_MAP.getDirectory(), filename).getPath();
    }

    /**
     * Returns true when a delete task was started, when the file was already gone, or when the
     * item has no path. An already missing file resets the item to READY and not cached.
     * Returns false when the checks below fail. A true result does not mean the file is gone yet;
     * the outcome arrives through the task callback as DELETED or ERROR.
     */
    public final boolean deleteItem(final String key)
    {
        boolean result = false;

        if (currentMap != null && key != null && key.length() > 0
                && currentMap.containsItem(key))
        {
            final AudioCacheMap map = currentMap;
            // The path is read once and captured, so the callback reports the path that was
            // actually deleted even if the item gets a new path later.
            final String path = currentMap.getItemPath(key);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                // Only a file that is still on disk needs a delete task; otherwise the item is
                // reset at once below.
                if (file.exists())
                {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // The map changes only after the task reports success, so a failed
                            // delete leaves the item's flag and status as they were. The map is
                            // the one the item was in, even if the service is gone by then.
                            if (deleted)
                            {
                                map.setCached(key, false);
                                map.setItemStatus(key, CacheItem.ItemState.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorFor(key,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // The result comes back through the callback above, not through this method's
                    // return value.
                    task.execute(path);
                    result = true;
                }
                else
                {
                    // The file is already gone, so the item is reset here directly and no DELETED
                    // broadcast is sent.
                    currentMap.setCached(key, false);
                    currentMap.setItemStatus(key, CacheItem.ItemState.READY);
                    result = true;
                }
            }
            else
                result = true;
        }

        return (result);
    }

    public final boolean downloadItem (String key)
    {
        return (downloadWithOptions(key, false, false, null));
    }

    /**
     * Returns true when the key is already downloading, when a cached file already exists (with an
     * ALREADY_IN_CACHE broadcast), or when a download was started. Returns false for a null or
     * empty key, a null map, or no network; the last also broadcasts ERROR. The autoplay flag and
     * intent go to the downloader and are fired later by the receiver that handles DOWNLOADED.
     */
    public final boolean downloadWithOptions (String key, boolean overwrite,
                                        boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        // Checked first so a repeated request for a key in flight neither starts a second download
        // nor raises activeDownloads.
        if (isPending(key))
            result = true;
        else
        {
            if (currentMap != null && key != null && key.length() > 0)
            {
                // Without overwrite, an existing file ends the request here; the item goes back to
                // READY and the service does not enter the foreground.
                if (!overwrite && currentMap.containsItem(key))
                {
                    String path = currentMap.getItemPath(key);
                    File file = new File(path);
                    if (file.exists())
                    {
                        currentMap.setItemStatus(key, CacheItem.ItemState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.exampleapp.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.exampleapp.music.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.exampleapp.music.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return true;
                    }
                }

                // NetworkChecker gets its context in onCreate.
                if (NetworkChecker.isConnected())
                {
                    Notification notification =
                            getDownloadNotification()
                                    .setContentText("")
                                    .build();
                    // Each increment here must be matched by exactly one decrement when a result
                    // for this key arrives, or the service stays in the foreground.
                    ++activeDownloads;
                    // The same notification id is later used for progress updates, so they replace
                    // this notification in place.
                    startForeground(R.id.audio_download_notification, notification);

                    // QUEUED is set before the path is allocated; the downloader's DOWNLOADING
                    // result later moves it on.
                    currentMap.setItemStatus(key, CacheItem.ItemState.QUEUED);
                    File dir = new File(currentMap.getDirectory());
                    // Creates the cache directory if needed; the result is not checked.
                    dir.mkdirs();
                    // The allocated path is stored in the map first, and TO_PATH below is read
                    // back from the map.
                    final String path = currentMap.allocatePath(key);
                    currentMap.setPath(key, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.exampleapp.music.extra.FROM_URI", key);
                    intent.putExtra("com.exampleapp.music.extra.TO_PATH",
                                currentMap.getItemPath(key));
                    intent.putExtra("com.exampleapp.music.extra.ACCEPT_HEADER",
                            "audio/*");
                    intent.putExtra("com.exampleapp.music.extra.AUTOPLAY",
                            autoplay);
                    // The file current at start travels with the download; when the result comes
                    // back the receiver compares it with currentFilename to decide whether the
                    // result belongs to the current map.
                    intent.putExtra("com.exampleapp.music.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    intent.putExtra("com.exampleapp.music.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        intent.putExtra("com.exampleapp.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cached-file check above is skipped.
                    intent.putExtra("com.exampleapp.music.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.exampleapp.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);

                    // Recorded after the start, so later calls for this key hit the isPending
                    // check at the top.
                    addPendingDownload(key);
                    result = true;
                }
                else
                    broadcastErrorFor(key, getString(R.string.error_no_network));
            }
        }

        return (result);
    }

    /**
     * Starts AudioCacheLoader for the filename. A null or empty name does nothing, and a file that
     * is already loading is not started again until the loader receiver clears loadingFilename.
     */
    final void loadCache (String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (! filename.equals(loadingFilename))
            {
                Intent intent = new Intent(this, com.SydaZo.music.AudioCacheLoader.class);
                intent.putExtra("com.exampleapp.music.extra.FILENAME",
                        filename);
                loadingFilename = filename;
                // A plain startService, unlike the saver, which is started as a foreground
                // service.
                startService(intent);

                // Clearing the queue entry stops the saver receiver from loading the same file a
                // second time.
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * When a map for the filename is already published, for instance by a finished load, it
     * becomes current with this service's callbacks and can first take in the entries of the old
     * current map. Otherwise an empty placeholder becomes current, is published, and a load is
     * started; the loader's LOADED for this file calls back here with merge set. currentFilename
     * changes in both cases.
     */
    final void switchToCacheFile (String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null)
        {
            // The map may have been built elsewhere, so both callbacks are attached again here.
            map.deleteCallback = deleteListener;
            map.eventCallback = cacheStatusListener;

            // If the published map is still the current one, as when a load left the placeholder
            // in the table, nothing is merged into itself.
            if (merge && currentMap != null && map != currentMap)
                map.merge(currentMap);

            currentMap = map;
        }
        else
        {
            currentMap = new AudioCacheMap(deleteListener);
            currentMap.eventCallback = cacheStatusListener;
            // Published before the load starts, so getCacheMap returns the placeholder while the
            // load is running.
            putCacheMap(filename, currentMap);
            loadCache(filename);
        }

        currentFilename = filename;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. Only-alert-once
     * keeps progress updates from sounding again, and ongoing keeps the user from dismissing it
     * while downloads run.
     */
    private NotificationCompat.Builder getDownloadNotification()
    {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return(notificationBuilder);
    }

    /**
     * Returns null for an empty or null key and before the table has been created.
     */
    public static AudioCacheMap getCacheMap (String key)
    {
        return ((key != null && key.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(key)
                : null);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Adding a key already present leaves one entry, so the DOWNLOADING result may add the key
     * again without harm.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Handles outcomes from AudioCacheUpdater, which records a download into a cache file that was
     * not current when it finished. SAVED fires autoplay and broadcasts DOWNLOADED to clients; all
     * three outcomes count the download down if its key is still pending. CANCELLED and ERROR are
     * not reported to clients.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();

            if ("com.exampleapp.music.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.exampleapp.music.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.exampleapp.music.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.exampleapp.music.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.exampleapp.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                // A cancelled PendingIntent throws here; the exception is ignored
                                // so the bookkeeping below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a key still in the pending set is counted down, so a download whose key
                    // the downloader receiver already removed is not counted twice.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Example: two downloads started give 2; the first result leaves 1 and
                        // changes nothing else; the second gives 0, so the cache is saved if
                        // modified and the foreground notification is removed.
                        if (activeDownloads <= 0)
                        {
                            // The clamp keeps the count from going negative if more results arrive
                            // than downloads were started.
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else

            if ("com.exampleapp.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.exampleapp.music.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else

            if ("com.exampleapp.music.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.exampleapp.music.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes for the save in progress. Each outcome clears savingFilename
     * and then starts any queued load; only SAVED records lastSaved, so after a cancelled or
     * failed save the cache still counts as modified.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String filename;
            String action = intent.getAction();

            if ("com.exampleapp.music.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
                // A result for a filename other than the one being saved, such as from an earlier
                // save, is ignored.
                if (filename != null && filename.equals(savingFilename))
                {
                    // This marks the cache clean: lastSaved is the time the save was confirmed.
                    lastSaved = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.exampleapp.music.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.exampleapp.music.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later startSaving for the same file is allowed.
                    savingFilename = "";

                    // A load deferred during the save starts only now that the save has ended.
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else

            if ("com.exampleapp.music.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // lastSaved is left as it was, so isModified stays true and the next save
                    // attempt writes the map.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else

            if ("com.exampleapp.music.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // broadcastError sends an empty FILE extra, so clients learn only that a save
                    // failed.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes in two modes chosen by the MERGE_AND_DELETE extra. A plain
     * load of the current file is adopted through switchToCacheFile. A merge load of another file
     * takes in the current entries, becomes current under the current filename, and its source
     * file is deleted and flagged as not found. Merge-mode errors are not reported to clients.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String filename;
            String action = intent.getAction();

            if ("com.exampleapp.music.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Set by the loader on merge loads; it selects which of the two modes below
                    // applies.
                    boolean merge = intent.getBooleanExtra("com.exampleapp.music.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge of the current file into itself is skipped.
                        if (! filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteCallback = deleteListener;
                                map.eventCallback = cacheStatusListener;
                                // merge is called on the loaded map, so the loaded object survives
                                // and takes in currentMap's entries in the way AudioCacheMap.merge
                                // defines.
                                if (map != currentMap && currentMap != null)
                                    map.merge(currentMap);
                                currentMap = map;
                                // Published under currentFilename, so the merged map now stands
                                // for the current file and a later save writes it under that name;
                                // currentFilename itself does not change.
                                putCacheMap(currentFilename, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the source cache file is expected.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The merged cache file is deleted; the result is ignored
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // After the flag is stored, the source entry leaves the table, so
                                // getCacheMap for that filename now returns null.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Marks the merged map modified, so the next saveCurrentCache
                                // writes it under the current filename.
                                lastUpdated = System.currentTimeMillis();
                                // Clients are told about the source filename that was merged in.
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Only a load of the current file is applied here; a LOADED for any
                            // other file changes nothing. Merging carries the entries of the
                            // placeholder map made by switchToCacheFile, and anything recorded in it
                            // while loading, into the loaded map.
                            switchToCacheFile(filename, true);

                            // The load is done, so a queued request for the same file is dropped.
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            lastUpdated = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so a new loadCache of this file is allowed again.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else

            if ("com.exampleapp.music.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
                // Only the cancellation of the load in progress is reported.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else

            if ("com.exampleapp.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
                // For a merge load, a missing file only gets its not-found flag and nothing is
                // broadcast; for a plain load of the file in progress an ERROR broadcast is sent.
                if (intent.getBooleanExtra("com.exampleapp.music.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else

            if ("com.exampleapp.music.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
                // Errors during merge loads are dropped without a broadcast, and loadingFilename
                // is left as it is for them.
                if (!intent.getBooleanExtra("com.exampleapp.music.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event carries the cache filename current when the
     * download started, and current is true when it still matches. An event updates currentMap
     * when current is true or currentMap.isReady(key) is true. A DOWNLOADED for a file that is not
     * current is also passed to AudioCacheUpdater so that file is updated.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String filename;
            String action = intent.getAction();

            filename = intent.getStringExtra("com.exampleapp.music.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as not current.
            boolean current = (filename != null && filename.equals(currentFilename));

            if ("com.exampleapp.music.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.exampleapp.music.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (current || currentMap.isReady(key))
                    {
                        String path = intent.getStringExtra("com.exampleapp.music.extra.TO_PATH");
                        currentMap.setItemStatus(key, CacheItem.ItemState.DOWNLOADING);
                        // Adding again is harmless because the pending collection is a set.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.exampleapp.music.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.exampleapp.music.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.exampleapp.music.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            else

            if ("com.exampleapp.music.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.exampleapp.music.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (current || currentMap.isReady(key))
                    {
                        String path = intent.getStringExtra("com.exampleapp.music.extra.TO_PATH");
                        currentMap.setCached(key, true);
                        currentMap.setItemStatus(key, CacheItem.ItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.exampleapp.music.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.exampleapp.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Taken before the key is removed below, because after removal isPending
                        // would return false and the count would not go down.
                        boolean pending = (current || isPending(key));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Clients are told even when this key was no longer pending.
                        broadcastDownloaded(key, path);

                        if (pending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the branch above updated currentMap.
                    if (! current)
                    {
                        // The download belongs to another cache file, so that file is updated instead
                        String path = intent.getStringExtra("com.exampleapp.music.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0)
                        {
                            // Targets AudioCacheUpdater by class with the SET_DOWNLOADED action
                            // and no data URI.
                            Intent updateIntent = new Intent("com.exampleapp.music.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, which the updater receiver reads from SAVED; the
                            // three extras set next override copied values of the same name.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.exampleapp.music.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updateIntent.putExtra("com.exampleapp.music.extra.KEY",
                                    key);
                            updateIntent.putExtra("com.exampleapp.music.extra.PATH",
                                    path);
                            // A foreground start, like the saver's, through ContextCompat.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            }
            else

            if ("com.exampleapp.music.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.exampleapp.music.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (current || currentMap.isReady(key))
                    {
                        // Both default to 0; with a total of 0, setProgress(0, 0, false) shows no
                        // progress bar.
                        long progress = intent.getLongExtra("com.exampleapp.music.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.exampleapp.music.extra.TOTAL_BYTES", 0);
                        String displayName = "";
                        String path = intent.getStringExtra("com.exampleapp.music.extra.TO_PATH");
                        if (path != null)
                        {
                            // Show only the file name part of the path
                            int slash = path.lastIndexOf('/');
                            if (slash < 0)
                                slash = path.lastIndexOf('\\');
                            // Example: "/data/cache/song.mp3" gives "song.mp3"; a path with
                            // neither separator is shown whole.
                            if (slash >= 0)
                                displayName = path.substring(slash + 1);
                            else
                                displayName = path;
                        }

                        Notification notification = getDownloadNotification()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // The same id as startForeground, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else

            if ("com.exampleapp.music.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.exampleapp.music.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (current|| currentMap.isReady(key))
                    {
                        // The status is set even when the key is not pending; only the count and
                        // pending set depend on the check below.
                        currentMap.setItemStatus(key, CacheItem.ItemState.CANCELLED);
                        if (current || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else

            if ("com.exampleapp.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.exampleapp.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || currentMap.isReady(key)) {
                        currentMap.setItemStatus(key, CacheItem.ItemState.ERROR);
                        // The downloader's message is preferred; without one, broadcastError sends
                        // an ERROR with an empty FILE extra.
                        String reason = intent.getStringExtra("com.exampleapp.music.extra.ERROR_MESSAGE");
                        if (reason != null && reason.length() > 0)
                            broadcastErrorFor(key, reason);
                        else
                            broadcastError();

                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return(new ServiceBinder<>(this));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before the receivers are registered below and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; before that, the builder's channel id
        // plays no part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The shared EMPTY_MAP is replaced so this service's callbacks are never attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP)
            currentMap = new AudioCacheMap(deleteListener);
        // Attached here so status changes on the initial map are broadcast and mark the cache
        // modified.
        currentMap.eventCallback = cacheStatusListener;

        // Each receiver is registered only if not already registered, so a second onCreate would
        // not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampleapp.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampleapp.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampleapp.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampleapp.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampleapp.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampleapp.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampleapp.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampleapp.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh registration starts with no save in progress.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampleapp.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampleapp.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampleapp.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampleapp.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);
            // A fresh registration starts with no load in progress.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampleapp.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampleapp.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampleapp.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is empty, while
     * DOWNLOAD and DELETE take the item key from FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String filename;
        String action = intent.getAction();

        if (action.equals("com.exampleapp.music.AudioCache.action.START"))
        {
        }
        else

        if (action.equals("com.exampleapp.music.AudioCache.action.SAVE_CACHE"))
        {
            filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED, for example lastUpdated 5000 and lastSaved 6000, the save is
            // skipped.
            boolean onlyIfModified = intent.getBooleanExtra("com.exampleapp.music.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfModified || isModified())
                saveToCache(filename);
        }
        else

        if (action.equals("com.exampleapp.music.AudioCache.action.LOAD_CACHE"))
        {
            filename = intent.getStringExtra("com.exampleapp.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        }
        else

        if (action.equals("com.exampleapp.music.AudioCache.action.SET_ITEM"))
        {
        }
        else

        if (action.equals("com.exampleapp.music.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.exampleapp.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.exampleapp.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.exampleapp.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.exampleapp.music.extra.AUTOPLAY_INTENT");
            downloadWithOptions(key, overwrite, autoplay, autoplayIntent);
        }
        else

        if (action.equals("com.exampleapp.music.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.exampleapp.music.extra.FROM_URI");
            deleteItem(key);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start request arrives.
        return(Service.START_NOT_STICKY);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return(true);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no helper result can touch the map while it is torn down
        // below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // It runs after the saver receiver is gone, so this instance never sees the SAVED result;
        // it must run before currentMap is cleared, since it saves that map.
        saveCurrentCache();

        // The map may still be held in the static table, so its callbacks are cleared to stop it
        // calling into the destroyed service.
        if (currentMap != null) {
            currentMap.eventCallback = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so clients know only that something failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapp.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapp.music.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this names the item and gives a reason.
     */
    final void broadcastErrorFor(String file, String reason)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapp.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapp.music.extra.ERROR_MESSAGE", reason);
        intent.putExtra("com.exampleapp.music.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished by the downloader or recorded by the updater, with the source
     * key and the local path.
     */
    final void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapp.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapp.music.extra.FROM_URI", from);
        intent.putExtra("com.exampleapp.music.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapp.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapp.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the filename tells clients which file it
     * was.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapp.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapp.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the map's delete callback and deleteItem's task callback.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapp.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapp.music.extra.FROM_URI", key);
        intent.putExtra("com.exampleapp.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is a no-op once onDestroy has cleared currentMap, as are setItemCached and
     * setItemProgress.
     */
    public final void setItemStatus(String key, CacheItem.ItemState status)
    {
        if (currentMap != null)
            currentMap.setItemStatus(key, status);
    }

    /**
     * Goes straight to the map; nothing here broadcasts the progress.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }
}
