/*
 * Drives each podcast's playlist service with intents shaped like the ones the screens send, then
 * checks the broadcasts, saved files and in-memory playlists that result. The FEEDS podcasts build
 * their playlist by expanding a feed fetched over HTTP. A loopback server answers each such
 * request, records it, and replies with whatever feedCode and feedBody hold at that moment, so a
 * test can change those fields to get failures. The FIXED podcasts hold lists built from resource
 * arrays. Each podcast's names, file and action strings come from the Podcast record, and every
 * service call goes through handle, so its results can be asserted as soon as it returns.
 */
package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ten playlist services as the screens start them; feeds answered by a local server through the JVM proxy. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Ends in a dot so class names and action strings can be appended to it directly.
     */
    private static final String PKG = "com.mivorio.dev245803.app672575.";
    /**
     * Extra keys share one prefix for all ten podcasts, while actions and broadcasts carry the
     * podcast number.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Two items, newest first. Durations use h:m:s and m:s forms, and only the first item has an
     * author, so parsing is checked with and without that field.
     */
    private static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
            + "<item><title>Second</title><description>Two</description><pubDate>Mon, 09 Jun 2025 08:00:00 GMT</pubDate>"
            + "<itunes:author>Ann</itunes:author><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://media.example.com/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>First</title><description>One</description><pubDate>Mon, 02 Jun 2025 08:00:00 GMT</pubDate>"
            + "<itunes:duration>45:30</itunes:duration>"
            + "<enclosure url=\"http://media.example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * nn is the podcast's number as a string. set and get are bound to the static playlist
     * accessors of that podcast's service, which is where the service reads and writes its
     * playlist.
     */
    private record Podcast(String nn, Class<? extends IntentService> manager, Consumer<Playlist> set, Supplier<Playlist> get) {
        /**
         * For 26301 this gives "Podcast26301/podcast_playlist_672575_245803_26301". The tests also
         * expect it back as the playlist id and the playlist folder.
         */
        String path() { return "Podcast" + nn + "/podcast_playlist_672575_245803_" + nn; }
        String file() { return "Podcast" + nn + "_playlist.json"; }
        String action(String name) { return PKG + "Podcast" + nn + ".PlaylistManager.action." + name; }
        String broadcast(String name) { return PKG + "Podcast" + nn + ".PlaylistManager.broadcast." + name; }
        /**
         * Resolves the array by name at run time, because the arrays differ per podcast.
         * getIdentifier returns 0 when no such array exists.
         */
        int array(String name) {
            return RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier("Podcast" + nn + "_track_" + name, "array", RuntimeEnvironment.getApplication().getPackageName());
        }
    }

    /**
     * Podcasts whose playlist is expanded from a feed.
     */
    private static final List<Podcast> FEEDS = Arrays.asList(
            new Podcast("26301", Podcast26301_PlaylistManager.class, Podcast26301_PlaylistManager::setCurrentPlaylist, Podcast26301_PlaylistManager::getCurrentPlaylist),
            new Podcast("26303", Podcast26303_PlaylistManager.class, Podcast26303_PlaylistManager::setCurrentPlaylist, Podcast26303_PlaylistManager::getCurrentPlaylist),
            new Podcast("26305", Podcast26305_PlaylistManager.class, Podcast26305_PlaylistManager::setCurrentPlaylist, Podcast26305_PlaylistManager::getCurrentPlaylist),
            new Podcast("26307", Podcast26307_PlaylistManager.class, Podcast26307_PlaylistManager::setCurrentPlaylist, Podcast26307_PlaylistManager::getCurrentPlaylist),
            new Podcast("26309", Podcast26309_PlaylistManager.class, Podcast26309_PlaylistManager::setCurrentPlaylist, Podcast26309_PlaylistManager::getCurrentPlaylist));
    /**
     * Podcasts with fixed track lists. The last two are reached through setLoadedPlaylist and
     * getLoadedPlaylist rather than the current-playlist accessors.
     */
    private static final List<Podcast> FIXED = Arrays.asList(
            new Podcast("26302", Podcast26302_PlaylistManager.class, Podcast26302_PlaylistManager::setCurrentPlaylist, Podcast26302_PlaylistManager::getCurrentPlaylist),
            new Podcast("26304", Podcast26304_PlaylistManager.class, Podcast26304_PlaylistManager::setCurrentPlaylist, Podcast26304_PlaylistManager::getCurrentPlaylist),
            new Podcast("26306", Podcast26306_PlaylistManager.class, Podcast26306_PlaylistManager::setCurrentPlaylist, Podcast26306_PlaylistManager::getCurrentPlaylist),
            new Podcast("26308", Podcast26308_PlaylistManager.class, Podcast26308_PlaylistManager::setLoadedPlaylist, Podcast26308_PlaylistManager::getLoadedPlaylist),
            new Podcast("26310", Podcast26310_PlaylistManager.class, Podcast26310_PlaylistManager::setLoadedPlaylist, Podcast26310_PlaylistManager::getLoadedPlaylist));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the server's thread and read by the test only after handle has returned.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the handler reads it on the server's thread while tests set it on their
     * own.
     */
    private volatile int feedCode = 200;
    private volatile String feedBody = FEED;

    @Before
    public void startFeedServer() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Requests arrive as proxy requests, so the URI is the full absolute URL. That is why
            // the check at 182 compares a complete URL.
            requests.add(exchange.getRequestURI().toString());
            byte[] body = feedBody.getBytes(StandardCharsets.UTF_8);
            // The content length is always the body's length, including for the 404 case.
            exchange.sendResponseHeaders(feedCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Pointing the proxy at the server sends requests for any http host here, whatever host
        // the feed names. The properties are cleared again in stopFeedServer so they do not carry
        // over to other tests in the same JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopFeedServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** As the screen's expandPlaylist(): the unexpanded list as current playlist, then EXPAND with the four arrays. */
    private void expand(Podcast p) throws Exception {
        // Only the path and the episode class are set, matching what the screen passes before
        // expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = p.path();
        builder.activityClassName = PKG + "Podcast" + p.nn() + "_Episode";
        p.set().accept(builder.build());
        Intent intent = new Intent(p.action("EXPAND"));
        // Each of the four arrays is passed as a resource id, so the service reads the arrays
        // itself.
        intent.putExtra(EXTRA + "FILES_RES_ID", p.array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", p.array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", p.array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", p.array("types"));
        intent.putExtra(EXTRA + "FILENAME", p.file());
        // With this flag the service also saves the playlist, which is why PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED at 183.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(p, intent);
    }

    private void handle(Podcast p, Intent intent) throws Exception {
        // create() runs onCreate but does not start a command, so the IntentService's own worker
        // never receives this intent.
        IntentService service = Robolectric.buildService(p.manager(), intent).create().get();
        // onHandleIntent is protected in android.app.IntentService, hence setAccessible. Looking
        // it up on IntentService still dispatches to the subclass's override, so the work runs on
        // the test thread and finishes before invoke returns.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    private void load(Podcast p) throws Exception {
        Intent intent = new Intent(p.action("LOAD"));
        intent.putExtra(EXTRA + "FILENAME", p.file());
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved file older than one day counts as too
        // old.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        handle(p, intent);
    }

    /**
     * Returns null when nothing was broadcast. Callers dereference it directly, so a missing
     * broadcast makes the test fail.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void feedPodcastsExpandIntoTheirEpisodesAndLoadThemWhileFresh() throws Exception {
        for (Podcast p : FEEDS) {
            // Cleared for each podcast so that broadcastActions lists only this podcast's
            // broadcasts.
            shadowOf(app).clearBroadcastIntents();
            expand(p);
            // The last recorded request is the feed fetch that this podcast's expansion made.
            assertEquals("http://feeds.example.com/podcast" + p.nn() + ".xml", requests.get(requests.size() - 1));
            assertEquals(Arrays.asList(p.broadcast("PLAYLIST_EXPANDED"), p.broadcast("PLAYLIST_SAVED")), broadcastActions());
            // The first broadcast, PLAYLIST_EXPANDED, identifies the playlist by its path.
            assertEquals(p.path(), shadowOf(app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = p.get().get();
            assertEquals(2, expanded.size());
            assertEquals(p.path(), expanded.folder);
            assertEquals("Podcast" + p.nn() + "_Episode", expanded.classNameFragment);
            // Index 0 holds "Second" because episodes keep the feed's order.
            AudioItem second = expanded.getItem(0);
            assertEquals("http://media.example.com/e2.mp3", second.uri);
            assertEquals("Second", second.title);
            assertEquals("Mon, 09 Jun 2025 08:00:00 GMT", second.date);
            // 1:02:03 gives 1×3600 + 2×60 + 3 = 3723 seconds.
            assertEquals(3723, second.duration);
            assertEquals("Ann", second.artist);
            assertEquals("http://media.example.com/e1.mp3", expanded.getUri(1));
            assertEquals("Mon, 02 Jun 2025 08:00:00 GMT", expanded.getItem(1).date);
            // 45:30 gives 45×60 + 30 = 2730 seconds.
            assertEquals(2730, expanded.getItem(1).duration);
            File saved = new File(app.getFilesDir(), p.file());
            assertTrue(saved.isFile());

            // Clearing the in-memory playlist forces LOAD to read the file just saved.
            p.set().accept(null);
            load(p);
            assertEquals(p.broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
            Playlist loaded = p.get().get();
            assertEquals(2, loaded.size());
            assertEquals(3723, loaded.getItem(0).duration);
            assertEquals("Mon, 02 Jun 2025 08:00:00 GMT", loaded.getItem(1).date);
            // The loaded list must match the expanded one, not only in size.
            assertTrue(loaded.isSamePlaylist(expanded));

            // Rewrites the saved timestamp to two days ago. That is past the one-day limit load
            // passes, so the next LOAD reports STALE and leaves no playlist set.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
            try (FileOutputStream out = new FileOutputStream(saved)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            p.set().accept(null);
            load(p);
            Intent notLoaded = lastBroadcast();
            assertEquals(p.broadcast("PLAYLIST_NOT_LOADED"), notLoaded.getAction());
            assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
            assertNull(p.get().get());
        }
    }

    @Test
    public void aFeedThatAnswers404OrIsNotXmlEndsInErrorExpanding() throws Exception {
        for (Podcast p : FEEDS) {
            for (int attempt = 0; attempt < 2; attempt++) {
                // Attempt 0 answers 404 with plain text. Attempt 1 answers 200 with a JSON body.
                // Both must end in a single ERROR broadcast with no saved file.
                feedCode = attempt == 0 ? 404 : 200;
                feedBody = attempt == 0 ? "Not Found" : "{\"not\": \"xml\"}";
                shadowOf(app).clearBroadcastIntents();
                expand(p);
                assertEquals(Arrays.asList(p.broadcast("ERROR")), broadcastActions());
                assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
                assertEquals(p.path(), lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
                // The file must not exist because expansion failed, even though
                // SAVE_AFTER_EXPANDING was set.
                assertTrue(!new File(app.getFilesDir(), p.file()).exists());
            }
        }
    }

    @Test
    public void anExpansionCancelledBeforeItStartsReadsNoFeedAndStaysCancelled() {
        Podcast p = FEEDS.get(0);
        // Uses the constructor that takes two strings and no context, and cancels before any
        // tracks are added.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(p.path(), p.path());
        builder.cancel();
        builder.addTracks(app.getResources().getStringArray(p.array("files")), app.getResources().getStringArray(p.array("titles")),
                app.getResources().getStringArray(p.array("descriptions")), app.getResources().getStringArray(p.array("types")));
        assertTrue(builder.isCancelled());
        // No request reached the server, so cancelling before addTracks kept the feed from being
        // fetched.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void fixedListsHoldARemoteFileABundledClipAndAStreamAndSaveAndLoad() throws Exception {
        for (Podcast p : FIXED) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.path = p.path();
            // Builds straight from the resource ids, as a fixed list needs no expansion.
            Playlist playlist = builder.addTracks(app, p.array("files"), p.array("titles"), p.array("descriptions"), p.array("types")).build();
            // These arrays must not count as expandable, otherwise the screens would fetch a feed
            // for them.
            assertTrue(!Playlist.isExpandable(app, p.array("types"), p.array("files")));
            assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(0).trackType);
            assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(1).trackType);
            assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(2).trackType);
            // The ASSET track's uri is relative to the playlist folder inside the app assets;
            // openFd throws if no such asset exists.
            assertNotNull(app.getAssets().openFd(playlist.folder + "/" + playlist.getItem(1).uri));

            shadowOf(app).clearBroadcastIntents();
            // SAVE writes whichever playlist the accessor holds, so it is set first.
            p.set().accept(playlist);
            Intent save = new Intent(p.action("SAVE"));
            save.putExtra(EXTRA + "FILENAME", p.file());
            handle(p, save);
            assertEquals(p.broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());

            // The file was written moments ago, so the one-day limit in load still lets it load.
            p.set().accept(null);
            load(p);
            assertEquals(p.broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
            assertEquals(3, p.get().get().size());
            // The track type must survive the save and load round trip.
            assertEquals(AudioItem.TrackType.STREAM, p.get().get().getItem(2).trackType);
        }
    }

    @Test
    public void repeatAndShuffleModesDecideTheNextAndPreviousTrack() {
        // Three tracks from podcast 26302's arrays, so valid indices run from 0 to 2.
        Playlist playlist = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Podcast26302_track_files,
                R.array.Podcast26302_track_titles, R.array.Podcast26302_track_descriptions, R.array.Podcast26302_track_types).build();
        // Repeat is off and the current index is 2, the last track. A manual advance stays on 2,
        // while an automatic one runs off the end to -1.
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.TrackAdvance.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        // With ONE_TRACK, an automatic advance replays track 1, but a manual advance still moves
        // on, to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.TrackAdvance.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, the automatic advance from 2 wraps to 0, and previous from 0 wraps back
        // to 2. With OFF, previous at 0 stays at 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffle starts from index 0. Each of the 60 automatic advances must land on a different,
        // valid track, and every one of the three tracks must be reached at least once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean[] reached = new boolean[3];
        for (int i = 0; i < 60; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
            assertTrue(playlist.getCurrentIndex() != before && playlist.isValidIndex(playlist.getCurrentIndex()));
            reached[playlist.getCurrentIndex()] = true;
        }
        assertTrue(reached[0] && reached[1] && reached[2]);
    }
}
