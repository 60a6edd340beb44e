/*
 * Drives the Podcast26303 feed list and Podcast26303_Episode screens with the real services,
 * against a local server. The server returns an RSS feed for .xml paths and a 40000-byte clip for
 * anything else, with a status code each test can set. setUp clears the current playlist before
 * binding the services and gives both episodes 10000 ms of media info, which completeTrack relies
 * on when it idles that long. The feed lists Second (E2) before First (E1), so row 0 is E2 and row
 * 1 is E1 throughout. E1's body is held mid-way until release is counted down, so only E1 can be
 * caught in DOWNLOADING.
 */
package com.mivorio.dev245803.app672575;

import static com.mivorio.dev245803.app672575.PodcastScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Podcast 03 (a feed) from the launcher: list, episode screen, playback, play modes, downloads and errors. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26303Test {
    /**
     * The paths end in e1.mp3 and e2.mp3, and the server uses those endings to pick which body to
     * hold.
     */
    private static final String E1 = "http://media.example.com/podcast26303/e1.mp3";
    private static final String E2 = "http://media.example.com/podcast26303/e2.mp3";
    /**
     * Two items in feed order: Second with E2 and a later pubDate, then First with E1. The episode
     * screen shows the pubDate as the date text.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Second</title><description>Two</description><pubDate>Mon, 09 Jun 2025 08:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + E2 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>First</title><description>One</description><pubDate>Mon, 02 Jun 2025 08:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + E1 + "\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final PodcastScreenTestSupport support = new PodcastScreenTestSupport();
    private final Application app = support.app;
    /**
     * Server threads append each request path, hence the synchronized list. feedRequests counts
     * the feed fetches among them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final byte[] clip = new byte[40000];
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Applies only to media paths; the feed is answered with 200 in every case.
     */
    private volatile int mediaCode = 200;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        support.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The Content-Length is the full body length even when mediaCode is 404.
            byte[] body = path.endsWith(".xml") ? FEED.getBytes(StandardCharsets.UTF_8) : clip;
            int code = path.endsWith(".xml") ? 200 : mediaCode;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // E1 sends its first 10000 bytes, then waits up to 10 s for release before the
                // remaining 30000. E2 and the feed are written in one go.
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
        // Each episode is registered with 10000 and 0, matching the idle(10000) in completeTrack.
        addMediaInfo(E1, 10000, 0);
        addMediaInfo(E2, 10000, 0);
        // Clearing the current playlist first keeps a list loaded in an earlier test from carrying
        // over into this one.
        Podcast26303_PlaylistManager.setCurrentPlaylist(null);
        support.bindRealServices();
        audio = support.audio.get();
        cache = support.cache.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        support.destroyDownloaders();
        support.stopServing();
    }

    @Test
    public void opensFromTheLauncherExpandsTheFeedLoadsTheSavedListNextTimeRefreshesAndGoesUp() {
        // The first open fetches the feed once and saves the list as Podcast26303_playlist.json in
        // the files directory.
        ActivityController<Podcast26303> first = openList();
        assertEquals("Second", text(row(first.get(), 0), R.id.row_title));
        assertEquals("First", text(row(first.get(), 1), R.id.row_title));
        assertEquals(1, feedRequests());
        assertTrue(new File(app.getFilesDir(), "Podcast26303_playlist.json").isFile());
        // The first list is fully destroyed, and services it started are run, before the second
        // open.
        first.pause().stop().destroy();
        support.runStartedServices();

        // The second open shows the saved two rows without fetching, so the feed count stays 1.
        ActivityController<Podcast26303> again = openList();
        assertEquals(2, recycler(again.get()).getAdapter().getItemCount());
        assertEquals("First", text(row(again.get(), 1), R.id.row_title));
        assertEquals(1, feedRequests());

        // Refresh fetches the feed again, raising the count to 2. The row count staying at 2 shows
        // that entries are not duplicated.
        shadowOf(again.get()).clickMenuItem(R.id.refresh);
        support.runStartedServices();
        assertEquals(2, feedRequests());
        assertEquals(2, recycler(again.get()).getAdapter().getItemCount());

        shadowOf(again.get()).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressPlaysTheEpisodeAndPausesStopsAndRewindsIt() {
        Podcast26303 list = openList().get();
        // Before anything plays, row 0's menu has no item of group 15.
        assertNull(itemOfGroup(longPress(list, 0), 15));
        list.onContextItemSelected(itemOfGroup(longPress(list, 0), 14)); // Stream
        support.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(E2, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_now_playing).getVisibility());
        // Only the playing row shows the now-playing marker.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.row_now_playing).getVisibility());

        list.onContextItemSelected(itemOfGroup(longPress(list, 0), 16)); // Pause
        support.runStartedServices();
        assertTrue(audio.isPaused());
        // Seeking to 5000 ms while paused, then rewinding, must leave the position at exactly 0.
        // Each idle(0) runs the posted player work.
        audio.seekTo(5000);
        idle(0);
        list.onContextItemSelected(itemOfGroup(longPress(list, 0), 18)); // Rewind
        idle(0);
        assertEquals(0, audio.getPosition());
        list.onContextItemSelected(itemOfGroup(longPress(list, 0), 17)); // Stop
        support.runStartedServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void playModesDecideWhatFollowsAndTheOptionsStopAndGoToTheCurrentEpisode() {
        Podcast26303 list = openList().get();
        // Under repeat-single, starting row 1 (the last) and letting it end plays row 1 again.
        // After switching to repeat-all, the next end wraps to row 0. With repeat off, row 0 is
        // followed by row 1, and row 1's end leaves nothing playing, so completeTrack gives -1.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        list.onContextItemSelected(itemOfGroup(longPress(list, 1), 14));
        support.runStartedServices();
        assertEquals(1, completeTrack());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(0, completeTrack());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(1, completeTrack());
        assertEquals(-1, completeTrack());

        // With two episodes, shuffle after row 1 can only pick row 0. Row 1 is then restarted and
        // shuffle turned off, and since repeat is still off its end stops playback.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        list.onContextItemSelected(itemOfGroup(longPress(list, 1), 14));
        support.runStartedServices();
        assertEquals(0, completeTrack());
        list.onContextItemSelected(itemOfGroup(longPress(list, 1), 14));
        support.runStartedServices();
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(-1, completeTrack());

        list.onContextItemSelected(itemOfGroup(longPress(list, 1), 14));
        support.runStartedServices();
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26303_Episode.class.getName(), episode.getComponent().getClassName());
        // Row 1 is playing, so goto_current_track passes TRACK_INDEX 1.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.stop);
        support.runStartedServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void theEpisodeScreenShowsTheEpisodeAndDrivesThePlayer() {
        Podcast26303 list = openList().get();
        // The controller is kept so newIntent can be sent to the same episode screen later.
        ActivityController<Podcast26303_Episode> controller = openEpisode(list, 0);
        Podcast26303_Episode episode = controller.get();
        assertEquals("Second", text(episode, R.id.title_text));
        // Row 0 is the first of two episodes. Its pubDate gives a non-empty date text.
        assertEquals(episode.getString(R.string.x_of_y, 1, 2), text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Two", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        support.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(E2, audio.getCurrentItem().uri);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The seek lands on exactly 7000 ms here, since each episode is 10000 ms long.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        idle(0);
        assertEquals(7000, audio.getPosition());
        episode.findViewById(R.id.pause).performClick();
        support.runStartedServices();
        assertTrue(audio.isPaused());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertEquals(0, audio.getPosition());

        // A new intent for index 1 shows First on the same screen while Second keeps its place in
        // the player. goto_current_track then returns the screen to the playing episode.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals("First", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Second", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        support.runStartedServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void inDownloadModeAnEpisodeIsCachedWithProgressThenPlayedDeletedOrCancelled() {
        Podcast26303 list = openList().get();
        // The preferences option must start PodcastPreferences. The mode is then written straight
        // into the default shared preferences, and that screen is never driven.
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();

        Podcast26303_Episode episode = openEpisode(list, 0).get();
        episode.findViewById(R.id.play).performClick();
        support.runStartedServices();
        // The cache path is read once play has started, and media info is registered for it so the
        // player can open the cached file.
        String path = cache.getFilePath(E2);
        addMediaInfo(path, 10000, 0);
        support.await(() -> cache.isCached(E2));
        // After the file is cached, running the services lets playback start from it.
        support.runStartedServices();
        // The cached file's length equals the 40000 bytes served.
        assertEquals(clip.length, new File(path).length());
        assertTrue(text(episode, R.id.status_text).length() > 0);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());

        // Once row 0 is cached, its menu offers group 19. The await checks that both the file and
        // the cache entry are gone.
        list.onContextItemSelected(itemOfGroup(longPress(list, 0), 19)); // Delete
        support.runStartedServices();
        support.await(() -> !new File(path).exists() && !cache.isCached(E2));

        Podcast26303_Episode other = openEpisode(list, 1).get();
        other.findViewById(R.id.play).performClick();
        support.runStartedServices();
        // Row 1 is E1, whose body the server holds, so it stays in DOWNLOADING until group 13
        // cancels it. release then lets the server thread finish.
        support.await(() -> cache.getStatus(E1) == CacheItem.CacheStatus.DOWNLOADING);
        list.onContextItemSelected(itemOfGroup(longPress(list, 1), 13)); // Cancel download
        support.runStartedServices();
        release.countDown();
        support.await(() -> cache.getStatus(E1) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(E1));
    }

    @Test
    public void aFailedDownloadIsReportedOnBothScreens() {
        // Media requests now get 404. The download mode is set before the list opens, so play
        // downloads.
        mediaCode = 404;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast26303 list = openList().get();
        Podcast26303_Episode episode = openEpisode(list, 0).get();
        episode.findViewById(R.id.play).performClick();
        support.runStartedServices();
        support.await(() -> cache.getStatus(E2) == CacheItem.CacheStatus.ERROR);
        support.runStartedServices();
        // Whatever text the latest toast showed, the episode's status text must be error_message
        // formatted with that same text.
        String message = ShadowToast.getTextOfLatestToast();
        assertNotNull(message);
        assertEquals(episode.getString(R.string.error_message, message), text(episode, R.id.status_text));
        assertFalse(audio.isPlaying());
    }

    @Test
    public void theRepeatModeChosenStaysAfterARefresh() {
        Podcast26303 list = openList().get();
        // Repeat-single is chosen before the refresh. Row 0 replaying after it ends (index 0)
        // shows the mode survived the reload.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(list).clickMenuItem(R.id.refresh);
        support.runStartedServices();
        list.onContextItemSelected(itemOfGroup(longPress(list, 0), 14));
        support.runStartedServices();
        assertEquals(0, completeTrack());
    }

    @Test
    public void theEpisodeScreenOpenedWithoutAnEpisodeShowsNoneAndPlaysNothing() {
        // The list is opened first, so the feed is loaded. The episode intent then carries no
        // TRACK_INDEX.
        openList();
        Podcast26303_Episode episode = Robolectric.buildActivity(Podcast26303_Episode.class,
                new Intent(app, Podcast26303_Episode.class)).setup().get();
        support.runStartedServices();
        episode.findViewById(R.id.play).performClick();
        support.runStartedServices();
        assertNotEquals("Second", text(episode, R.id.title_text));
        assertFalse(audio.isPlaying());
    }

    // The launcher's row 3 opens the list; its playlist service runs until the list is shown.
    private ActivityController<Podcast26303> openList() {
        // Asserting two rows here means every test starts from the loaded feed.
        ActivityController<Podcast26303> controller = Robolectric.buildActivity(Podcast26303.class, launchFromLauncher(2)).setup();
        support.runStartedServices();
        assertEquals(2, recycler(controller.get()).getAdapter().getItemCount());
        return controller;
    }

    private ActivityController<Podcast26303_Episode> openEpisode(Podcast26303 list, int index) {
        row(list, index).performClick();
        ActivityController<Podcast26303_Episode> controller = openStarted(list, Podcast26303_Episode.class);
        support.runStartedServices();
        return controller;
    }

    /** Lets the playing episode run to its end; the index of the episode that follows, -1 if none plays. */
    private int completeTrack() {
        // Idling 10000 ms, one episode's full length, runs the playing episode to its end. The
        // services then act on what follows. A paused or stopped service yields -1 as well.
        idle(10000);
        support.runStartedServices();
        return audio.isPlaying() ? audio.currentTrackIndex : -1;
    }

    private int feedRequests() {
        // Only the exact feed path is counted, so media requests do not change the result.
        return (int) requests.stream().filter(p -> p.equals("/podcast26303.xml")).count();
    }
}
