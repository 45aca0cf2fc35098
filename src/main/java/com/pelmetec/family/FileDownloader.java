package com.pelmetec.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP, FROM_URI to TO_PATH, and reports with local broadcasts
 * that carry the request's extras. A cancel is handled on the main thread when it arrives, so it
 * reaches the download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.pelmetec.family.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.pelmetec.family.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.pelmetec.family.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.pelmetec.family.extra.TIMESTAMP";

    /**
     * The time of the latest cancel of each URI: requests made until then are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is queued too, so the service stops once the queue is empty; it does nothing there
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        File file = new File(request.getStringExtra("com.pelmetec.family.extra.TO_PATH"));
        broadcast(request, "DOWNLOADING");
        String errorMessage = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra("com.pelmetec.family.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.pelmetec.family.extra.UNACCEPTABLE_MIME_TYPES");
            if (responseCode >= 400) {
                errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage();
            } else if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                errorMessage = "Unacceptable content type " + contentType;
            } else {
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int count; !(cancelled = isCancelled(request)) && (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        Intent progress = broadcastIntent(request, "PROGRESS");
                        progress.putExtra("com.pelmetec.family.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.pelmetec.family.extra.TOTAL_BYTES", totalBytes);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            }
        } catch (IOException e) {
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (cancelled || errorMessage != null) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        if (cancelled) {
            broadcast(request, "CANCELLED");
        } else if (errorMessage != null) {
            Intent error = broadcastIntent(request, "ERROR");
            error.putExtra("com.pelmetec.family.extra.ERROR_MESSAGE", errorMessage);
            localBroadcastManager.sendBroadcast(error);
        } else {
            broadcast(request, "DOWNLOADED");
        }
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        localBroadcastManager.sendBroadcast(broadcastIntent(request, name));
    }
}
