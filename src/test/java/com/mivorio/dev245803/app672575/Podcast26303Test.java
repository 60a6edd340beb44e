package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Podcast 03 (a feed) from the launcher: list, episode screen, playback, play modes, downloads and errors. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26303Test {
    private static final String P = "com.mivorio.dev245803.app672575.";
    private static final String E1 = "http://media.example.com/podcast26303/e1.mp3";
    private static final String E2 = "http://media.example.com/podcast26303/e2.mp3";
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Second</title><description>Two</description><pubDate>Mon, 09 Jun 2025 08:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + E2 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>First</title><description>One</description><pubDate>Mon, 02 Jun 2025 08:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + E1 + "\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final byte[] clip = new byte[40000];
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile int mediaCode = 200;
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<com.mivorio.dev245803.app672575.FileDownloader> downloader;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = path.endsWith(".xml") ? FEED.getBytes(StandardCharsets.UTF_8) : clip;
            int code = path.endsWith(".xml") ? 200 : mediaCode;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("e1.mp3")) { // a slow episode, held until the test releases it
                    out.write(body, 0, 10000);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 10000, body.length - 10000);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // the test ended
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(E1), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(E2), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Podcast26303_PlaylistManager.setCurrentPlaylist(null);

        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        release.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void opensFromTheLauncherExpandsTheFeedLoadsTheSavedListNextTimeRefreshesAndGoesUp() throws Exception {
        ActivityController<Podcast26303> first = openList();
        assertEquals("Second", rowText(first.get(), 0, R.id.row_title));
        assertEquals("First", rowText(first.get(), 1, R.id.row_title));
        assertEquals(1, feedRequests());
        assertTrue(new File(app.getFilesDir(), "Podcast26303_playlist.json").isFile());
        first.pause().stop().destroy();
        drain();

        ActivityController<Podcast26303> again = openList();
        assertEquals(2, recycler(again.get()).getAdapter().getItemCount());
        assertEquals("First", rowText(again.get(), 1, R.id.row_title));
        assertEquals(1, feedRequests());

        shadowOf(again.get()).clickMenuItem(R.id.refresh);
        drain();
        assertEquals(2, feedRequests());
        assertEquals(2, recycler(again.get()).getAdapter().getItemCount());

        shadowOf(again.get()).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressPlaysTheEpisodeAndPausesStopsAndRewindsIt() throws Exception {
        Podcast26303 list = openList().get();
        assertNull(menuItem(list, 0, 15));
        list.onContextItemSelected(menuItem(list, 0, 14)); // Stream
        drain();
        assertTrue(audio.get().isPlaying());
        assertEquals(E2, audio.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.row_now_playing).getVisibility());

        list.onContextItemSelected(menuItem(list, 0, 16)); // Pause
        drain();
        assertTrue(audio.get().isPaused());
        audio.get().seekTo(5000);
        idle(0);
        list.onContextItemSelected(menuItem(list, 0, 18)); // Rewind
        idle(0);
        assertEquals(0, audio.get().getPosition());
        list.onContextItemSelected(menuItem(list, 0, 17)); // Stop
        drain();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void playModesDecideWhatFollowsAndTheOptionsStopAndGoToTheCurrentEpisode() throws Exception {
        Podcast26303 list = openList().get();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        list.onContextItemSelected(menuItem(list, 1, 14));
        drain();
        assertEquals(1, completeTrack());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(0, completeTrack());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(1, completeTrack());
        assertEquals(-1, completeTrack());

        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        list.onContextItemSelected(menuItem(list, 1, 14));
        drain();
        assertEquals(0, completeTrack());
        list.onContextItemSelected(menuItem(list, 1, 14));
        drain();
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(-1, completeTrack());

        list.onContextItemSelected(menuItem(list, 1, 14));
        drain();
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26303_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.stop);
        drain();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void theEpisodeScreenShowsTheEpisodeAndDrivesThePlayer() throws Exception {
        Podcast26303 list = openList().get();
        ActivityController<Podcast26303_Episode> controller = openEpisode(list, 0);
        Podcast26303_Episode episode = controller.get();
        assertEquals("Second", text(episode, R.id.title_text));
        assertEquals(episode.getString(R.string.x_of_y, 1, 2), text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Two", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        drain();
        assertTrue(audio.get().isPlaying());
        assertEquals(E2, audio.get().getCurrentItem().uri);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        idle(0);
        assertEquals(7000, audio.get().getPosition());
        episode.findViewById(R.id.pause).performClick();
        drain();
        assertTrue(audio.get().isPaused());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertEquals(0, audio.get().getPosition());

        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals("First", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Second", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        drain();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void inDownloadModeAnEpisodeIsCachedWithProgressThenPlayedDeletedOrCancelled() throws Exception {
        Podcast26303 list = openList().get();
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();

        Podcast26303_Episode episode = openEpisode(list, 0).get();
        episode.findViewById(R.id.play).performClick();
        drain();
        String path = cache.get().getFilePath(E2);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        await(() -> cache.get().isCached(E2));
        drain();
        assertEquals(clip.length, new File(path).length());
        assertTrue(text(episode, R.id.status_text).length() > 0);
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isPlayingCachedFile());

        list.onContextItemSelected(menuItem(list, 0, 19)); // Delete
        drain();
        await(() -> !new File(path).exists() && !cache.get().isCached(E2));

        Podcast26303_Episode other = openEpisode(list, 1).get();
        other.findViewById(R.id.play).performClick();
        drain();
        await(() -> cache.get().getStatus(E1) == CacheItem.CacheStatus.DOWNLOADING);
        list.onContextItemSelected(menuItem(list, 1, 13)); // Cancel download
        drain();
        release.countDown();
        await(() -> cache.get().getStatus(E1) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.get().isCached(E1));
    }

    @Test
    public void aFailedDownloadIsReportedOnBothScreens() throws Exception {
        mediaCode = 404;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast26303 list = openList().get();
        Podcast26303_Episode episode = openEpisode(list, 0).get();
        episode.findViewById(R.id.play).performClick();
        drain();
        await(() -> cache.get().getStatus(E2) == CacheItem.CacheStatus.ERROR);
        drain();
        String message = ShadowToast.getTextOfLatestToast();
        assertNotNull(message);
        assertEquals(episode.getString(R.string.error_message, message), text(episode, R.id.status_text));
        assertFalse(audio.get().isPlaying());
    }

    // The launcher's row 3 opens the list; its playlist service runs until the list is shown.
    private ActivityController<Podcast26303> openList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<Podcast26303> controller = Robolectric.buildActivity(Podcast26303.class, intent).setup();
        drain();
        assertEquals(2, recycler(controller.get()).getAdapter().getItemCount());
        return controller;
    }

    private ActivityController<Podcast26303_Episode> openEpisode(Podcast26303 list, int index) throws Exception {
        row(list, index).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast26303_Episode> controller = Robolectric.buildActivity(Podcast26303_Episode.class, intent).setup();
        drain();
        return controller;
    }

    /** Runs what the screens started (playlist service, audio and cache services, downloads) and delivers broadcasts. */
    private void drain() throws Exception {
        for (Intent next; (next = nextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(Podcast26303_PlaylistManager.class.getName())) {
                IntentService manager = Robolectric.buildService(Podcast26303_PlaylistManager.class, next).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(next, 0, 1);
            } else if (name.equals(com.mivorio.dev245803.app672575.FileDownloader.class.getName())) {
                if (downloader == null || !"com.mivorio.dev245803.app672575.FileDownloader.action.CANCEL".equals(next.getAction())) {
                    downloader = Robolectric.buildService(com.mivorio.dev245803.app672575.FileDownloader.class, next).create().startCommand(0, 1);
                } else {
                    downloader.withIntent(next).startCommand(0, 2);
                    downloader.destroy();
                }
            } else {
                Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), next).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the playing episode run to its end; the index of the episode that follows, -1 if none plays. */
    private int completeTrack() throws Exception {
        idle(10000);
        drain();
        return audio.get().isPlaying() ? audio.get().currentTrackIndex : -1;
    }

    private Intent nextStartedService() {
        idle(0);
        return shadowOf(app).getNextStartedService();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(0);
            Thread.sleep(10);
        }
    }

    private int feedRequests() {
        return (int) requests.stream().filter(p -> p.equals("/podcast26303.xml")).count();
    }

    private static RecyclerView recycler(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private static View row(Activity activity, int index) {
        return recycler(activity).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String rowText(Activity activity, int index, int id) {
        return ((TextView) row(activity, index).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The long-press menu of a row, as the list fills it; the item of the given group (what it does), or null. */
    private static MenuItem menuItem(Podcast26303 list, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
