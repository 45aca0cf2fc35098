/*
 * Runs the audio cache service under Robolectric against a local HTTP server that answers every
 * path with 20000 zero bytes, typed as HTML for paths ending in .html and as audio otherwise, and
 * that holds back the second half for paths under /slow until the release latch opens. The service
 * is bound once per test through Host, and the tests call it through its binder's object. Host
 * delivers the service's started intents, idles the main looper and keeps the cache broadcasts the
 * tests wait on. The tests cover downloading, cancelling, deleting, item bookkeeping, saving,
 * loading, switching and merging cache files, and eviction.
 */
package com.pelmetec.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action prefix of the cache broadcasts; Host is built with it, so it keeps only actions made
     * of this prefix and one of its known names.
     */
    private static final String CACHE = "com.pelmetec.family.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelmetec.family.extra.";

    /**
     * Holds each /slow response after its first 10000 bytes; tearDown counts it down so that a
     * handler still waiting finishes before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private CacheApi cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declaring 20000 bytes fixes the full length that downloadsAFileOnce checks and the
            // progress maximum that cancelsARunningDownload waits for.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                if (slow) {
                    // The 10-second cap keeps the handler from hanging if a test never releases
                    // the latch.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        host = new Host(CACHE);
        AudioCacheService service = host.service(AudioCacheService.class);
        // onBind returns a ServiceBinder, and the service it holds is used through the CacheApi
        // type for every call in the tests.
        cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts a download of the path and waits until its item is DOWNLOADED, then gives the file
     * path the cache maps the URL to.
     */
    private String download(String path) {
        assertTrue(cache.downloadFile(url(path)));
        host.await(() -> cache.getCacheItem(url(path)).state == CacheItem.State.DOWNLOADED);
        return cache.getFilePath(url(path));
    }

    /**
     * Writes a cache file holding one saved READY item under the key, so that a later switch or
     * merge has something to load.
     */
    private void writeCacheFile(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState(key, CacheItem.State.READY);
        map.setSaved(key, true);
        map.write(host.app, filename);
    }

    /** Waits until the switched-to file, which isn't there yet, has failed to load, so no load is under way. */
    private void awaitNewFile() {
        host.awaitBroadcast(CACHE + "ERROR");
    }

    private boolean foregroundStopped() {
        return shadowOf(host.service(AudioCacheService.class)).isForegroundStopped();
    }

    /**
     * Hands the action straight to the service as a start command, with the file name as an extra.
     */
    private void deliver(String action, String filename) {
        host.deliver(new Intent("com.pelmetec.family.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    @Test
    public void downloadsAFileOnce() {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.download(url("/song.mp3"), false, true, autoplay));
        Intent downloaded = host.awaitBroadcast(CACHE + "DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(20000, new File(path).length());
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertTrue(cache.hasFile(url("/song.mp3")));
        assertEquals(path, cache.getFilePath(url("/song.mp3")));
        assertEquals(url("/song.mp3"), cache.getItemKey(new File(path).getName()));
        // Local broadcasts go through LocalBroadcastManager, so the first broadcast the
        // application itself records is expected to be the pending intent sent once the download
        // is done.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        assertTrue(cache.downloadFile(url("/song.mp3")));
        // A second request for the same URL is expected to be answered from the cache with the
        // same path.
        assertEquals(path, host.awaitBroadcast(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        assertTrue(cache.downloadFile(url("/page.html")));
        // The server types this path as text/html, so the download is expected to fail with that
        // type in its message and leave no file.
        assertTrue(host.awaitBroadcast(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, cache.getCacheItem(url("/page.html")).state);
        assertFalse(new File(cache.getFilePath(url("/page.html"))).exists());
        // The cache hit was counted down, so the last download stopped the foreground
        assertTrue(foregroundStopped());

        // An empty address is refused at once, and the foreground stays stopped.
        assertFalse(cache.downloadFile(""));
        assertTrue(foregroundStopped());
    }

    @Test
    public void cancelsARunningDownload() {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertTrue(cache.downloadFile(url("/slow.mp3")));
        // Progress of 10000 of 20000 means the server has sent the first half and is now blocked
        // on the latch.
        host.await(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == 10000
                    && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 20000;
        });
        cache.cancelDownload(url("/slow.mp3"));
        // One round of await delivers started services and idles the looper once, so the cancel is
        // handled before the server sends the rest.
        host.await(() -> true);
        release.countDown();
        host.await(() -> cache.getCacheItem(url("/slow.mp3")).state == CacheItem.State.CANCELLED);
        assertFalse(new File(cache.getFilePath(url("/slow.mp3"))).exists());
    }

    @Test
    public void deletesCachedFiles() throws Exception {
        String path = download("/song.mp3");
        assertTrue(cache.deleteCachedFile(url("/song.mp3")));
        assertEquals(path, host.awaitBroadcast(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(url("/song.mp3")));

        // A folder that holds a file can't be deleted as a file
        File undeletable = new File(download("/other.mp3"));
        // Swapping the downloaded file for a folder with a file in it makes the delete fail, and
        // the error is expected to carry the unable_to_delete_file text with that path.
        assertTrue(undeletable.delete() && undeletable.mkdir() && new File(undeletable, "inside").createNewFile());
        assertTrue(cache.deleteCachedFile(url("/other.mp3")));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                host.awaitBroadcast(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void setsAndReadsItems() {
        cache.setItemStatus("uri", CacheItem.State.QUEUED);
        cache.setItemSaved("uri", true);
        cache.setItemBytes("uri", 5);
        // Setting the status with bytes is expected to replace the 5 set before with 7.
        cache.setItemStatusWithBytes("uri", 7, CacheItem.State.DOWNLOADED);
        CacheItem item = cache.getCacheItem("uri");
        assertEquals(7, item.bytes);
        assertTrue(item.saved && cache.containsItem("uri") && !cache.containsItem("other"));
        assertEquals("", cache.getItemKey("none.mp3"));
        // Only the two calls that set a state are expected to broadcast, QUEUED first and then
        // DOWNLOADED, in the order they were made.
        host.await(() -> host.broadcasts.size() == 2);
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADED", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesAndLoadsACacheFile() {
        // five.json isn't there yet, so the switch ends in an ERROR broadcast before items are
        // set.
        cache.switchAudioCache("five.json");
        awaitNewFile();
        cache.setItemStatusWithBytes("uri", 5, CacheItem.State.DOWNLOADED);
        deliver("SAVE_CACHE", "five.json");
        host.awaitBroadcast(CACHE + "SAVED");
        cache.setItemBytes("uri", 9);
        // Loading is expected to bring back the saved 5 and drop the 9 that was never saved.
        deliver("LOAD_CACHE", "");
        host.awaitBroadcast(CACHE + "LOADED");
        assertEquals(5, cache.getCacheItem("uri").bytes);
    }

    @Test
    public void switchesBetweenCacheFiles() throws Exception {
        writeCacheFile("six-b.json", "b0");
        cache.switchAudioCache("six-a.json");
        awaitNewFile();
        cache.setItemStatus("a", CacheItem.State.QUEUED);
        cache.switchAudioCache("six-b.json");
        // Switching to six-b loads its file, so b0 comes in and the item a of six-a leaves the
        // map.
        assertEquals("six-b.json", host.awaitBroadcast(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        cache.setItemStatus("b", CacheItem.State.QUEUED);
        assertTrue(cache.containsItem("b0") && !cache.containsItem("a"));
        cache.switchAudioCache("six-a.json");
        // Switching back is expected to restore six-a's items at once, unsaved ones included,
        // while six-b's items leave.
        assertTrue(cache.containsItem("a") && !cache.containsItem("b") && !cache.containsItem("b0"));
        host.awaitBroadcast(CACHE + "SAVED");
        // Leaving six-a for six-b earlier is expected to have written six-a.json with a in it,
        // which the map read from disk shows.
        host.await(() -> {
            try {
                return AudioCacheMap.read(host.app, "six-a.json").contains("a");
            } catch (Exception e) {
                return false;
            }
        });
        cache.switchAudioCache("six-b.json");
        // b was added after six-b was loaded and never saved, yet it is expected to come back with
        // b0.
        assertTrue(cache.containsItem("b0") && cache.containsItem("b") && !cache.containsItem("a"));
    }

    @Test
    public void mergesAnotherCacheFile() throws Exception {
        writeCacheFile("seven-other.json", "other");
        cache.switchAudioCache("seven.json");
        cache.setItemStatus("mine", CacheItem.State.QUEUED);
        cache.mergeCacheFile("seven-other.json");
        host.awaitBroadcast(CACHE + "LOADED");
        assertTrue(cache.containsItem("other") && cache.containsItem("mine"));
        // A merged file is expected to be deleted once its items are in the current map.
        host.await(() -> !host.app.getFileStreamPath("seven-other.json").exists());
        cache.mergeCacheFile("seven-other.json");
        // Merging a file that no longer exists is expected to start no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void recordsADownloadOfAnEarlierCacheFile() throws Exception {
        cache.switchAudioCache("eight-a.json");
        awaitNewFile();
        assertTrue(cache.downloadFile(url("/slow.mp3")));
        host.await(() -> cache.getCacheItem(url("/slow.mp3")).state == CacheItem.State.DOWNLOADING);
        // The switch comes mid-download, so the finished download belongs to eight-a and not to
        // the now current eight-b.
        cache.switchAudioCache("eight-b.json");
        release.countDown();
        assertEquals(url("/slow.mp3"), host.awaitBroadcast(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.hasFile(url("/slow.mp3")));
        // The result is expected on disk in eight-a.json, while the current map has no file for
        // the URL.
        assertTrue(AudioCacheMap.read(host.app, "eight-a.json").isDownloaded(url("/slow.mp3")));
    }

    @Test
    public void clearsACancelledDownloadOfAnEarlierCacheFile() {
        cache.switchAudioCache("nine-a.json");
        awaitNewFile();
        assertTrue(cache.downloadFile(url("/slow.mp3")));
        host.await(() -> cache.getCacheItem(url("/slow.mp3")).state == CacheItem.State.DOWNLOADING);
        cache.cancelDownload(url("/slow.mp3"));
        host.await(() -> true);
        cache.switchAudioCache("nine-b.json");
        release.countDown();
        // The foreground stops once the cancelled download of the earlier file has wound up.
        host.await(this::foregroundStopped);
        cache.switchAudioCache("nine-a.json");
        // After switching back to nine-a, the cancelled item is expected not to block a fresh
        // download of the same URL.
        download("/slow.mp3");
    }

    @Test
    public void keepsWhatWasRecordedBeforeTheFirstCacheFile() throws Exception {
        writeCacheFile("ten.json", "f0");
        assertTrue(cache.downloadFile(url("/slow.mp3")));
        host.await(() -> cache.getCacheItem(url("/slow.mp3")).state == CacheItem.State.DOWNLOADING);
        // A download started before any cache file is switched to is expected to stay in the map
        // next to the items loaded from ten.json.
        cache.switchAudioCache("ten.json");
        host.awaitBroadcast(CACHE + "LOADED");
        assertTrue(cache.containsItem("f0") && cache.containsItem(url("/slow.mp3")));
        release.countDown();
        host.awaitBroadcast(CACHE + "DOWNLOADED");
        assertTrue(cache.hasFile(url("/slow.mp3")));
    }

    @Test
    public void evictsTheLeastRecentlyUsedItem() {
        String path = download("/song.mp3");
        // Adding as many items as the default cache size pushes the earlier downloaded song out of
        // the map and deletes its file.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemStatus("uri" + i, CacheItem.State.QUEUED);
        }
        assertEquals(path, host.awaitBroadcast(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.containsItem(url("/song.mp3")));
    }
}
