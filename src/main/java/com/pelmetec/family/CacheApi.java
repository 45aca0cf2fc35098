package com.pelmetec.family;

import android.app.PendingIntent;

/**
 * The audio download cache as its clients use it, through a bound AudioCacheService.
 */
public interface CacheApi {

    /**
     * Hears each change of an item's state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean hasFile(String fromUri);

    String getFilePath(String fromUri);

    String getItemKey(String filename);

    void setItemBytes(String fromUri, int bytes);

    void setItemStatus(String fromUri, CacheItem.State state);

    void setItemSaved(String fromUri, boolean isSaved);

    void setItemStatusWithBytes(String fromUri, int bytes, CacheItem.State state);

    String getCacheDirectory();

    void switchAudioCache(String filename);

    void mergeCacheFile(String key);
}
