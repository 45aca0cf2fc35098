package com.pelmetec.family;

/**
 * Hears the track info read for an audio file: null when the file has no tags or can't be read.
 */
public interface TrackInfoListener {
    /**
     * Called on the main thread; trackInfo may be null.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
