package com.pelmetec.family;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an audio file's tags off the main thread and hands the TrackInfo, or null when the file has
 * no tags or can't be read, to the listener on the main thread.
 */
public class TrackInfoLoadTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoListener listener;

    public TrackInfoLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A local path is read as a file, an address with a scheme as a URI
            if (Uri.parse(files[0]).getScheme() == null) {
                retriever.setDataSource(files[0]);
            } else {
                // The overload with headers reads the string as a URI; the empty map adds no
                // request headers.
                retriever.setDataSource(files[0], new HashMap<String, String>());
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A file with no tags gives null rather than a TrackInfo of nulls.
            if (title == null && artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(title, artist, album, genre);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on every path, success or failure. release is declared to throw
            // IOException, so it must be caught here.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
