package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Podcast 08, a fixed list (remote file, bundled asset, live stream), reached from the launcher with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26308Test {
    private static final String P = "com.mivorio.dev245803.app672575.";
    private static final String REMOTE = "http://media.example.com/podcast26308/episode1.mp3";
    private static final String STREAM = "http://radio.example.com:8000/podcast26308";
    private static final int STREAM_ROW = 2;
    // the list screen's context-menu groups
    private static final int STREAM_ITEM = 14, PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19, CANCEL_DOWNLOAD = 13;

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] episodeBytes = new byte[30000];
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<ServiceController<FileDownloader>> downloaders = new ArrayList<>();
    private volatile boolean slow;
    private volatile boolean html;
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, episodeBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(episodeBytes, 0, 8000);
                out.flush();
                if (slow) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                out.write(episodeBytes, 8000, episodeBytes.length - 8000);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(2000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.generatePath(REMOTE)), new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 100)); // the bundled asset
        bind("audio.action.START", AudioService.class, audio);
        bind("audio.action.PLAY", AudioService.class, audio);
        bind("AudioCache.action.START", AudioCacheService.class, cache);
    }

    @After
    public void tearDown() {
        release.countDown();
        for (ServiceController<FileDownloader> downloader : downloaders) downloader.destroy();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void job1_theLauncherOpensTheListOfEpisodesAndUpGoesBack() {
        Podcast26308 list = openList();
        String[] titles = app.getResources().getStringArray(R.array.Podcast26308_track_titles);
        assertEquals(titles.length, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(list, i), R.id.row_title));
        }
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void job2_longPressStreamsAnEpisodeThenPausesRewindsAndStopsIt() {
        Podcast26308 list = openList();
        assertTrue(menuTitles(list, 0).contains(app.getString(R.string.audio_context_menu_stream)));
        choose(list, 0, STREAM_ITEM);
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.row_now_playing).getVisibility());

        List<String> menu = menuTitles(list, 0);
        for (int title : new int[] {R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind}) {
            assertTrue(menu.contains(app.getString(title)));
        }
        choose(list, 0, REWIND);
        assertTrue(audio.getPosition() < 500);
        choose(list, 0, PAUSE);
        assertTrue(audio.isPaused());
        choose(list, 0, STOP);
        assertTrue(audio.isStopped());
    }

    @Test
    public void job3_playModesDecideWhatFollowsAndStopAndGoToCurrentTrackAct() {
        Podcast26308 list = openList();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        choose(list, STREAM_ROW, STREAM_ITEM);
        idle(2200);
        assertEquals(REMOTE, audio.getCurrentItem().uri); // past the last episode the list starts over

        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        idle(4200);
        assertEquals(REMOTE, audio.getCurrentItem().uri); // the episode plays again
        assertFalse(audio.isStopped());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26308_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        choose(list, STREAM_ROW, STREAM_ITEM);
        idle(2400);
        assertTrue(audio.isPlaying()); // another episode follows the last
        choose(list, STREAM_ROW, STREAM_ITEM);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        idle(2200);
        assertTrue(audio.isStopped()); // the last episode ends the list

        choose(list, 0, STREAM_ITEM);
        idle(200);
        assertTrue(audio.isPlaying());
        shadowOf(list).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void job4_theEpisodeScreenShowsTheEpisodeAndDrivesTheService() {
        Podcast26308 list = openList();
        Podcast26308_Episode episode = openEpisode(list, 0);
        assertEquals(app.getResources().getStringArray(R.array.Podcast26308_track_titles)[0], text(episode, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 1, 3), text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility()); // a fixed list has no dates
        assertEquals(app.getResources().getStringArray(R.array.Podcast26308_track_descriptions)[0], text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        pump();
        idle(1100);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        idle(0);
        assertTrue(audio.getPosition() >= 2500);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertTrue(audio.getPosition() < 500);

        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());

        // another episode's screen goes back to the current one
        Podcast26308_Episode other = openEpisode(list, 1);
        assertEquals(app.getString(R.string.x_of_y, 2, 3), text(other, R.id.track_text));
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.x_of_y, 1, 3), text(other, R.id.track_text));
        assertEquals(app.getResources().getStringArray(R.array.Podcast26308_track_titles)[0], text(other, R.id.title_text));
    }

    @Test
    public void job5_downloadModeCachesThenPlaysTheFileTheListDeletesAndCancelStopsADownload() throws Exception {
        Podcast26308 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();

        slow = true;
        Podcast26308_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(REMOTE));
        assertFalse(text(episode, R.id.status_text).isEmpty());
        assertTrue(menuTitles(list, 0).contains(app.getString(R.string.audio_context_menu_cancel_download)));
        choose(list, 0, CANCEL_DOWNLOAD);
        release.countDown();
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(REMOTE));
        assertFalse(audio.isPlaying());

        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> cache.isCached(REMOTE) && audio.isPlayingCachedFile());
        File file = new File(cache.getFilePath(REMOTE));
        assertEquals(episodeBytes.length, file.length());
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

        assertTrue(menuTitles(list, 0).contains(app.getString(R.string.audio_context_menu_delete)));
        choose(list, 0, DELETE);
        await(() -> !file.exists() && !cache.isCached(REMOTE));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job6_aFailedDownloadIsReportedOnTheEpisodeScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        html = true;
        Podcast26308_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.ERROR);
        assertEquals(app.getString(R.string.error_message, "Unacceptable content-type."), text(episode, R.id.status_text));
        assertFalse(cache.isCached(REMOTE));
        assertFalse(audio.isPlaying());
    }

    // --- the launcher and the screens, as the user reaches them

    private Podcast26308 openList() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(7);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Podcast26308 list = Robolectric.buildActivity(Podcast26308.class, intent).setup().get();
        pump();
        return list;
    }

    private Podcast26308_Episode openEpisode(Podcast26308 list, int position) {
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26308_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast26308_Episode episode = Robolectric.buildActivity(Podcast26308_Episode.class, intent).setup().get();
        pump();
        return episode;
    }

    private View row(Podcast26308 list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1200);
        View row = recycler.getLayoutManager().findViewByPosition(position);
        assertNotNull(row);
        return row;
    }

    /** The row's context menu, built as a long press builds it. */
    private Menu contextMenu(Podcast26308 list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        return menu;
    }

    private List<String> menuTitles(Podcast26308 list, int position) {
        Menu menu = contextMenu(list, position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Long-presses the row and picks the item of the given group. */
    private void choose(Podcast26308 list, int position, int group) {
        Menu menu = contextMenu(list, position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        assertNotNull("no menu item of group " + group, chosen);
        list.onContextItemSelected(chosen);
        pump();
    }

    // --- the services the screens start and bind

    private void bind(String action, Class<? extends Service> type, Service service) {
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + action).setComponent(name), name, service.onBind(null));
    }

    /** Runs every service the screens started: audio and cache commands, downloads and the cache-file services. */
    private void pump() {
        idle(0);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (FileDownloader.Action.CANCEL.equals(next.getAction())) {
                    ServiceController<FileDownloader> running = downloaders.get(downloaders.size() - 1);
                    running.withIntent(next).startCommand(0, ++startId);
                    running.destroy(); // what the system does after stopSelf()
                } else {
                    downloaders.add(Robolectric.buildService(FileDownloader.class, next).create().startCommand(0, ++startId));
                }
            } else {
                runIntentService(next, name);
            }
            idle(0);
        }
    }

    private void runIntentService(Intent intent, String name) {
        try {
            IntentService service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(10);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
