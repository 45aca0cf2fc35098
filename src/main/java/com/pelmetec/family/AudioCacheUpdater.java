package com.pelmetec.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records a finished download in a cache file other than the current
 * one: SET_DOWNLOADED marks KEY as downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map), writes that file and broadcasts SAVED with the
 * request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.pelmetec.family.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "com.pelmetec.family.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action, or none, is ignored and nothing is broadcast.
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.pelmetec.family.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_KEY);
        Intent intent = new Intent("com.pelmetec.family.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The registered map comes first so the map in memory and the file agree.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and saved are set before the state, so a status listener sees a complete item.
            cache.setFilename(key, request.getStringExtra("com.pelmetec.family.extra.PATH"));
            cache.setSaved(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            cache.write(this, filename);
            intent = new Intent("com.pelmetec.family.AudioCacheUpdater.broadcast.SAVED");
            // Copies all the request's extras, so SAVED carries KEY, PATH and
            // AUDIO_CACHE_FILENAME.
            intent.putExtras(request);
        } catch (IOException e) {
            e.printStackTrace();
            // ERROR carries only KEY.
            intent.putExtra(EXTRA_KEY, key);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
