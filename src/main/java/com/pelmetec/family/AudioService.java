package com.pelmetec.family;

/**
 * The app's playback side. Only the hooks that the playlist managers call are here: they keep the
 * playlist that playback uses in step with the playlists loaded and expanded.
 */
public class AudioService {

    /**
     * The playlist that playback uses.
     */
    static volatile Playlist playlist;

    /**
     * A playlist was loaded: playback uses it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Volatile, and the last call wins, whether a load or an expansion.
        playlist = loaded;
    }

    /**
     * A playlist was expanded into a new one: playback uses the new one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
