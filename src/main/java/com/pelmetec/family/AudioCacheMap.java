package com.pelmetec.family;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by URI, at most maxSize of them: past that the least recently used item goes
 * and its downloaded file is deleted. A map is kept as a JSON file among the app's private files.
 */
public class AudioCacheMap {

    /**
     * With maxSize 0 an added item is evicted at once, so setters on EMPTY change nothing it keeps
     * and reads return empty values.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Tells of the file of an item that was evicted.
     */
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    CacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Map order is by access: get and put move an item to the end, so even isDownloaded and
     * getItem reorder it, while containsKey and iteration do not.
     */
    private final int maxSize;
    // In access order, so the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map from the app's private file of that name.
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file can't be read as a map
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // Loads with the default size, not the size it was saved with, and no delete listener. A
        // file of 5 entries read with a default of 3 evicts the first 2 while loading and deletes
        // their saved files, telling no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // The file lists the least recently used item first, so obtaining in file order
                // rebuilds the same access order.
                CacheItem item = map.obtain(object.getString("key"));
                item.filePath = object.getString("path");
                // An unknown state name throws IllegalArgumentException, which is wrapped below
                // like a JSON error.
                item.state = CacheItem.State.valueOf(object.getString("state"));
                item.bytes = object.getInt("bytes");
                item.saved = object.getBoolean("saved");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file of that name, least recently used item first.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("key", item.key).put("path", item.filePath)
                        .put("state", item.state.name()).put("bytes", item.bytes).put("saved", item.saved));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * The item of that URI, added when absent; adding one past maxSize evicts the least recently
     * used item.
     */
    private CacheItem obtain(String key) {
        // Callers hold the lock, except read, whose map no other thread can see yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new item is last, so it is evicted itself only when maxSize is 0 or less.
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > maxSize) {
                CacheItem evicted = eldest.next().getValue();
                eldest.remove();
                // Only a saved item with a path has its file deleted; others leave the map
                // silently.
                if (evicted.saved && evicted.filePath.length() > 0) {
                    File file = new File(evicted.filePath);
                    // A file already gone counts as deleted.
                    boolean success = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(evicted.key, evicted.filePath, success);
                    }
                }
            }
        }
        return item;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    synchronized CacheItem.State getState(String key) {
        // An absent key gives the empty item's state and is not added.
        return getItem(key).state;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A present item is the map's own, so changes made through it change the map without
        // taking the lock.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The URI whose file has that name, or "" when there is none.
     */
    synchronized String getKey(String filename) {
        for (CacheItem item : items.values()) {
            // Compares file names only, so paths in different folders with the same name match;
            // the least recently used match wins.
            if (item.filePath.length() > 0 && new File(item.filePath).getName().equals(filename)) {
                return item.key;
            }
        }
        return "";
    }

    synchronized void setState(String key, CacheItem.State state) {
        // Adds the item when absent, which can evict another; the listener hears only real changes
        // and runs while the lock is held.
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * Like all setters, this adds the item when absent and may evict the least recently used one.
     */
    synchronized void setFilename(String key, String path) {
        obtain(key).filePath = path;
    }

    synchronized void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    synchronized void setBytes(String key, int bytes) {
        obtain(key).bytes = bytes;
    }

    synchronized void setBytesAndState(String key, int bytes, CacheItem.State state) {
        // Bytes come first so a status listener already sees the new count.
        setBytes(key, bytes);
        setState(key, state);
    }

    /**
     * A new path in the cache directory for the file of that URI, with the URI's file extension.
     */
    String createFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    /**
     * The app's own music folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelmetec.family/files/Music").getPath();
    }

    /**
     * Adds the entries of the other map that this one lacks.
     */
    synchronized void merge(AudioCacheMap other) {
        // Holds both locks, this map's first. Items this map already has keep their own values;
        // copies go in the other map's order, and each can evict this map's items and delete their
        // files.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                if (!items.containsKey(item.key)) {
                    CacheItem copy = obtain(item.key);
                    copy.filePath = item.filePath;
                    copy.state = item.state;
                    copy.bytes = item.bytes;
                    copy.saved = item.saved;
                }
            }
        }
    }
}
