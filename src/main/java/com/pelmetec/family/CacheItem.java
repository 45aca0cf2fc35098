package com.pelmetec.family;

/**
 * One cached audio file: its URI (the key), the path of its file, its state, its byte count and
 * whether its file is saved.
 */
public class CacheItem {

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String filePath = "";
    public State state = State.READY;
    public int bytes;
    public boolean saved;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item of an unknown URI.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
