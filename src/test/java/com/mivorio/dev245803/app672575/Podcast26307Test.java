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
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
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

/** Podcast 07 (a feed) from the launcher: its list and episode screens over the real services; feed and media from a local server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26307Test {
    private static final String P = "com.mivorio.dev245803.app672575.";
    private static final String MEDIA = "http://media.example.com/podcast26307/";
    private static final String E1 = MEDIA + "e1.mp3";
    private static final String E2 = MEDIA + "e2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] bytes = new byte[40000];
    private final List<String> feedRequests = new CopyOnWriteArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private final Map<String, ServiceController<Service>> others = new HashMap<>();
    private volatile String feed;
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private int startId;

    private static String feed(String... uris) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Jazz</title>");
        for (int i = 0; i < uris.length; i++) {
            rss.append("<item><title>Episode ").append(i + 1).append("</title><description>About episode ").append(i + 1)
                    .append("</description><pubDate>Mon, 0").append(i + 1).append(" Jun 2025 08:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"").append(uris[i]).append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            boolean xml = uri.endsWith(".xml");
            if (xml) feedRequests.add(uri);
            byte[] body = xml ? feed.getBytes(StandardCharsets.UTF_8) : bytes;
            exchange.getResponseHeaders().set("Content-Type", xml ? "application/rss+xml" : uri.contains("moved") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (uri.endsWith("slow.mp3")) {
                    out.write(body, 0, 10000);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, uri.endsWith("slow.mp3") ? 10000 : 0, uri.endsWith("slow.mp3") ? body.length - 10000 : body.length);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        Podcast26307_PlaylistManager.setCurrentPlaylist(null);

        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs what the screens started (services get their intents) and delivers broadcasts, until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                run(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
            Thread.sleep(10);
        }
    }

    private void settle() throws Exception {
        await(() -> true);
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(Podcast26307_PlaylistManager.class.getName())) {
            IntentService manager = Robolectric.buildService(Podcast26307_PlaylistManager.class, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
        } else {
            ServiceController<Service> service = others.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                others.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The launcher's row for podcast 07, then the list screen the launcher starts, with its episodes listed. */
    private ActivityController<Podcast26307> openFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(6);
        ActivityController<Podcast26307> list = Robolectric.buildActivity(Podcast26307.class, shadowOf(launcher).getNextStartedActivity()).setup();
        await(() -> rows(list.get()).getChildCount() > 0);
        return list;
    }

    private static RecyclerView rows(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row: the row fills a real context menu. */
    private static ContextMenu longPress(Activity screen, int position) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        rows(screen).getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem item(Menu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(RuntimeEnvironment.getApplication().getString(title))) return menu.getItem(i);
        }
        return null;
    }

    private void choose(Podcast26307 list, int position, int title) throws Exception {
        MenuItem chosen = item(longPress(list, position), title);
        assertNotNull(chosen);
        assertTrue(list.onContextItemSelected(chosen));
        settle();
    }

    private ActivityController<Podcast26307_Episode> tap(ActivityController<Podcast26307> list, int position) throws Exception {
        rows(list.get()).getChildAt(position).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Podcast26307_Episode.class.getName(), intent.getComponent().getClassName());
        list.pause().stop();
        ActivityController<Podcast26307_Episode> episode = Robolectric.buildActivity(Podcast26307_Episode.class, intent).setup();
        settle();
        return episode;
    }

    @Test
    public void theFeedIsExpandedSavedReloadedAndRefreshedAndUpReturnsToTheLauncher() throws Exception {
        feed = feed(E1, E2);
        ActivityController<Podcast26307> list = openFromLauncher();
        assertEquals(2, rows(list.get()).getAdapter().getItemCount());
        assertEquals("Episode 1", text(rows(list.get()).getChildAt(0), R.id.row_title));
        assertEquals(1, feedRequests.size());
        assertEquals("http://feeds.example.com/podcast26307.xml", feedRequests.get(0));
        assertTrue(new File(app.getFilesDir(), "Podcast26307_playlist.json").isFile());
        list.pause().stop().destroy();
        settle();

        Podcast26307_PlaylistManager.setCurrentPlaylist(null);
        list = openFromLauncher();
        assertEquals("Episode 2", text(rows(list.get()).getChildAt(1), R.id.row_title));
        assertEquals(1, feedRequests.size());

        feed = feed(E1, E2, MEDIA + "e3.mp3");
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        Podcast26307 screen = list.get();
        await(() -> rows(screen).getAdapter().getItemCount() == 3);
        assertEquals(2, feedRequests.size());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theLongPressMenuPlaysPausesStopsAndRewindsAnEpisode() throws Exception {
        feed = feed(E1, E2);
        Podcast26307 list = openFromLauncher().get();
        assertNull(item(longPress(list, 1), R.string.audio_context_menu_pause));
        choose(list, 1, R.string.audio_context_menu_stream);
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(E2, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, rows(list).getChildAt(1).findViewById(R.id.row_now_playing).getVisibility());

        choose(list, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getPosition());
        choose(list, 1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(list, 1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void playModesDecideWhatFollowsAndTheOptionsStopAndGoToTheCurrentEpisode() throws Exception {
        feed = feed(E1, E2);
        Podcast26307 list = openFromLauncher().get();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        choose(list, 0, R.string.audio_context_menu_stream);
        idle(2100);
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        choose(list, 1, R.string.audio_context_menu_stream);
        idle(2100);
        assertEquals(0, audio.currentTrackIndex);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        idle(2100);
        assertEquals(1, audio.currentTrackIndex);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26307_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        idle(2100);
        assertTrue(audio.isStopped());

        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        choose(list, 1, R.string.audio_context_menu_stream);
        idle(2100);
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        choose(list, 1, R.string.audio_context_menu_stream);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        idle(2100);
        assertTrue(audio.isStopped());

        choose(list, 0, R.string.audio_context_menu_stream);
        shadowOf(list).clickMenuItem(R.id.stop);
        settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void theEpisodeScreenShowsTheEpisodeAndDrivesTheService() throws Exception {
        feed = feed(E1, E2);
        ActivityController<Podcast26307> list = openFromLauncher();
        choose(list.get(), 1, R.string.audio_context_menu_stream);
        Podcast26307_Episode episode = tap(list, 0).get();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 1", text(screen, R.id.title_text));
        assertEquals("1 of 2", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("About episode 1", text(screen, R.id.description_text));

        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(screen, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        settle();
        assertTrue(audio.isStopped());

        screen.findViewById(R.id.play).performClick();
        settle();
        idle(100);
        assertTrue(audio.isPlaying());
        assertEquals(E2, audio.getCurrentItem().uri);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertEquals(1500, audio.getPosition());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        settle();
        assertEquals(0, audio.getPosition());
        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());
    }

    @Test
    public void inDownloadModeAnEpisodeIsCachedWithProgressPlayedDeletedOrCancelled() throws Exception {
        String slow = MEDIA + "slow.mp3";
        feed = feed(E1, slow);
        ActivityController<Podcast26307> list = openFromLauncher();
        ActivityController<Podcast26307_Episode> episode = tap(list, 0);
        shadowOf(episode.get()).clickMenuItem(R.id.preferences);
        episode.pause().stop();
        ActivityController<PodcastPreferences> preferences =
                Robolectric.buildActivity(PodcastPreferences.class, shadowOf(episode.get()).getNextStartedActivity()).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.get().getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayerType.DOWNLOAD_AND_PLAY.name());
        preferences.pause().stop().destroy();
        episode.restart().start().resume();
        settle();

        View screen = episode.get().getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        await(() -> cache.isCached(E1) && audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
        assertEquals(bytes.length / 1024, ((android.widget.ProgressBar) screen.findViewById(R.id.download_progress)).getMax());
        File file = new File(cache.getFilePath(E1));
        assertTrue(file.isFile());

        episode.pause().stop();
        list.restart().start().resume();
        await(() -> rows(list.get()).getChildCount() == 2);
        choose(list.get(), 0, R.string.audio_context_menu_delete);
        await(() -> !file.exists());
        assertFalse(cache.isCached(E1));

        episode = tap(list, 1);
        episode.get().getWindow().getDecorView().findViewById(R.id.play).performClick();
        await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING);
        episode.pause().stop();
        list.restart().start().resume();
        settle();
        choose(list.get(), 1, R.string.audio_context_menu_cancel_download);
        others.get(FileDownloader.class.getName()).destroy();
        release.countDown();
        await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED);
    }

    @Test
    public void aFailedDownloadIsReportedOnTheEpisodeScreen() throws Exception {
        feed = feed(MEDIA + "moved.mp3");
        ActivityController<Podcast26307> list = openFromLauncher();
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast26307_Episode episode = tap(list, 0).get();
        View screen = episode.getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        String expected = app.getString(R.string.error_message, "Unacceptable content-type.");
        await(() -> text(screen, R.id.status_text).equals(expected));
        assertFalse(audio.isPlaying());
    }
}
