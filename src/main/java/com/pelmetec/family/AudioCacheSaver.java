package com.pelmetec.family;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the cache registered under FILENAME to that file and broadcasts
 * SAVED, or ERROR when no cache is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.pelmetec.family.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Runs before the queued work, within the time the system allows after startForegroundService;
     * every start reuses the same id, so there is one notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of a service that works on cache files, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        // The channel id must match the channel AudioCacheService uses.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA_FILENAME);
        // No cache registered under the name gives ERROR and writes nothing.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // A failed write is only printed; the broadcast reports ERROR.
                e.printStackTrace();
            }
        }
        Intent intent = new Intent("com.pelmetec.family.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Both SAVED and ERROR carry the file name.
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
