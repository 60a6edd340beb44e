package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Podcast 10 (a fixed list: remote file, bundled asset, live stream) from the launcher, as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26310Test {
    private static final String P = "com.mivorio.dev245803.app672575.";
    private static final String EPISODE = "http://media.example.com/podcast26310/episode1.mp3";
    private static final String LIVE = "http://radio.example.com:8000/podcast26310";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] clip = new byte[40000];
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean slow;
    private volatile boolean missing;
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (missing) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, clip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip, 0, 10000);
                out.flush();
                if (slow) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                out.write(clip, 10000, clip.length - 10000);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(4000, 100));
        // the bundled clip and cached files
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));

        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // the screens bind with these intents
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void opensFromTheLauncherWithItsEpisodesAndGoesBackUp() {
        Podcast26310 screen = openList();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Episode 1", rowTitle(recycler, 0));
        assertEquals("Studio silence", rowTitle(recycler, 1));
        assertEquals("Live radio", rowTitle(recycler, 2));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressPlaysPausesStopsAndRewindsAnEpisode() {
        Podcast26310 screen = openList();
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_play);
        idle(500);
        assertTrue(audio.get().isPlaying());
        assertEquals(1, audio.get().currentTrackIndex);
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_now_playing).getVisibility());

        chooseFromLongPress(screen, 1, R.string.audio_context_menu_rewind);
        assertTrue(audio.get().getPosition() < 100);
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(audio.get().isPaused());
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(audio.get().isStopped());

        // the remote episode is streamed
        chooseFromLongPress(screen, 0, R.string.audio_context_menu_stream);
        idle(200);
        assertTrue(audio.get().isPlaying() && audio.get().isStreaming());
        assertEquals(EPISODE, audio.get().getCurrentItem().uri);
    }

    @Test
    public void playModesDecideWhatFollowsAndTheOptionsStopAndGoToTheCurrentTrack() {
        Podcast26310 screen = openList();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        chooseFromLongPress(screen, 0, R.string.audio_context_menu_stream);
        idle(3200);
        assertEquals(0, audio.get().currentTrackIndex);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        idle(3200);
        assertEquals(1, audio.get().currentTrackIndex);
        assertTrue(audio.get().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast26310_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        chooseFromLongPress(screen, 2, R.string.audio_context_menu_stream);
        idle(4200);
        assertEquals(0, audio.get().currentTrackIndex);

        // from the last episode, shuffle plays another one; in order (repeat off) nothing follows
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        chooseFromLongPress(screen, 2, R.string.audio_context_menu_stream);
        idle(4200);
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().currentTrackIndex < 2);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        chooseFromLongPress(screen, 2, R.string.audio_context_menu_stream);
        idle(4200);
        assertFalse(audio.get().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void theEpisodeScreenShowsAnEpisodeAndDrivesThePlayer() {
        Podcast26310 list = openList();
        row(list, 1).performClick();
        Podcast26310_Episode screen = openEpisode(list);
        assertEquals("Studio silence", text(screen, R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 2, 3), text(screen, R.id.track_text));
        assertEquals(View.GONE, screen.findViewById(R.id.date_text).getVisibility());
        assertEquals("A short silent clip bundled with the app", text(screen, R.id.description_text));

        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        idle(200);
        assertTrue(audio.get().isPlaying());
        assertEquals(1, audio.get().currentTrackIndex);
        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(audio.get().isPaused());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle(0);
        assertEquals(1500, audio.get().getPosition());
        shadowOf(screen).clickMenuItem(R.id.rewind);
        idle(0);
        assertEquals(0, audio.get().getPosition());

        // shown another episode, Go to current track returns to the playing one
        screen.onNewIntent(new Intent(app, Podcast26310_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 1", text(screen, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Studio silence", text(screen, R.id.title_text));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void inDownloadModeAnEpisodeIsCachedThenPlayedAndCanBeDeletedOrCancelled() throws Exception {
        Podcast26310 list = openList();
        chooseDownloadModeInThePreferences(list);
        row(list, 0).performClick();
        Podcast26310_Episode screen = openEpisode(list);
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        await(() -> cache.get().isCached(EPISODE));
        runStartedServices();
        idle(200);
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isPlayingCachedFile());
        File file = new File(cache.get().getFilePath(EPISODE));
        assertTrue(file.exists());

        // back on the list, Delete removes the cached file
        chooseFromLongPress(list, 0, R.string.audio_context_menu_delete);
        await(() -> !cache.get().isCached(EPISODE));
        assertFalse(file.exists());

        // a running download is cancelled from the long-press menu
        slow = true;
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        await(() -> cache.get().getStatus(EPISODE) == CacheStatus.DOWNLOADING);
        idle(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
        chooseFromLongPress(list, 0, R.string.audio_context_menu_cancel_download);
        downloader.destroy();
        release.countDown();
        await(() -> cache.get().getStatus(EPISODE) == CacheStatus.CANCELLED);
    }

    @Test
    public void aFailedDownloadIsReportedOnTheEpisodeScreen() throws Exception {
        missing = true;
        Podcast26310 list = openList();
        chooseDownloadModeInThePreferences(list);
        row(list, 0).performClick();
        Podcast26310_Episode screen = openEpisode(list);
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        await(() -> cache.get().getStatus(EPISODE) == CacheStatus.ERROR);
        idle(0);
        assertTrue(text(screen, R.id.status_text).startsWith(screen.getString(R.string.error_message, "").trim()));
        assertFalse(audio.get().isPlaying());
    }

    // --- plumbing: the launcher, the screens' services and menus

    private Podcast26310 openList() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView podcasts = (ListView) launcher.findViewById(R.id.list);
        shadowOf(podcasts).performItemClick(9);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Podcast26310 screen = Robolectric.buildActivity(Podcast26310.class, intent).setup().get();
        idle(0);
        runStartedServices();
        return screen;
    }

    private Podcast26310_Episode openEpisode(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Podcast26310_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast26310_Episode screen = Robolectric.buildActivity(Podcast26310_Episode.class, intent).setup().get();
        idle(0);
        runStartedServices();
        return screen;
    }

    private void chooseDownloadModeInThePreferences(Activity from) {
        shadowOf(from).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(from).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayerType.DOWNLOAD_AND_PLAY.name());
    }

    private View row(Podcast26310 screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(RecyclerView recycler, int position) {
        return ((TextView) row((Podcast26310) recycler.getContext(), position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row and chooses the item with the given title from its context menu. */
    private void chooseFromLongPress(Podcast26310 screen, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no " + screen.getString(title) + " in the menu", chosen);
        assertTrue(screen.onContextItemSelected(chosen));
        idle(0);
        runStartedServices();
    }

    /** Runs what the screens started in the services they talk to. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                downloader = (downloader == null ? Robolectric.buildService(FileDownloader.class, intent).create()
                        : downloader.withIntent(intent)).startCommand(0, ++startId);
            }
            idle(0);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(0);
            runStartedServices();
            Thread.sleep(10);
        }
    }
}
