package com.pelmetec.family;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: its id, title and text fields, and its tracks as the parallel arrays files, titles,
 * descriptions and trackTypes.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String copyright;
    public String category;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * Reads and writes a playlist file among the app's private files: a JSON object with the time
     * it was written and the playlist. Setting state to CANCELLED stops a read or write under way.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file read was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A loader to read a playlist with.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader to write that playlist with.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Copies in to out until the end, or until the loader is cancelled (false).
         */
        private boolean copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            return !isCancelled();
        }

        /**
         * Reads the file and sets timestamp; the playlist is then given by readPlaylist.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read as a playlist
         */
        public void readHeader(Context context, String filename) throws IOException {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                if (!copy(in, bytes)) {
                    return;
                }
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                timestamp = object.getLong("timestamp");
                playlist = fromJson(object.getJSONObject("playlist"));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist that readHeader read.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time.
         * @throws IOException when the file can't be written, or the write was cancelled
         */
        public void write(Context context, String filename) throws IOException {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            try {
                byte[] bytes = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", toJson(playlist)).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    if (!copy(new ByteArrayInputStream(bytes), out)) {
                        context.deleteFile(filename);
                        throw new InterruptedIOException("cancelled writing " + filename);
                    }
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("artwork", playlist.artwork)
                    .put("author", playlist.author).put("copyright", playlist.copyright)
                    .put("category", playlist.category).put("creator", playlist.creator).put("info", playlist.info)
                    .put("annotation", playlist.annotation).put("image", playlist.image);
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.files.length; i++) {
                tracks.put(new JSONObject().put("file", playlist.files[i]).put("title", playlist.titles[i])
                        .put("description", playlist.descriptions[i]).put("trackType", playlist.trackTypes[i]));
            }
            return object.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = object.optString("id", null);
            playlist.title = object.optString("title", null);
            playlist.description = object.optString("description", null);
            playlist.artwork = object.optString("artwork", null);
            playlist.author = object.optString("author", null);
            playlist.copyright = object.optString("copyright", null);
            playlist.category = object.optString("category", null);
            playlist.creator = object.optString("creator", null);
            playlist.info = object.optString("info", null);
            playlist.annotation = object.optString("annotation", null);
            playlist.image = object.optString("image", null);
            JSONArray tracks = object.getJSONArray("tracks");
            int count = tracks.length();
            playlist.files = new String[count];
            playlist.titles = new String[count];
            playlist.descriptions = new String[count];
            playlist.trackTypes = new String[count];
            for (int i = 0; i < count; i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.files[i] = track.getString("file");
                playlist.titles[i] = track.optString("title", null);
                playlist.descriptions[i] = track.optString("description", null);
                playlist.trackTypes[i] = track.optString("trackType", null);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from a base playlist's fields and tracks taken from resources.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends the tracks given by the parallel arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        private static String[] append(String[] tracks, String[] more) {
            String[] result = Arrays.copyOf(tracks, tracks.length + more.length);
            System.arraycopy(more, 0, result, tracks.length, more.length);
            return result;
        }

        /**
         * The playlist built.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.copyTextFields(this);
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Copies the text fields of the other playlist.
     */
    void copyTextFields(Playlist other) {
        description = other.description;
        artwork = other.artwork;
        author = other.author;
        copyright = other.copyright;
        category = other.category;
        creator = other.creator;
        info = other.info;
        annotation = other.annotation;
        image = other.image;
    }
}
