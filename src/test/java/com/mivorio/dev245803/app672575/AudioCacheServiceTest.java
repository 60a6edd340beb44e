/*
 * Runs Robolectric tests against a local HttpServer. Acting as the HTTP proxy, it answers every
 * plain-HTTP request, so episode URLs on example hosts are served from memory. Each test sends
 * intents to AudioCacheService, then runs by hand the services it queues: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. Results are checked against recorded broadcasts, found by
 * polling while the main looper idles. A fixed-seed payload allows byte-for-byte comparison of
 * downloaded files. The slow path holds its response open on a latch so a cancel can land
 * mid-download.
 */
package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloads, cancels, deletes and saves/loads episodes through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev245803.app672575.";
    private static final String EPISODE = "http://podcasts.example.com/ep1.mp3";

    /**
     * Filled from Random(1) in setUp, so every run serves the same 50000 bytes; the slow path
     * pauses after the first 10000 of them.
     */
    private final byte[] audio = new byte[50000];
    /**
     * Stays at 1 until a test or tearDown counts it down; the slow handler blocks on it after its
     * first chunk.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every matching broadcast in arrival order; the receiver runs when the main looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> cacheService;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(audio);
        // Port 0 lets the OS choose a free port; the single context on "/" answers every path.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html.mp3 get a text/html Content-Type even though the body is the
            // same audio, which the downloader must reject.
            boolean html = path.endsWith(".html.mp3");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length header is always the full 50000, so the slow response announces its total
            // before its first chunk.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("slow.mp3")) {
                    out.write(audio, 0, 10000);
                    out.flush();
                    try {
                        // Waits at most 10 seconds; if the latch is never released, the rest is
                        // still sent after the timeout.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the response without the remaining 40000 bytes.
                        return;
                    }
                    out.write(audio, 10000, audio.length - 10000);
                } else {
                    out.write(audio);
                }
            }
        });
        server.start();
        // The proxy properties route every http URL to the test server whatever its host; the
        // request then carries the full URL, and getPath still yields the episode path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Marks external storage as mounted for the services under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "CANCELLED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent is only delivered if the filter lists each of its categories, so broadcasts
        // carrying CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // One controller per test; later commands go through withIntent and startCommand on it.
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Frees a slow handler still blocked on the latch before the server stops.
        release.countDown();
        server.stop(0);
        // Removes the proxy so later tests in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void downloadsDeletesAndKeepsTheCacheMapAcrossSaveAndLoad() throws Exception {
        // Waiting for DOWNLOADED first means the earlier STATUS_CHANGE and PROGRESS broadcasts are
        // already recorded.
        ServiceController<FileDownloader> downloader = startDownload(EPISODE);
        Intent done = awaitBroadcast("AudioCache.broadcast.DOWNLOADED", EPISODE);
        AudioCacheService cache = cacheService.get();
        assertTrue(statusesOf(EPISODE).contains(CacheStatus.DOWNLOADING));
        Intent progress = find("FileDownloader.broadcast.PROGRESS", EPISODE);
        // TOTAL_BYTES must match the length the server announced, 50000.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
        assertTrue(cache.isCached(EPISODE));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(cache.getFilePath(EPISODE), file.getPath());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        downloader.destroy();

        // the map survives a save and a load into a fresh service
        cache.setProgress(EPISODE, 1234);
        cacheService.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"))
                .startCommand(0, 2);
        // The service only queues AudioCacheSaver; Robolectric does not start queued services, so
        // the test runs it itself.
        runNextStartedService(AudioCacheSaver.class);
        awaitBroadcast("AudioCache.broadcast.SAVED", null);
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create()
                .withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"))
                .startCommand(0, 1).get();
        // Right after LOAD_CACHE the fresh service knows nothing; entries appear only once
        // AudioCacheLoader has run.
        assertFalse(loaded.contains(EPISODE));
        runNextStartedService(AudioCacheLoader.class);
        awaitBroadcast("AudioCache.broadcast.LOADED", null);
        assertTrue(loaded.isCached(EPISODE));
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(EPISODE));
        assertEquals(file.getPath(), loaded.getFilePath(EPISODE));
        assertEquals(1234, loaded.getProgress(EPISODE));

        // deleting the cached episode removes its file
        cacheService.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", EPISODE))
                .startCommand(0, 3);
        awaitBroadcast("AudioCache.broadcast.DELETED", EPISODE);
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
        // After a delete the entry stays known, with status READY, instead of being removed.
        assertEquals(CacheStatus.READY, cache.getStatus(EPISODE));
    }

    @Test
    public void anHtmlResponseEndsInErrorAndACancelledDownloadInCancelled() throws Exception {
        // The .html.mp3 suffix makes the server answer with text/html.
        String page = "http://podcasts.example.com/moved.html.mp3";
        startDownload(page);
        Intent error = awaitBroadcast("AudioCache.broadcast.ERROR", page);
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheStatus.ERROR, cacheService.get().getStatus(page));
        // No partial file may remain after the content-type rejection.
        assertFalse(new File(cacheService.get().getFilePath(page)).exists());

        String slow = "http://podcasts.example.com/slow.mp3";
        ServiceController<FileDownloader> downloader = startDownload(slow);
        // The first PROGRESS means the first chunk has arrived and the server is blocked on the
        // latch, so the transfer is still open.
        awaitBroadcast("FileDownloader.broadcast.PROGRESS", slow);
        assertEquals(CacheStatus.DOWNLOADING, cacheService.get().getStatus(slow));
        cacheService.get().cancelDownload(slow);
        // cancelDownload queues an intent for FileDownloader, which the test delivers to the
        // running downloader by hand.
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 2);
        downloader.destroy(); // what the system does after stopSelf()
        // The response is released only after the cancel is delivered, so the cancel reaches an
        // open transfer.
        release.countDown();
        awaitBroadcast("AudioCache.broadcast.CANCELLED", slow);
        assertEquals(CacheStatus.CANCELLED, cacheService.get().getStatus(slow));
        String path = cacheService.get().getFilePath(slow);
        // The partial file goes away asynchronously, so the test polls rather than asserting once.
        await(() -> !new File(path).exists());
        // A cancelled download must not also report an ERROR status.
        assertFalse(statusesOf(slow).contains(CacheStatus.ERROR));
    }

    @Test
    public void aCancelThatReachesTheDownloadQueueReportsNoError() throws Exception {
        // Same cancel as above, but the downloader is not destroyed until the cancel has been
        // handled a second time.
        String slow = "http://podcasts.example.com/slow.mp3";
        ServiceController<FileDownloader> downloader = startDownload(slow);
        awaitBroadcast("FileDownloader.broadcast.PROGRESS", slow);
        cacheService.get().cancelDownload(slow);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 2);
        release.countDown();
        awaitBroadcast("AudioCache.broadcast.CANCELLED", slow);
        // the worker may take the queued cancel before the system destroys the service
        PodcastScreenTestSupport.handleIntent(cancel);
        // Delivers any broadcast the late cancel caused before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        downloader.destroy();
        assertEquals(CacheStatus.CANCELLED, cacheService.get().getStatus(slow));
        // A cancel that arrives after CANCELLED must leave the status unchanged and add no ERROR.
        assertFalse(statusesOf(slow).contains(CacheStatus.ERROR));
    }

    /**
     * Sends DOWNLOAD for the URI and runs the FileDownloader the cache service queued; the
     * controller is returned so a test can send it more intents or destroy it.
     */
    private ServiceController<FileDownloader> startDownload(String uri) {
        cacheService.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri))
                .startCommand(0, 1);
        return runNextStartedService(FileDownloader.class);
    }

    /**
     * Takes the next queued service intent and checks that it targets the expected class, so a
     * different service queued first fails the test. It then runs the intent in a new controller.
     */
    private <T extends Service> ServiceController<T> runNextStartedService(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Statuses in the order their STATUS_CHANGE broadcasts arrived; those broadcasts name the URI
     * in extra.FILE, not extra.FROM_URI.
     */
    private List<CacheStatus> statusesOf(String uri) {
        List<CacheStatus> statuses = new ArrayList<CacheStatus>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE")))
                statuses.add(CacheStatus.valueOf(intent.getStringExtra(P + "extra.STATUS")));
        return statuses;
    }

    /**
     * First recorded broadcast with the action and, unless uri is null, a matching FROM_URI extra;
     * null when there is none.
     */
    private Intent find(String action, String uri) {
        for (Intent intent : broadcasts)
            if ((P + action).equals(intent.getAction())
                    && (uri == null || uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))))
                return intent;
        return null;
    }

    /**
     * Polls until such a broadcast is recorded, then returns it.
     */
    private Intent awaitBroadcast(String action, String uri) throws InterruptedException {
        await(() -> find(action, uri) != null);
        return find(action, uri);
    }

    /**
     * Checks every 10 ms, idling the main looper each round so receivers and main-thread callbacks
     * run; fails with "timed out" after 30 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
