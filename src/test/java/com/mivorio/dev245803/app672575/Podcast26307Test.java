/*
 * Drives podcast 07's list and episode screens under Robolectric, from a launcher intent through
 * to the real audio and cache services. Every feed and media request is answered by the handler
 * set up in setUp, which reads the volatile feed field on each request, so each test sets the feed
 * text before it opens the list. The helpers chain the user's steps: choose long-presses a row and
 * picks a context item, tap opens the episode screen, and await runs the started services while
 * moving the clock. Each shadow player lasts 2000 ms, so idle with a longer time runs a track to
 * its end.
 */
package com.mivorio.dev245803.app672575;

import static com.mivorio.dev245803.app672575.PodcastScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Podcast 07 (a feed) from the launcher: its list and episode screens over the real services; feed and media from a local server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26307Test {
    private static final String MEDIA = "http://media.example.com/podcast26307/";
    private static final String E1 = MEDIA + "e1.mp3";
    private static final String E2 = MEDIA + "e2.mp3";

    private final PodcastScreenTestSupport support = new PodcastScreenTestSupport();
    private final Application app = support.app;
    /**
     * Body served for every non-feed request: 40000 zero bytes, which shows as 39 whole KiB in the
     * download progress bar.
     */
    private final byte[] bytes = new byte[40000];
    /**
     * Feed URIs in the order they were requested; copy-on-write because the server's handler adds
     * entries while the test reads them.
     */
    private final List<String> feedRequests = new CopyOnWriteArrayList<>();
    /**
     * The slow.mp3 handler waits on this after its first 10000 bytes; counting it down lets that
     * download finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Read by the handler on every feed request, so changing it before a refresh changes what the
     * next fetch returns.
     */
    private volatile String feed;
    private AudioService audio;
    private AudioCacheService cache;

    /**
     * Builds an RSS 2.0 channel with one item per URI: item i+1 gets the title "Episode i+1", a
     * matching description, a pubDate and an audio/mpeg enclosure of that URI. With E1 and E2 the
     * list shows Episode 1 and Episode 2.
     */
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
        // Feed URIs, ending in .xml, are logged and get the current feed text. Everything else
        // gets the 40000-byte body, typed text/html when the URI holds "moved" and audio/mpeg
        // otherwise.
        support.serve(exchange -> {
            String uri = exchange.getRequestURI().toString();
            boolean xml = uri.endsWith(".xml");
            if (xml) feedRequests.add(uri);
            byte[] body = xml ? feed.getBytes(StandardCharsets.UTF_8) : bytes;
            exchange.getResponseHeaders().set("Content-Type", xml ? "application/rss+xml" : uri.contains("moved") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // slow.mp3 sends 10000 bytes and flushes, then blocks on release for up to 10 s,
                // so a download can be seen in DOWNLOADING and cancelled.
                if (uri.endsWith("slow.mp3")) {
                    out.write(body, 0, 10000);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                }
                // Writes the rest of the body: from offset 10000 for slow.mp3 (30000 bytes),
                // otherwise all 40000 bytes from 0.
                out.write(body, uri.endsWith("slow.mp3") ? 10000 : 0, uri.endsWith("slow.mp3") ? body.length - 10000 : body.length);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the server thread still sees
                // the interrupt.
                Thread.currentThread().interrupt();
            }
        });
        // Every player source reports a 2000 ms duration and prepares in 10 ms, so idling 2100 ms
        // takes a track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        // Clears the static current playlist, so each test loads its list anew instead of reusing
        // one left in memory.
        Podcast26307_PlaylistManager.setCurrentPlaylist(null);
        support.bindRealServices();
        audio = support.audio.get();
        cache = support.cache.get();
    }

    @After
    public void tearDown() {
        // Frees a slow.mp3 handler that is still waiting before the downloaders and the server are
        // shut down.
        release.countDown();
        support.destroyDownloaders();
        support.stopServing();
    }

    /** Runs what the screens started, then waits until the condition holds; the clock runs 10 ms a round (players prepare). */
    private void await(BooleanSupplier condition) {
        support.runStartedServices();
        support.await(() -> {
            boolean holds = condition.getAsBoolean();
            // Each failed check moves the clock 10 ms, so player preparation and timed callbacks
            // can advance between checks.
            if (!holds) idle(10);
            return holds;
        });
    }

    /** The launcher's row for podcast 07, then the list screen the launcher starts, with its episodes listed. */
    private ActivityController<Podcast26307> openFromLauncher() {
        // Launch intent for launcher index 6; setup runs the screen to resumed, and rows appear
        // only once the playlist load has filled the adapter.
        ActivityController<Podcast26307> list = Robolectric.buildActivity(Podcast26307.class, launchFromLauncher(6)).setup();
        await(() -> recycler(list.get()).getChildCount() > 0);
        return list;
    }

    /**
     * title is a string resource id. The item must exist and be handled, and the services it
     * started are then run so the effect shows at once.
     */
    private void choose(Podcast26307 list, int position, int title) {
        MenuItem chosen = itemTitled(longPress(list, position), title);
        assertNotNull(chosen);
        assertTrue(list.onContextItemSelected(chosen));
        support.runStartedServices();
    }

    private ActivityController<Podcast26307_Episode> tap(ActivityController<Podcast26307> list, int position) {
        row(list.get(), position).performClick();
        // The list is paused and stopped as it would be behind the new screen; openStarted then
        // builds the episode activity from the intent the click started.
        list.pause().stop();
        ActivityController<Podcast26307_Episode> episode = openStarted(list.get(), Podcast26307_Episode.class);
        support.runStartedServices();
        return episode;
    }

    @Test
    public void theFeedIsExpandedSavedReloadedAndRefreshedAndUpReturnsToTheLauncher() {
        feed = feed(E1, E2);
        ActivityController<Podcast26307> list = openFromLauncher();
        assertEquals(2, recycler(list.get()).getAdapter().getItemCount());
        assertEquals("Episode 1", text(row(list.get(), 0), R.id.row_title));
        // The first open fetches the feed once and saves the expanded list to a file.
        assertEquals(1, feedRequests.size());
        assertEquals("http://feeds.example.com/podcast26307.xml", feedRequests.get(0));
        assertTrue(new File(app.getFilesDir(), "Podcast26307_playlist.json").isFile());
        list.pause().stop().destroy();
        support.runStartedServices();

        // With the in-memory playlist cleared, the reopen reads the saved file, so the request
        // count stays at 1.
        Podcast26307_PlaylistManager.setCurrentPlaylist(null);
        list = openFromLauncher();
        assertEquals("Episode 2", text(row(list.get(), 1), R.id.row_title));
        assertEquals(1, feedRequests.size());

        // Refresh fetches again, now with three items, so the count reaches 2 and the adapter
        // holds 3 rows.
        feed = feed(E1, E2, MEDIA + "e3.mp3");
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        Podcast26307 screen = list.get();
        await(() -> recycler(screen).getAdapter().getItemCount() == 3);
        assertEquals(2, feedRequests.size());

        // Up starts the launcher activity and finishes the list.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theLongPressMenuPlaysPausesStopsAndRewindsAnEpisode() {
        feed = feed(E1, E2);
        Podcast26307 list = openFromLauncher().get();
        // Before anything plays, the long-press menu has no pause item.
        assertNull(itemTitled(longPress(list, 1), R.string.audio_context_menu_pause));
        choose(list, 1, R.string.audio_context_menu_stream);
        // 500 ms covers the 10 ms preparation, and the playing row shows its now-playing marker.
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(E2, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.row_now_playing).getVisibility());

        choose(list, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getPosition());
        choose(list, 1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(list, 1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void playModesDecideWhatFollowsAndTheOptionsStopAndGoToTheCurrentEpisode() {
        feed = feed(E1, E2);
        Podcast26307 list = openFromLauncher().get();
        // Repeat single: after 2100 ms the 2000 ms track has ended, and index 0 plays again.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        choose(list, 0, R.string.audio_context_menu_stream);
        idle(2100);
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());

        // Repeat all from the last row: its end wraps around to index 0.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        choose(list, 1, R.string.audio_context_menu_stream);
        idle(2100);
        assertEquals(0, audio.currentTrackIndex);

        // Repeat off: the replay of index 0 ends and playback moves on to index 1.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        idle(2100);
        assertEquals(1, audio.currentTrackIndex);
        // Go to current track starts the episode screen with TRACK_INDEX 1.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26307_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        // Index 1 is the last one, so with repeat off its end stops the service.
        idle(2100);
        assertTrue(audio.isStopped());

        // Shuffle on: after index 1 ends, index 0 follows and plays.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        choose(list, 1, R.string.audio_context_menu_stream);
        idle(2100);
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        // Index 1 is streamed again and shuffle is turned off, so the last episode's end stops
        // playback.
        choose(list, 1, R.string.audio_context_menu_stream);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        idle(2100);
        assertTrue(audio.isStopped());

        choose(list, 0, R.string.audio_context_menu_stream);
        // The stop option stops playback once the started service has run.
        shadowOf(list).clickMenuItem(R.id.stop);
        support.runStartedServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void theChosenRepeatModeOutlastsReopeningTheListAndTheShuffleModeARefresh() {
        feed = feed(E1, E2);
        ActivityController<Podcast26307> list = openFromLauncher();
        // Repeat all is chosen, then the list is destroyed and the in-memory playlist is cleared,
        // so the mode must come back from the saved list.
        shadowOf(list.get()).clickMenuItem(R.id.repeat_mode_all);
        list.pause().stop().destroy();
        support.runStartedServices();

        Podcast26307_PlaylistManager.setCurrentPlaylist(null);
        Podcast26307 screen = openFromLauncher().get();
        choose(screen, 1, R.string.audio_context_menu_stream);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Shuffle is set before a refresh that adds a third item, and both it and repeat all
        // survive on the service.
        feed = feed(E1, E2, MEDIA + "e3.mp3");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> recycler(screen).getAdapter().getItemCount() == 3);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void anUnreadableSavedListEndsItsLoadWithAnErrorAndTheFeedIsListedAgain() throws Exception {
        feed = feed(E1, E2);
        // A truncated JSON array that cannot be parsed.
        Files.write(new File(app.getFilesDir(), "Podcast26307_playlist.json").toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        // Sends the LOAD action straight to the manager, so its status can be seen ending at
        // ERROR_LOADING.
        handleIntent(new Intent(PACKAGE + "Podcast26307.PlaylistManager.action.LOAD", null, app, Podcast26307_PlaylistManager.class)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", "Podcast26307_playlist.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast26307_PlaylistManager.getStatus(app));

        // Opening the list afterwards still lists both episodes from the feed.
        ActivityController<Podcast26307> list = openFromLauncher();
        assertEquals(2, recycler(list.get()).getAdapter().getItemCount());
    }

    @Test
    public void theEpisodeScreenShowsTheEpisodeAndDrivesTheService() {
        feed = feed(E1, E2);
        ActivityController<Podcast26307> list = openFromLauncher();
        // Episode 2 is made current before the screen for Episode 1 opens.
        choose(list.get(), 1, R.string.audio_context_menu_stream);
        Podcast26307_Episode episode = tap(list, 0).get();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 1", text(screen, R.id.title_text));
        // The track text gives position and total: the first of two.
        assertEquals("1 of 2", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("About episode 1", text(screen, R.id.description_text));

        // Go to current track switches this screen to Episode 2.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(screen, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        support.runStartedServices();
        assertTrue(audio.isStopped());

        // Play after the stop plays the current item again, which is E2.
        screen.findViewById(R.id.play).performClick();
        support.runStartedServices();
        idle(100);
        assertTrue(audio.isPlaying());
        assertEquals(E2, audio.getCurrentItem().uri);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The progress change is sent with fromUser true, which the screen passes on as a seek to
        // 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        support.runStartedServices();
        assertEquals(1500, audio.getPosition());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        support.runStartedServices();
        assertEquals(0, audio.getPosition());
        screen.findViewById(R.id.pause).performClick();
        support.runStartedServices();
        assertTrue(audio.isPaused());
    }

    @Test
    public void inDownloadModeAnEpisodeIsCachedWithProgressPlayedDeletedOrCancelled() {
        String slow = MEDIA + "slow.mp3";
        feed = feed(E1, slow);
        ActivityController<Podcast26307> list = openFromLauncher();
        ActivityController<Podcast26307_Episode> episode = tap(list, 0);
        // Download mode is chosen on the preference screen; the episode screen is then stopped and
        // restarted, as when the user returns to it.
        ActivityController<PodcastPreferences> preferences = chooseDownloadModeInThePreferences(episode.get());
        episode.pause().stop();
        preferences.pause().stop().destroy();
        episode.restart().start().resume();
        support.runStartedServices();

        View screen = episode.get().getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        // Play downloads E1 first and then plays the cached file.
        await(() -> cache.isCached(E1) && audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
        // The progress maximum is in KiB: 40000 / 1024 = 39 by integer division.
        assertEquals(bytes.length / 1024, ((android.widget.ProgressBar) screen.findViewById(R.id.download_progress)).getMax());
        File file = new File(cache.getFilePath(E1));
        assertTrue(file.isFile());

        episode.pause().stop();
        list.restart().start().resume();
        await(() -> recycler(list.get()).getChildCount() == 2);
        // Delete from the list removes both the file and the cache entry.
        choose(list.get(), 0, R.string.audio_context_menu_delete);
        await(() -> !file.exists() && !cache.isCached(E1));

        // Row 1 is slow.mp3: its download stalls after 10000 bytes, so DOWNLOADING holds until
        // cancel.
        episode = tap(list, 1);
        episode.get().getWindow().getDecorView().findViewById(R.id.play).performClick();
        await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING);
        episode.pause().stop();
        list.restart().start().resume();
        support.runStartedServices();
        choose(list.get(), 1, R.string.audio_context_menu_cancel_download);
        // The handler is released after the cancel so it can end, and the status then reads
        // CANCELLED.
        release.countDown();
        await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED);
    }

    @Test
    public void aFailedDownloadIsReportedOnTheEpisodeScreen() {
        feed = feed(MEDIA + "moved.mp3");
        ActivityController<Podcast26307> list = openFromLauncher();
        // Download mode is set straight in the default preferences this time.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast26307_Episode episode = tap(list, 0).get();
        View screen = episode.getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        // moved.mp3 is served as text/html, so the download ends with this error text and nothing
        // plays.
        String expected = app.getString(R.string.error_message, "Unacceptable content-type.");
        await(() -> text(screen, R.id.status_text).equals(expected));
        assertFalse(audio.isPlaying());
    }
}
