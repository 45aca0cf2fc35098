/*
 * Runs as an Android service that keeps a map of audio cache items keyed by source URI, passes
 * downloads to a separate downloader service, and writes or reads that map through saver and
 * loader services, each identified by a cache filename. The results come back as local broadcasts.
 * Four inner receivers catch them, update item states, re-announce the events under this service's
 * own action names and count finished transfers down. An active-download counter and a set of
 * pending URIs, shared by the public methods and the receivers, keep the service in foreground
 * while transfers run. When the counter reaches zero, the map is saved if it changed and
 * foreground mode ends. A static registry maps cache filenames to maps, so switching between files
 * can reuse a map that is already loaded.
 */
package com.pelmetec.family;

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
 * Each CacheApi method works on the map held in cache. When cache is null, which is the case after
 * onDestroy, the method falls back to an empty string, false or CacheItem.empty(). The broadcast
 * helpers use the manager that onCreate sets up, so they need onCreate to have run first.
 */
public class AudioCacheService extends Service implements CacheApi {

    /**
     * Default cache size
     * @return 1024
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Register a cache with a key (filename) (silently fails if key is null/empty).
     * @param key the filename to use as the registry key
     * @param cacheMap the AudioCacheMap to register (if null, the existing entry is removed)
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        // The registry is created on the first call with a usable key. Because it is static, its
        // entries outlast any single service instance for as long as the class stays loaded. For
        // example, registerCache("a.cache", map) stores the map, and a later
        // registerCache("a.cache", null) drops it again.
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(key, cacheMap);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Get a registered cache.
     * @param key the filename used as the registry key
     * @return the AudioCacheMap, or null if silently failing because key is null/empty or if cache is not registered
     */
    public static AudioCacheMap getCache(String key) {
        // A registry that was never created means nothing was ever registered, so this returns
        // null just as it does for an unknown key.
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    /**
     * Stores the flag as boolean "notfound_" + key in the private preferences named
     * "AudioCacheService", the same name and prefix that mergeCacheFile reads. For a key
     * "old.cache" the preference is "notfound_old.cache" = true. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    String notFoundKey = "notfound_" + key;
                    sharedPreferencesEditor.putBoolean(notFoundKey, true);
                    sharedPreferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Returns the last path segment, accepting either '/' or '\' as separator.
     */
    private static String getFilenameFromPath(String path) {
        // A null path gives "". A path with no separator comes back unchanged, and a trailing
        // separator gives "". The backslash is only looked for when there is no '/', so
        // "dir\\song.mp3" gives "song.mp3", but "a/b\\c.mp3" splits at the slash and gives
        // "b\\c.mp3".
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * @see CacheApi#downloadFile(String)
     * @param fromUri the audio file to download (cannot be null or zero-length)
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        // Equivalent to download(fromUri, false, false, null): an existing cached file is used,
        // and nothing is sent when the download finishes.
        return download(fromUri, false, false, null);
    }

    /**
     * @see CacheApi#download(String, boolean, boolean, PendingIntent)
     * @param fromUri the uri of the audio file to download (cannot be null or zero-length)
     * @param overwrite true to always download (overwriting existing), false to use existing (if available)
     * @param autoplay true to send the autoplay intent once the file has downloaded
     * @param autoplayIntent optional PendingIntent to send when the file has downloaded
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is still in pendingDownloads has already been handed to the downloader.
        // Returning here, before the foreground step, means a repeated request neither starts a
        // second transfer nor raises activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        // Foreground mode starts before the network and cache checks, so a notification is shown
        // even for requests that end up as cache hits or return false; those are counted down
        // again before they return.
        NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
        startForegroundNotification(builder.build());
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cache hit needs three things: overwrite is false, the map marks the URI as
            // downloaded, and the file really exists on disk. If the map says downloaded but the
            // file is gone, the request falls through and downloads the file again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // The item goes back to READY and listeners get ALREADY_IN_CACHE with the
                    // stored path. No transfer starts, so the foreground count is given back
                    // before returning true.
                    cache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    countDownActiveDownloads();
                    return true;
                }
            }
            // Without a network, as with a null map or an empty URI, the method skips to the end,
            // gives back the foreground count and returns false.
            if (NetworkChecker.isAvailable()) {
                // The item is set to QUEUED before the downloader starts so that cancelDownload,
                // which only acts on QUEUED or DOWNLOADING items, can cancel it right away.
                cache.setState(fromUri, CacheItem.State.QUEUED);
                File downloadDirectory = new File(cache.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                downloadDirectory.mkdirs();
                String toPath = cache.createFilename(fromUri);
                cache.setFilename(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelmetec.family.extra.FROM_URI", fromUri);
                // The target path is read back through getFilePath after setFilename instead of
                // using toPath directly, so the downloader writes to the same path the map reports
                // afterwards.
                intent.putExtra("com.pelmetec.family.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.pelmetec.family.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelmetec.family.extra.AUTOPLAY", autoplay);
                // The request is tagged with the cache file in use now. FileDownloaderReceiver
                // compares this tag with currentAudioFile to decide whether the result belongs to
                // the live map or must go to AudioCacheUpdater for another cache file.
                intent.putExtra("com.pelmetec.family.extra.AUDIO_CACHE_FILENAME", currentAudioFile);
                intent.putExtra("com.pelmetec.family.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pelmetec.family.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.pelmetec.family.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelmetec.family.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI is marked pending only once the downloader service has been started. The
                // receivers use this mark to decide whether a result counts the foreground counter
                // down.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached when the map is null, the URI is empty or there is no network. No transfer was
        // started, so the foreground increment made above is undone.
        countDownActiveDownloads();
        return false;
    }

    @Override
    public final boolean deleteCachedFile(String fromUri) {
        // Returns true whenever the map marks the URI as downloaded, even if the path is empty or
        // the background delete fails later. The outcome is reported afterwards as a DELETED or
        // ERROR broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean isCached = cache.isDownloaded(fromUri);
            if (isCached) {
                final String toPath = cache.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        // The callback clears the saved flag, resets the item to READY and
                        // announces DELETED. If deletion fails, it sends an ERROR broadcast keyed
                        // by the URI, with the formatted unable_to_delete_file message.
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cache.setSaved(fromUri, false);
                                    cache.setState(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, toPath);
                                    broadcastErrorMessage(fromUri, message);
                                }
                            }
                        }).execute(toPath);
                    } else {
                        // The file is already gone, so only the map is updated and no DELETED
                        // broadcast is sent.
                        cache.setSaved(fromUri, false);
                        cache.setState(fromUri, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled; in any other state the call does
        // nothing. The item does not change here. FileDownloader's later CANCELLED broadcast sets
        // it to CANCELLED and counts the transfer down.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State state = cache.getState(fromUri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.pelmetec.family.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pelmetec.family.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelmetec.family.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pelmetec.family.extra.AUDIO_CACHE_FILENAME", currentAudioFile);
                startService(intent);
            }
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean hasFile(String fromUri) {
        // Only the map's downloaded flag is checked, not the file on disk. download(), by
        // contrast, also checks that the file exists before treating it as a cache hit.
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemKey(String filename) {
        if (cache != null) {
            // Reverse lookup: goes from a stored filename to the URI key the map keeps it under.
            return cache.getKey(filename);
        }
        return "";
    }

    @Override
    public final void setItemBytes(String fromUri, int bytes) {
        if (cache != null) {
            cache.setBytes(fromUri, bytes);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.State state) {
        // State changes made through the map may reach statusListener, which marks the cache as
        // changed. Calls made after onDestroy are silently dropped because the map is null.
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    @Override
    public final void setItemSaved(String fromUri, boolean isSaved) {
        if (cache != null) {
            cache.setSaved(fromUri, isSaved);
        }
    }

    @Override
    public final void setItemStatusWithBytes(String fromUri, int bytes, CacheItem.State state) {
        if (cache != null) {
            cache.setBytesAndState(fromUri, bytes, state);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty string after onDestroy, when there is no map to ask.
        if (cache == null) {
            return "";
        }
        return cache.getDirectory();
    }

    @Override
    public final void switchAudioCache(String filename) {
        // filename must not be null, and an empty name is ignored. When a current file exists, its
        // map is registered and saved under that name before the switch, so the map can be found
        // again through the registry.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentAudioFile)) {
                    // Already in use, ignore
                    return;
                }
                if (currentAudioFile != null && currentAudioFile.length() > 0) {
                    registerCache(currentAudioFile, cache);
                    saveAudioCache(currentAudioFile);
                } else {
                    // No file was chosen yet, so items collected in the unnamed map are carried
                    // into the new file's map instead of being thrown away.
                    switchToFile(filename, true);
                    return;
                }
            }
            // Also reached when the map is null: the new file gets its registered map or a fresh
            // one, with nothing merged.
            switchToFile(filename, false);
        }
    }

    @Override
    public final void mergeCacheFile(String key) {
        // key must not be null. A key flagged by markNotFound, after an earlier merge or a missing
        // file, is skipped, and so is the file in use. Otherwise the loader runs with
        // MERGE_AND_DELETE, and its result is handled in the merge branch of
        // AudioCacheLoaderReceiver.
        if (key.length() > 0) {
            boolean isNotFound = false;
            if (key.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    String notFoundKey = "notfound_" + key;
                    isNotFound = sharedPreferences.getBoolean(notFoundKey, false);
                }
            }
            if (!isNotFound && !key.equals(currentAudioFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelmetec.family.extra.FILENAME", key);
                intent.putExtra("com.pelmetec.family.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast sent here and every receiver registration goes through this
     * manager, so these events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns deletions the map reports into the same DELETED or ERROR broadcasts that
     * deleteCachedFile sends, keyed by the item key.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * The map in use. switchToFile and the merge branch of the loader receiver replace it, and
     * onDestroy sets it to null, which every CacheApi method checks for.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each broadcast helper builds a new intent with an action under the AudioCache.broadcast
     * namespace and the default category. This one reports a finished download with the URI and
     * the saved path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelmetec.family.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelmetec.family.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancel and load events for cache files carry only FILENAME, while item events carry FROM_URI
     * and TO_PATH.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage but with an empty FILE and no
     * ERROR_MESSAGE. Listeners can tell the bare form apart by the missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pelmetec.family.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelmetec.family.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name, for example "DOWNLOADED", so receivers compare strings,
     * not enum values.
     */
    private void broadcastStatusChange(String key, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.STATUS", state.name());
        intent.putExtra("com.pelmetec.family.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelmetec.family.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelmetec.family.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmetec.family.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map that becomes current. Besides broadcasting STATUS_CHANGE, it forwards
     * the change to listener when one is set.
     */
    private CacheApi.StatusListener statusListener = new CacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            // Any status change marks the cache as modified since the last save
            lastLoadTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A static map from cache filename to loaded map, shared by all service instances. It is
     * filled by registerCache and emptied entry by entry on removal or after a merge.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private CacheApi.StatusListener listener;
    /**
     * An empty value means no cache file has been chosen yet. switchAudioCache uses that to merge
     * instead of replace.
     */
    private String currentAudioFile = "";
    /**
     * Names a file whose load waits for the save in progress. Each saver result starts the load
     * and clears the name, and startLoader clears it when it loads that file directly.
     */
    private String queuedAudioFile = "";
    /**
     * Names the cache file whose save is running. startSaver refuses a second save of the same
     * name until a saver result clears it.
     */
    private String pendingSaveFile;
    /**
     * Names the cache file being loaded. startLoader refuses to start the same file again until a
     * loader result clears it.
     */
    private String loadingFile;

    /**
     * Stamped when a file loads or merges and on every item status change. isCacheStale compares
     * it with lastSaveTime.
     */
    private long lastLoadTime;
    private long lastSaveTime;

    /**
     * URIs handed to the downloader whose final result has not arrived yet. The set is created on
     * demand and set back to null once emptied.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts foreground requests. It goes up once per download() call that passes the pending
     * check and down when a request ends, and is clamped at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private void startForegroundNotification(Notification notification) {
        // Every call to download() passes through here before any early return. A request that
        // starts no transfer is counted down again in download(); the receivers count down the
        // others and clamp the counter at zero.
        activeDownloads++;
        // The foreground notification uses the same id that PROGRESS updates later post to, so
        // progress replaces this notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The receivers repeat this logic inline. Reaching zero saves the map only if it changed, then
     * leaves foreground mode and removes the notification.
     */
    private void countDownActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * One builder is created lazily and reused. Callers set content text and progress on it, so a
     * value stays until someone overwrites it. The "audio_cache" channel it uses is created in
     * onCreate on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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
     * ArraySet keeps one entry per URI, so adding the same URI twice, from download() and from a
     * DOWNLOADING broadcast, is harmless.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A null URI or a missing set both count as not pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);
        // An unregistered file gets a fresh empty map, or with merge keeps the current map, which
        // is registered at once and filled asynchronously. The loader's LOADED broadcast then
        // calls switchToFile again, and that call merges it into the loaded map.
        if (cacheMap == null) {
            if (!merge) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // The listeners are bound again because onDestroy clears them from the map, and the
            // map may stay in the registry after the instance that owned it has gone.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // Merging happens only when asked and only when the registered map is a different
            // object. In that case the entries of the map in use are merged into the registered
            // map, which then takes over.
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // Set in every branch. The loader's LOADED handling only accepts the file named here, so
        // it must be set before that broadcast arrives.
        currentAudioFile = filename;
    }

    /**
     * Skips the save when nothing changed since the last successful save, which avoids a saver run
     * each time the download counter reaches zero.
     */
    private void saveCurrentCache() {
        if (isCacheStale()) {
            startSaver(currentAudioFile, cache);
        }
    }

    /**
     * Example: a status change at 5000 ms sets lastLoadTime to 5000, and the last save was at
     * 3000, so the cache is stale. A saver SAVED result at 6000 sets lastSaveTime to 6000 and
     * clears it. A file that has just loaded also counts as stale until it is saved.
     */
    private boolean isCacheStale() {
        return (lastLoadTime > lastSaveTime);
    }

    /**
     * Saves without the staleness check. switchAudioCache and the SAVE_CACHE action use it when a
     * save has to happen whatever changed.
     */
    private void saveAudioCache(String filename) {
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Example: two saves of "a.cache" sent before its SAVED result arrives; the second is
        // ignored because pendingSaveFile is still "a.cache". A save for a different name replaces
        // pendingSaveFile.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, and the map is registered under that name just
            // before, so the registry holds the right map for that name when the save starts.
            registerCache(filename, cache);
            intent.putExtra("com.pelmetec.family.extra.FILENAME", filename);
            pendingSaveFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename) {
        // A load already running for the same name is not started again. A file loaded directly is
        // no longer waiting, so its entry in queuedAudioFile is dropped.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelmetec.family.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedAudioFile)) {
                queuedAudioFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a binder wrapped around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast helper use this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8.0 and higher the notification channel needs to be created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The map may have been cleared or set to the shared EMPTY map, and neither may be used as
        // a live map, so a fresh one is created.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only once per instance, guarded by its null field.
        // Registering the saver and loader receivers also resets the matching in-progress name, so
        // no stale name blocks a new save or load.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelmetec.family.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelmetec.family.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelmetec.family.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelmetec.family.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelmetec.family.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelmetec.family.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelmetec.family.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelmetec.family.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelmetec.family.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelmetec.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelmetec.family.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelmetec.family.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelmetec.family.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelmetec.family.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelmetec.family.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so late results can no longer touch the map. A
        // save started below therefore reports SAVED to no receiver of this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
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
        // Save cache if changed
        saveCurrentCache();
        // The listeners are taken off because the map can stay in the static registry after this
        // instance is gone. Setting cache to null then makes every CacheApi call return its
        // fallback.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must not be null. Unknown actions fall through and do nothing.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.pelmetec.family.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (intentAction.equals("com.pelmetec.family.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
            // Without a FILENAME extra, the cache file in use is saved. If there is none, the key
            // stays empty and startSaver ignores the request.
            if (key == null || key.length() == 0) {
                if (currentAudioFile != null && currentAudioFile.length() > 0) {
                    key = currentAudioFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelmetec.family.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED set to true saves only a stale cache. Left out or false, it saves
            // whatever changed.
            if (!onlyIfChanged || isCacheStale()) {
                saveAudioCache(key);
            }
        } else if (intentAction.equals("com.pelmetec.family.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentAudioFile != null && currentAudioFile.length() > 0) {
                    key = currentAudioFile;
                }
            }
            // If the key is still empty, startLoader ignores it. A load for the name already
            // loading is not started again.
            startLoader(key);
        } else if (intentAction.equals("com.pelmetec.family.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled here
        } else if (intentAction.equals("com.pelmetec.family.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map directly onto download()'s parameters. OVERWRITE and
            // AUTOPLAY default to false, and a missing AUTOPLAY_INTENT gives null.
            download(intent.getStringExtra("com.pelmetec.family.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pelmetec.family.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelmetec.family.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.pelmetec.family.extra.AUTOPLAY_INTENT"));
        } else if (intentAction.equals("com.pelmetec.family.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.pelmetec.family.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, unless
        // start requests are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Results for any file other than pendingSaveFile are ignored. All three outcomes clear the
     * pending save and then start a load that was waiting for it, so such a load runs whether the
     * save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelmetec.family.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Only a successful save moves lastSaveTime forward, which makes isCacheStale
                    // false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    pendingSaveFile = "";
                    if (queuedAudioFile != null && queuedAudioFile.length() > 0) {
                        startLoader(queuedAudioFile);
                        queuedAudioFile = "";
                    }
                }
            } else if ("com.pelmetec.family.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedAudioFile != null && queuedAudioFile.length() > 0) {
                        startLoader(queuedAudioFile);
                        queuedAudioFile = "";
                    }
                }
            } else if ("com.pelmetec.family.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedAudioFile != null && queuedAudioFile.length() > 0) {
                        startLoader(queuedAudioFile);
                        queuedAudioFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two flows. The merge flow, started by mergeCacheFile, folds another cache file into
     * the live map. The normal flow accepts a load only for currentAudioFile. CANCELLED, and
     * FILE_NOT_FOUND or ERROR outside a merge, clear loadingFile only when it names the reported
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelmetec.family.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelmetec.family.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentAudioFile)) {
                            // If no map is registered under the loaded filename, nothing is
                            // merged, nothing is deleted and no LOADED broadcast is sent.
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteListener = deleteListener;
                                    otherCache.statusListener = statusListener;
                                    if (otherCache != cache && cache != null) {
                                        // The direction matters: entries of the live map are
                                        // merged into the loaded map, and the loaded map then
                                        // becomes the live map and is registered under the current
                                        // file's name.
                                        otherCache.merge(cache);
                                    }
                                    cache = otherCache;
                                    registerCache(currentAudioFile, cache);
                                }
                                // The merged cache file is no longer needed
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Do nothing!
                                        }
                                    }).execute(path);
                                }
                                // Flagging the file keeps later mergeCacheFile calls from loading
                                // it again, and removing its registry entry frees the old map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentAudioFile)) {
                        // Adopts the map registered under this filename and, if it differs from
                        // the live map, merges the live map's entries into it. The load counts as
                        // a change, so the next count-down to zero saves it.
                        switchToFile(filename, true);
                        if (filename.equals(queuedAudioFile)) {
                            queuedAudioFile = "";
                        }
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.pelmetec.family.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.pelmetec.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelmetec.family.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.pelmetec.family.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelmetec.family.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelmetec.family.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without flagging the file, so a later
                // mergeCacheFile call tries it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * isCurrentCache is computed once per broadcast from the tag download() put on the request.
     * Each state update below needs either that tag or the URI being in the live map. Each intent
     * has one action, so at most one of the separate if blocks runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.pelmetec.family.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentAudioFile);
            if ("com.pelmetec.family.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelmetec.family.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.pelmetec.family.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // The URI is marked pending so that a repeated download request returns
                        // early and the final result for it counts down the active downloads.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("com.pelmetec.family.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelmetec.family.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Decided before the URI leaves pendingDownloads, because isPending would
                    // return false once it has been removed.
                    boolean decrementActiveDownloads = isCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.pelmetec.family.extra.TO_PATH");
                        // Marks the file as saved and DOWNLOADED before sending autoplay and the
                        // DOWNLOADED broadcast, so listeners that react to either see a finished
                        // item. A PendingIntent that has been cancelled is ignored.
                        cache.setSaved(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.pelmetec.family.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelmetec.family.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException se) {
                                    // Do nothing
                                }
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                    }
                    if (decrementActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrentCache) {
                        // Copies every extra of the downloader's broadcast, including AUTOPLAY and
                        // AUTOPLAY_INTENT, then sets the cache filename, KEY and PATH. The URI was
                        // already removed from pendingDownloads above, so the updater's later
                        // SAVED result takes the branch that only broadcasts DOWNLOADED.
                        String path = intent.getStringExtra("com.pelmetec.family.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.pelmetec.family.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.pelmetec.family.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updaterIntent.putExtra("com.pelmetec.family.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.pelmetec.family.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.pelmetec.family.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelmetec.family.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        // Missing extras default to 0, and NotificationCompat treats a maximum of
                        // 0 with indeterminate false as having no progress bar. Example: 3,000,000
                        // of 6,000,000 bytes shows a half-filled bar, with the file name from
                        // TO_PATH as the text.
                        long progressBytes = intent.getLongExtra("com.pelmetec.family.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.pelmetec.family.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.pelmetec.family.extra.TO_PATH");
                        String filename = path != null ? getFilenameFromPath(path) : "";
                        NotificationCompat.Builder builder = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();
                        // Posting under the foreground notification's id updates that notification
                        // in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.pelmetec.family.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelmetec.family.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.CANCELLED);
                    }
                    // The URI leaves pendingDownloads only when the result counts, that is, when
                    // it was tagged with the current file or still pending.
                    boolean decrementActiveDownloads = isCurrentCache || isPending(fromUri);
                    if (decrementActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.pelmetec.family.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelmetec.family.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        // An ERROR with a message is broadcast keyed by the URI. Without a message
                        // the bare ERROR broadcast is used, and it names no file.
                        cache.setState(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.pelmetec.family.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else  {
                            broadcastError();
                        }
                    }
                    boolean decrementActiveDownloads = isCurrentCache || isPending(fromUri);
                    if (decrementActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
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

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Results are keyed by the KEY extra. The foreground counter drops only if
     * the URI is still pending, and it usually is not, because FileDownloaderReceiver removes it
     * first.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelmetec.family.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelmetec.family.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.pelmetec.family.extra.PATH");
                    // Autoplay is sent here from the extras that FileDownloaderReceiver copied
                    // into the updater request, so downloads for other cache files can still start
                    // playback.
                    boolean autoplay = intent.getBooleanExtra("com.pelmetec.family.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.pelmetec.family.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Do nothing
                            }
                        }
                    }
                    boolean decrementActiveDownloads = isPending(fromUri);
                    if (decrementActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Both branches broadcast DOWNLOADED. The pending branch also removes the
                        // URI and counts the transfer down, saving the live map and leaving
                        // foreground mode when the counter reaches zero.
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.pelmetec.family.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelmetec.family.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancellation and failure in the updater send no broadcast of their own. They
                    // only give back the foreground count when the URI is still pending.
                    boolean decrementActiveDownloads = isPending(fromUri);
                    if (decrementActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelmetec.family.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelmetec.family.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean decrementActiveDownloads = isPending(fromUri);
                    if (decrementActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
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
