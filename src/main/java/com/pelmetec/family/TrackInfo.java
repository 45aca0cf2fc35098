package com.pelmetec.family;

import android.content.Context;

/**
 * The title, artist, album and genre read from an audio file's tags.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    /**
     * A field is null when the file lacks that tag; TrackInfoLoadTask builds one only when at
     * least one field is set.
     */
    public TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * The text of a track info dialog: each filled value on a line of its own after its label
     * (a string resource); an empty one is left out.
     */
    static String describe(Context context, int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        // Labels and values pair by index, so values needs at least labels.length items; extra
        // values are ignored. ("Song", null, "Hits") gives two lines, the title and album ones.
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(context.getString(labels[i])).append(": ").append(values[i]);
            }
        }
        return text.toString();
    }
}
