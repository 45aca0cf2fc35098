package com.pelmetec.family;

/**
 * One track of a playlist: its file (an address), title, description and track type.
 */
public class AudioItem {
    /**
     * The track type of an address that is a playlist of a stream (M3U or PLS); any other type is
     * an audio file.
     */
    static final String TYPE_STREAM = "stream";

    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The track of the playlist at that position.
     */
    static AudioItem fromPlaylist(Playlist playlist, int position) {
        // The playlist's arrays are parallel, one entry per position; a position out of range
        // throws.
        return new AudioItem(playlist.files[position], playlist.titles[position], playlist.descriptions[position],
                playlist.trackTypes[position]);
    }

    public boolean isStream() {
        // A null track type is not a stream.
        return TYPE_STREAM.equals(trackType);
    }
}
