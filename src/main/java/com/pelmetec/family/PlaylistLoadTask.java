package com.pelmetec.family;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the playlist (M3U or PLS) at a stream's address, over HTTP or from a file, and hands its
 * entries to the listener on the main thread. A failure calls onError with the address and a
 * status: -1 when the address can't be read, -3 when it holds no playlist, -2 when the task was
 * cancelled. After -1 or -3 the listener then gets LoadResult.EMPTY.
 */
public class PlaylistLoadTask extends AsyncTask<String, Void, LoadResult> {

    public interface PlaylistListener {
        void onLoaded(LoadResult result);

        void onError(String address, int status);
    }

    static final int STATUS_UNREADABLE = -1;
    static final int STATUS_CANCELLED = -2;
    static final int STATUS_NOT_A_PLAYLIST = -3;

    private final PlaylistListener listener;
    private volatile String address;
    private volatile int status;

    public PlaylistLoadTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... addresses) {
        address = addresses[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A null scheme means a bare path, which is read as a file; any address with a scheme is
        // opened as a URL.
        try (InputStream in = Uri.parse(address).getScheme() == null
                ? new FileInputStream(address) : new URL(address).openStream()) {
            byte[] buffer = new byte[8192];
            // isCancelled is checked before each read, so a cancel stops the transfer within one 8
            // KB chunk.
            for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        } catch (IOException e) {
            status = STATUS_UNREADABLE;
            return null;
        }
        List<LoadResult.Entry> entries = parse(bytes.toString());
        if (entries.isEmpty()) {
            status = STATUS_NOT_A_PLAYLIST;
            return null;
        }
        return new LoadResult(entries);
    }

    /**
     * The entries of an M3U or PLS playlist; none for an HTML page.
     */
    static List<LoadResult.Entry> parse(String text) {
        List<LoadResult.Entry> entries = new ArrayList<>();
        String trimmed = text.trim();
        // Text that starts with '<' is taken for an HTML page, so it gives no entries and the task
        // reports -3.
        if (trimmed.startsWith("<")) {
            return entries;
        }
        boolean pls = trimmed.toLowerCase(Locale.ROOT).startsWith("[playlist]");
        // PLS: FileN and TitleN by their number N
        Map<String, String> files = new LinkedHashMap<>();
        Map<String, String> titles = new LinkedHashMap<>();
        String title = null;
        for (String rawLine : text.split("\r?\n")) {
            String line = rawLine.trim();
            int equals = line.indexOf('=');
            // The key is empty when a line has no '=' or starts with one, so such a line never
            // matches the PLS branches.
            String key = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.ROOT) : "";
            if (pls && key.startsWith("file")) {
                files.put(key.substring(4), line.substring(equals + 1).trim());
            } else if (pls && key.startsWith("title")) {
                titles.put(key.substring(5), line.substring(equals + 1).trim());
            } else if (!pls && line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                // The EXTINF title is the text after the first comma. It is used only for the next
                // address line and is cleared after it.
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                entries.add(new LoadResult.Entry(line, title));
                title = null;
            }
        }
        // PLS entries come in the order their FileN lines first appeared. A repeated N keeps its
        // place but takes the later address, and a FileN with no TitleN gets a null title.
        for (Map.Entry<String, String> file : files.entrySet()) {
            entries.add(new LoadResult.Entry(file.getValue(), titles.get(file.getKey())));
        }
        return entries;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null) {
            listener.onLoaded(result);
        } else {
            // onError comes before the EMPTY result, so the listener has the status when the empty
            // list arrives.
            listener.onError(address, status);
            listener.onLoaded(LoadResult.EMPTY);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so the listener gets only this error. The
        // address is null if the task was cancelled before doInBackground set it.
        listener.onError(address, STATUS_CANCELLED);
    }
}
