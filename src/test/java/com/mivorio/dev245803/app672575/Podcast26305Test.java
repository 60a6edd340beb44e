/*
 * Robolectric tests that drive the feed-backed podcast screen through its list activity, its
 * episode activity, and the real audio and cache services bound by PodcastScreenTestSupport. setUp
 * starts a local HTTP handler that serves the RSS feed for any path ending in .xml and the zeroed
 * audio buffer for every other path, and it records each path so tests can count feed fetches.
 * After each user action the tests call pump so that started service intents run before the
 * assertions. They call idle to let play time pass across the 3000 ms tracks. The slow flag and
 * the release latch hold an audio response partway through its body, which lets a test watch a
 * download while it is still running or cancel it.
 */
package com.mivorio.dev245803.app672575;

import static com.mivorio.dev245803.app672575.PodcastScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Podcast 26305 (a feed) from the launcher: list, playback, options, episode screen, downloads, errors. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26305Test {
    private static final String E1 = "http://media.example.com/e1.mp3";
    private static final String E2 = "http://media.example.com/e2.mp3";
    /**
     * Items are listed newest first, so row 0 is "Second" with E2 and row 1 is "First" with E1;
     * every test's row indexes and expected URIs follow from this order.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Second</title><description>Two</description><pubDate>Mon, 09 Jun 2025 08:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + E2 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>First</title><description>One</description><pubDate>Mon, 02 Jun 2025 08:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + E1 + "\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final PodcastScreenTestSupport support = new PodcastScreenTestSupport();
    private final Application app = support.app;
    /**
     * The buffer is all zeros, and its 40000 bytes leave room for the 10000-byte split that slow
     * mode makes.
     */
    private final byte[] audio = new byte[40000];
    private final List<String> requests = new ArrayList<>();
    /**
     * Volatile because the server thread reads it, and the download test puts a new latch here so
     * that a second download can be held after the first latch was counted down.
     */
    private volatile CountDownLatch release = new CountDownLatch(1);
    /**
     * When true, the handler writes only the first 10000 audio bytes and waits on release before
     * writing the other 30000.
     */
    private volatile boolean slow;
    /**
     * Content-Type sent with audio responses; the failure test sets it to text/html so that the
     * download is refused.
     */
    private volatile String mediaType = "audio/mpeg";
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        // The handler runs on the server's thread, not the test thread, which is why the fields it
        // reads are volatile.
        support.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean feed = path.endsWith(".xml");
            byte[] body = feed ? FEED.getBytes(StandardCharsets.UTF_8) : audio;
            exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml" : mediaType);
            // The full length is declared up front, so a held response looks to the client like a
            // body still arriving rather than one that has ended.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!feed && slow) {
                    out.write(body, 0, 10000);
                    out.flush();
                    try {
                        // The wait gives up after 10 seconds even without a release, and it then
                        // sends the rest of the body anyway.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // On interrupt the body stays short of its declared length;
                        // try-with-resources still closes the stream.
                        return;
                    }
                    out.write(body, 10000, body.length - 10000);
                } else {
                    out.write(body);
                }
            }
        });
        // The 3000 given here is the track length that the idle(3500) waits below rely on to get
        // past the end of an episode.
        addMediaInfo(E1, 3000, 100);
        addMediaInfo(E2, 3000, 100);
        support.bindRealServices();
        support.playerPreparesMillis = 150;
        audioService = support.audio.get();
        cacheService = support.cache.get();
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler thread held in slow mode, so that stopping the
        // server does not sit through the 10-second wait.
        release.countDown();
        support.destroyDownloaders();
        support.stopServing();
    }

    @Test
    public void listShowsTheFeedSavesItLoadsItOnTheNextStartRefreshesAndGoesUp() {
        ActivityController<Podcast26305> first = openFromLauncher();
        Podcast26305 list = first.get();
        assertEquals("Second", rowTitle(list, 0));
        assertEquals("First", rowTitle(list, 1));
        // The first start has no saved playlist, so it fetches the feed exactly once.
        assertEquals(1, feedRequests());
        // Tearing the activity down is what leads to the playlist file being written; pump runs
        // started services before the file check.
        first.pause().stop().destroy();
        pump();
        assertTrue(app.getFileStreamPath("Podcast26305_playlist.json").exists());

        Podcast26305 again = openFromLauncher().get();
        assertEquals("Second", rowTitle(again, 0));
        assertEquals(1, feedRequests()); // loaded from the saved file

        // Refresh must go to the network even though a saved file exists, so the request count
        // rises to 2.
        assertTrue(shadowOf(again).clickMenuItem(R.id.refresh));
        pump();
        assertEquals(2, feedRequests());
        assertEquals(2, again.recyclerView.getAdapter().getItemCount());

        assertTrue(shadowOf(again).clickMenuItem(android.R.id.home));
        // Home navigates up: it starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void longPressStreamsAnEpisodeThenRewindsPausesAndStopsIt() {
        Podcast26305 list = openFromLauncher().get();
        select(list, 0, R.string.audio_context_menu_stream);
        assertTrue(audioService.isPlaying());
        assertEquals(E2, audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_now_playing).getVisibility());

        // One second of play gives rewind a position to reset, and the bound of under 500 leaves
        // room for time that passes after the rewind.
        idle(1000);
        select(list, 0, R.string.audio_context_menu_rewind);
        assertTrue(audioService.getPosition() < 500);
        select(list, 0, R.string.audio_context_menu_pause);
        assertTrue(audioService.isPaused());
        select(list, 0, R.string.audio_context_menu_stop);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatDecideWhatFollowsStopStopsAndGotoOpensTheCurrentEpisode() {
        Podcast26305 list = openFromLauncher().get();
        select(list, 0, R.string.audio_context_menu_stream);
        // Single repeat is chosen while E2 plays, and 3500 ms passes its 3000 ms end once.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        idle(3500);
        assertEquals(E2, audioService.getCurrentItem().uri); // the same episode again
        assertTrue(audioService.isPlaying());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        idle(3500);
        // With repeat off, E2 at row 0 is followed by E1 at row 1.
        assertEquals(E1, audioService.getCurrentItem().uri); // the next one

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        idle(3500);
        // E1 is the last row, so repeat-all wraps back to E2 at row 0.
        assertEquals(E2, audioService.getCurrentItem().uri); // past the last, from the top

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26305_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX is 0 because the current episode E2 sits at row 0.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(list).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audioService.isStopped());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        // With two episodes and shuffle on, the only other choice after E1 is E2.
        select(list, 1, R.string.audio_context_menu_stream);
        idle(3500);
        assertEquals(E2, audioService.getCurrentItem().uri); // the only other one
        // E1 is restarted and shuffle turned off; because E1 is last and repeat is off, playback
        // stops at its end.
        select(list, 1, R.string.audio_context_menu_stream);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        idle(3500);
        assertTrue(audioService.isStopped()); // the last one ended: nothing follows
    }

    @Test
    public void shuffleSurvivesARefreshAndRepeatSurvivesReopeningTheList() {
        ActivityController<Podcast26305> first = openFromLauncher();
        Podcast26305 list = first.get();
        // Shuffle is switched on before the refresh, so the assertion below shows that reloading
        // the feed keeps it.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        pump();
        select(list, 1, R.string.audio_context_menu_stream);
        idle(3500);
        assertEquals(E2, audioService.getCurrentItem().uri); // shuffled: the other one follows
        assertTrue(audioService.isPlaying());

        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // Repeat-all is set just before the activity is destroyed, and the reopened list must
        // still wrap from E1 back to E2.
        first.pause().stop().destroy();
        pump();
        Podcast26305 again = openFromLauncher().get();
        select(again, 1, R.string.audio_context_menu_stream);
        idle(3500);
        assertEquals(E2, audioService.getCurrentItem().uri); // past the last, from the top
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndDrivesTheService() {
        Podcast26305 list = openFromLauncher().get();
        ActivityController<Podcast26305_Episode> controller = openEpisode(list, 0);
        Podcast26305_Episode episode = controller.get();
        assertEquals("Second", text(episode, R.id.title_text));
        // Row 0 of two items is shown one-based as "1 of 2".
        assertEquals("1 of 2", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Two", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true acts like a drag; 2000 lies inside the
        // 3000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(0);
        assertTrue(audioService.getPosition() >= 2000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertTrue(audioService.getPosition() < 500);
        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // newIntent redelivers to the same activity instance, which must redraw for index 1
        // ("First").
        controller.newIntent(new Intent(app, Podcast26305_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("First", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        // Go to current track brings the screen back to the playing E2, even though the intent
        // showed E1.
        assertEquals("Second", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void downloadModePlaysTheCachedFileDeletesItAndCancelsARunningDownload() throws Exception {
        Podcast26305 list = openFromLauncher().get();
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // commit writes synchronously, so the download mode is already in force when play is
        // pressed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();

        slow = true;
        Podcast26305_Episode episode = openEpisode(list, 0).get();
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cacheService.getStatus(E2));
        // The cached file is a new data source for the media player shadow, so it is registered
        // before the download completes and playback of the file starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheService.getFilePath(E2)), new ShadowMediaPlayer.MediaInfo(3000, 100));
        // Releasing the latch lets the remaining 30000 bytes go out and the download finish.
        release.countDown();
        await(() -> cacheService.isCached(E2));
        pump();
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.isPlayingCachedFile());
        File file = new File(cacheService.getFilePath(E2));
        assertTrue(file.exists());

        shadowOf(list).clickMenuItem(R.id.stop);
        pump();
        select(list, 0, R.string.audio_context_menu_delete);
        await(() -> !cacheService.isCached(E2));
        assertFalse(file.exists());

        // a second download, held by the server, is cancelled from the list
        release = new CountDownLatch(1);
        // slow is still true, so this download of E1 at row 1 is held after its first 10000 bytes.
        openEpisode(list, 1).get().findViewById(R.id.play).performClick();
        pump();
        await(() -> cacheService.getStatus(E1) == CacheItem.CacheStatus.DOWNLOADING);
        select(list, 1, R.string.audio_context_menu_cancel_download);
        // The release comes after the cancel so the held handler thread ends at once instead of
        // waiting 10 seconds.
        release.countDown();
        await(() -> cacheService.getStatus(E1) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cacheService.isCached(E1));
    }

    @Test
    public void aFailedDownloadIsReportedOnTheEpisodeScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        // Set before anything is fetched, so the E1 download receives text/html and ends in ERROR
        // with the content-type message.
        mediaType = "text/html";
        Podcast26305 list = openFromLauncher().get();
        Podcast26305_Episode episode = openEpisode(list, 1).get();
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> cacheService.getStatus(E1) == CacheItem.CacheStatus.ERROR);
        pump();
        assertTrue(text(episode, R.id.status_text).contains("Unacceptable content-type."));
        assertFalse(audioService.isPlaying());
    }

    // --- plumbing ---

    private ActivityController<Podcast26305> openFromLauncher() {
        // setup() takes the activity through create, start and resume; pump then runs the services
        // its start sent out.
        ActivityController<Podcast26305> controller = Robolectric.buildActivity(Podcast26305.class, launchFromLauncher(4)).setup();
        pump();
        return controller;
    }

    private ActivityController<Podcast26305_Episode> openEpisode(Podcast26305 list, int index) {
        row(list, index).performClick();
        // The row click starts the episode screen, and openStarted builds that started activity.
        ActivityController<Podcast26305_Episode> controller = openStarted(list, Podcast26305_Episode.class);
        pump();
        return controller;
    }

    /**
     * Called after each action so that service intents sent by the screens are handled before the
     * next assertion.
     */
    private void pump() {
        support.runStartedServices();
    }

    private void await(BooleanSupplier condition) {
        support.await(condition);
    }

    private int feedRequests() {
        int n = 0;
        for (String path : requests) {
            // Only the feed's own file name is counted, although the handler would serve the feed
            // for any .xml path.
            if (path.endsWith("podcast26305.xml")) {
                n++;
            }
        }
        return n;
    }

    private static String rowTitle(Podcast26305 list, int index) {
        return text(row(list, index), R.id.row_title);
    }

    /** Long-presses a row (its context menu, as the adapter builds it) and picks the item titled titleRes. */
    private void select(Podcast26305 list, int index, int titleRes) {
        // The item is looked up by its title resource, so a menu that lacks it fails here with the
        // item's text in the message, before any dispatch happens.
        MenuItem item = itemTitled(longPress(list, index), titleRes);
        assertNotNull("no menu item " + list.getString(titleRes), item);
        // onContextItemSelected must return true, showing that the activity handled the item
        // itself.
        assertTrue(list.onContextItemSelected(item));
        pump();
    }
}
