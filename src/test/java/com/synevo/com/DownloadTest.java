/*
 * Runs real downloads against a local HTTP server and checks the cache service's statuses, files,
 * broadcasts and foreground notification. The server records each request path and answers 404 for
 * paths that start with /missing. It labels .html paths as a web page and every other path as MPEG
 * audio, and sends a fixed 200 KiB body in two halves. For /slow it waits on a latch between the
 * halves, so tests can watch progress or stop a download mid-way. setUp starts the service and
 * empties its cache directory. tearDown releases the latch first, so no server thread stays
 * blocked, then destroys the services, stops the server and empties the directory.
 */
package com.synevo.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String PREFIX = "com.synevo.com.AudioCache.";
    static final String EXTRA = "com.synevo.com.extra.";
    /**
     * Filled with a repeating byte ramp in setUp, so a missing or misplaced byte shows in the
     * comparison.
     */
    static final byte[] BODY = new byte[200 * 1024];

    private HttpServer server;
    /**
     * Paths in request order, added on the server's handler thread; only requests that reached the
     * server appear.
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * A single count, so once it is released, every later /slow request passes straight through.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String base;
    private AndroidHost host;
    private AudioCacheService service;
    private File cacheDir;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 takes a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type",
                    html ? "text/html; charset=utf-8" : "audio/mpeg");
            int status = path.startsWith("/missing") ? 404 : 200;
            // A length of -1 sends the 404 with no body; a 200 declares the whole body length up
            // front.
            exchange.sendResponseHeaders(status, status == 404 ? -1 : BODY.length);
            if (status == 200) {
                OutputStream out = exchange.getResponseBody();
                // The first half is flushed so the client sees progress before any wait.
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                if (path.startsWith("/slow")) {
                    try {
                        // Waits at most ten seconds, so a test that never releases cannot hold the
                        // handler forever.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        host = new AndroidHost();
        // Listens to the cache service's broadcasts and to the FileDownloader's own.
        host.listen(PREFIX + "broadcast.DOWNLOADING", PREFIX + "broadcast.DOWNLOADED",
                PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.STATUS_CHANGE", PREFIX + "broadcast.DELETED",
                "com.synevo.com.FileDownloader.broadcast.DOWNLOADED",
                "com.synevo.com.FileDownloader.broadcast.DOWNLOADING",
                "com.synevo.com.FileDownloader.broadcast.ERROR",
                "com.synevo.com.FileDownloader.broadcast.CANCELLED");
        host.app.startService(action("START"));
        host.run();
        service = host.service(AudioCacheService.class);
        cacheDir = new File(service.getCacheDirectory());
        // Removes files left by earlier runs, so listings of the directory start at zero.
        deleteCacheDir();
    }

    @After
    public void tearDown() {
        release.countDown();
        host.stopAll();
        server.stop(0);
        deleteCacheDir();
    }

    private void deleteCacheDir() {
        File[] files = cacheDir.listFiles();
        // listFiles gives null when the directory does not exist, and the loop then treats it as
        // empty.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    private Intent action(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class);
    }

    private void download(String uri) {
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Status names for one URI in broadcast order, matched on the FILE extra.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            if ((PREFIX + "broadcast.STATUS_CHANGE").equals(intent.getAction()) &&
                    uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadFetchesPinsAndAutoplays() throws IOException {
        // The server holds the second half back until released, so the progress shows first
        final String uri = base + "slow.mp3";
        // A broadcast PendingIntent; the shadow app records it when it is sent, which shows that
        // autoplay ran.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        final NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The server holds the second half back, so progress above zero means the download is
        // under way when the checks below run.
        host.runUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(
                    R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // While the file downloads, the service must be in the foreground with the download
        // notification.
        assertEquals(R.id.audio_download_notification,
                shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        release.countDown();
        host.run();

        // A fresh download goes through QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        // The saved file must match the full body byte for byte.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertNotNull(host.received(PREFIX + "broadcast.DOWNLOADING"));
        Intent downloaded = host.received(PREFIX + "broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent must be the first broadcast sent through the app.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A cached URI answers ALREADY_IN_CACHE without reaching the server, so the request count
        // stays at 1.
        download(uri);
        host.run();
        assertNotNull(host.received(PREFIX + "broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, requests.size());
        assertTrue(shadowOf(service).isForegroundStopped());
        // OVERWRITE forces a fresh fetch even though the file is cached.
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true));
        host.run();
        assertEquals(2, requests.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // The deletion runs off the test thread, so the test waits for DELETED; the entry stays in
        // the map with status READY.
        host.runUntil(() -> host.received(PREFIX + "broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).getStatus());
    }

    @Test
    public void anHtmlPageIsAnError() {
        // Served as text/html, so the content type alone makes it an error and no file is left
        // behind.
        String uri = base + "page.html";
        download(uri);
        host.run();
        assertNotNull(host.received(PREFIX + "broadcast.ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).getStatus());
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void twoDownloadsInARowBothEnd() {
        download(base + "1.mp3");
        // Both intents are queued before the host runs, so the second arrives while the first is
        // still pending.
        download(base + "2.mp3");
        host.run();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(base + "1.mp3").getStatus());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(base + "2.mp3").getStatus());
        // The foreground ends only after the last download.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutConnectivityNothingIsQueued() {
        ConnectivityManager manager =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Removes the active network and announces the change, so the service sees no connectivity
        // before the request.
        shadowOf(manager).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run();
        download(base + "off.mp3");
        host.run();
        // Restoring the network afterwards must not replay the dropped request: no server hit and
        // no status for the URI.
        shadowOf(manager).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run();
        assertTrue(ConnectivityChecker.isConnected());
        assertTrue(requests.isEmpty());
        assertTrue(statuses(base + "off.mp3").isEmpty());
    }

    @Test
    public void deleteOfAnUncachedUriDoesNothing() {
        // A URI that was never cached produces neither DELETED nor any status change.
        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", base + "none.mp3"));
        host.run();
        assertNull(host.received(PREFIX + "broadcast.DELETED"));
        assertTrue(statuses(base + "none.mp3").isEmpty());
    }

    private Intent downloaderIntent(String uri, String toPath) {
        // Starts FileDownloader on its own, with a source URI and a target path.
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", toPath);
    }

    @Test
    public void downloaderRules() throws IOException {
        cacheDir.mkdirs();
        host.app.startService(downloaderIntent(base + "missing.mp3",
                new File(cacheDir, "missing.mp3").getPath()));
        host.run();
        Intent error = host.received("com.synevo.com.FileDownloader.broadcast.ERROR");
        // A 404 ends in the downloader's ERROR broadcast, with the status code in its message.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        // An existing target file counts as done: DOWNLOADED comes back without a request, so only
        // /missing.mp3 reaches the server.
        File existing = new File(cacheDir, "existing.mp3");
        new FileOutputStream(existing).close();
        host.app.startService(downloaderIntent(base + "existing.mp3", existing.getPath()));
        host.run();
        assertEquals(base + "existing.mp3", host.received(
                "com.synevo.com.FileDownloader.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(List.of("/missing.mp3"), requests);
    }

    @Test
    public void aDownloaderStoppedMidWayIsCancelled() {
        File target = new File(cacheDir, "slow.mp3");
        cacheDir.mkdirs();
        host.app.startService(downloaderIntent(base + "slow.mp3", target.getPath()));
        // Waits until the request reaches the server, so the stop lands while the second half is
        // held back.
        host.runUntil(() -> !requests.isEmpty());
        host.stop(FileDownloader.class);
        // Releasing after the stop lets the blocked server thread finish its response.
        release.countDown();
        host.runUntil(() -> host.received(
                "com.synevo.com.FileDownloader.broadcast.CANCELLED") != null);
        // After a cancel, neither the target file nor its .part file may remain.
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
