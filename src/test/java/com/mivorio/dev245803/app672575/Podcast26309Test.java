/*
 * Robolectric tests drive the Podcast26309 list and episode screens through the real audio and
 * cache services. Their requests go to a local HTTP handler that serves an RSS feed for any URI
 * ending in ".xml" and a 40000-byte audio body for anything else. Each test opens the list from
 * the launcher, then clicks rows, long-press items and option-menu items. After each action it
 * runs the started services and idles the looper, so the services have acted before the asserts
 * read their state. The handler reads the fields feed, slow, missing and release, so a test can
 * give later requests a new feed, a 404, or a body that stalls after 10000 bytes until the latch
 * is counted down.
 */
package com.mivorio.dev245803.app672575;

import static com.mivorio.dev245803.app672575.PodcastScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Podcast 09 (a feed, expanded into episodes by its playlist service) from the launcher, as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26309Test {
    /**
     * E1 and E2 are the enclosures of the feed's first version; E3 only appears once the first
     * test swaps in a three-item feed.
     */
    private static final String E1 = "http://media.example.com/podcast26309/e1.mp3";
    private static final String E2 = "http://media.example.com/podcast26309/e2.mp3";
    private static final String E3 = "http://media.example.com/podcast26309/e3.mp3";

    /**
     * The support object owns the application, the HTTP serving and the service controllers; the
     * fields below copy what they need from it.
     */
    private final PodcastScreenTestSupport support = new PodcastScreenTestSupport();
    private final Application app = support.app;
    /**
     * All zeros; only its length and the 10000-byte split in the handler matter.
     */
    private final byte[] clip = new byte[40000];
    /**
     * Count of one: a slow audio response blocks on it, and tearDown always counts it down so a
     * stalled handler thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Incremented only for ".xml" requests, so it shows whether a screen fetched the feed or used
     * the saved playlist.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Volatile because the handler thread reads it while a test may replace it between screen
     * openings.
     */
    private volatile String feed = feed(item("Kick-off", E1, "Mon, 02 Jun 2025 08:00:00 GMT"),
            item("Extra time", E2, "Mon, 09 Jun 2025 08:00:00 GMT"));
    private volatile boolean slow;
    private volatile boolean missing;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;

    /**
     * No escaping is done, so a title must not contain XML special characters; the description is
     * always "About " plus the title, which the episode-screen test relies on.
     */
    private static String item(String title, String url, String date) {
        return "<item><title>" + title + "</title><description>About " + title + "</description><pubDate>" + date
                + "</pubDate><enclosure url=\"" + url + "\" type=\"audio/mpeg\"/></item>";
    }

    /**
     * An empty argument list gives a channel titled "Sports" with no items.
     */
    private static String feed(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sports</title>" + String.join("", items)
                + "</channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        // The feed branch comes first, so missing and slow only ever affect audio requests and the
        // feed is still served in the failed-download test.
        support.serve(exchange -> {
            if (exchange.getRequestURI().toString().endsWith(".xml")) {
                feedRequests.incrementAndGet();
                byte[] body = feed.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                // The declared length equals the body length, so the client reads the whole feed.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                return;
            }
            if (missing) {
                // With com.sun.net.httpserver, a length of -1 means no body follows the 404.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, clip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 10000 bytes are flushed before any stall, so the cache service sees a
                // download in progress rather than one that has not started.
                out.write(clip, 0, 10000);
                out.flush();
                if (slow) {
                    try {
                        // If the latch is never released, this waits at most 10 seconds and then
                        // sends the rest of the body anyway.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // On interrupt, the response ends short of its declared 40000 bytes.
                        return;
                    }
                }
                // Writes the remaining 30000 bytes (40000 - 10000), which completes the declared
                // length.
                out.write(clip, 10000, clip.length - 10000);
            }
        });
        // the episodes, and the cached files
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));

        // The controllers are read only after binding, so they refer to the services bound here.
        support.bindRealServices();
        audio = support.audio;
        cache = support.cache;
    }

    @After
    public void tearDown() {
        // Counting down before stopping lets a handler stuck in release.await return at once
        // instead of holding up shutdown for up to 10 seconds.
        release.countDown();
        support.stopServing();
    }

    /**
     * Traces the playlist's life: the first open fetches the feed, a second open reads the saved
     * file, and Refresh fetches again.
     */
    @Test
    public void opensWithTheFeedsEpisodesSavesThemLoadsThemNextTimeRefreshesAndGoesBackUp() {
        Podcast26309 screen = openList();
        // Exactly one feed request shows that opening the list expanded the feed.
        assertEquals(1, feedRequests.get());
        assertEquals(2, rows(screen));
        assertEquals("Kick-off", rowTitle(screen, 0));
        assertEquals("Extra time", rowTitle(screen, 1));
        // The expansion was written to this file in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "Podcast26309_playlist.json").exists());

        // the next start loads the saved episodes without asking the feed
        feed = feed(item("Kick-off", E1, "Mon, 02 Jun 2025 08:00:00 GMT"),
                item("Extra time", E2, "Mon, 09 Jun 2025 08:00:00 GMT"), item("Penalties", E3, "Mon, 16 Jun 2025 08:00:00 GMT"));
        // Still one request and two rows, although the feed now has three items, so this start was
        // served from the saved file.
        screen = openList();
        assertEquals(1, feedRequests.get());
        assertEquals(2, rows(screen));

        // Refresh expands the feed again
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Running the started services lets the refresh finish before the counts are checked: 2
        // requests and 3 rows, with the new item last.
        runStartedServices();
        assertEquals(2, feedRequests.get());
        assertEquals(3, rows(screen));
        assertEquals("Penalties", rowTitle(screen, 2));

        // Up navigation finishes the list and starts MainActivity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The 500 ms idle is well past the 100 ms preparation delay that every source gets, so the
     * stream is playing when the asserts run.
     */
    @Test
    public void longPressStreamsPausesRewindsAndStopsAnEpisode() {
        Podcast26309 screen = openList();
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_stream);
        idle(500);
        assertTrue(audio.get().isPlaying() && audio.get().isStreaming());
        assertEquals(E2, audio.get().getCurrentItem().uri);
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_now_playing).getVisibility());

        chooseFromLongPress(screen, 1, R.string.audio_context_menu_rewind);
        // The check allows a little playback after the rewind instead of demanding exactly 0.
        assertTrue(audio.get().getPosition() < 100);
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(audio.get().isPaused());
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(audio.get().isStopped());
    }

    /**
     * Each 3200 ms idle covers a 3000 ms episode plus its 100 ms preparation, with 100 ms left, so
     * exactly one track change can happen inside it.
     */
    @Test
    public void playModesDecideWhatFollowsAndTheOptionsStopAndGoToTheCurrentTrack() {
        Podcast26309 screen = openList();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        chooseFromLongPress(screen, 0, R.string.audio_context_menu_stream);
        // With repeat single, track 0 restarts after it ends, so the index is still 0.
        idle(3200);
        assertEquals(0, audio.get().currentTrackIndex);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        idle(3200);
        // With repeat off, track 0 ends and the next one, index 1, starts.
        assertEquals(1, audio.get().currentTrackIndex);
        assertTrue(audio.get().isPlaying());

        // The intent for the episode screen carries the index of the playing track in TRACK_INDEX.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast26309_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_stream);
        idle(3200);
        // With two episodes, shuffle from track 1 can only go to track 0.
        assertEquals(0, audio.get().currentTrackIndex); // the only other one
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_stream);
        // Repeat is still off, so with shuffle off nothing follows the last track and playback
        // stops.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        idle(3200);
        assertTrue(audio.get().isStopped());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_stream);
        idle(3200);
        // Repeat all wraps from the last track, index 1, back to index 0.
        assertEquals(0, audio.get().currentTrackIndex);
        assertTrue(audio.get().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audio.get().isStopped());
    }

    /**
     * Clicking a row starts the episode screen, and openEpisode builds the activity that was
     * started.
     */
    @Test
    public void theEpisodeScreenShowsAnEpisodeAndDrivesThePlayer() {
        Podcast26309 list = openList();
        row(list, 1).performClick();
        Podcast26309_Episode screen = openEpisode(list);
        assertEquals("Extra time", text(screen, R.id.title_text));
        // The track line reads as the second of 2 episodes, formatted through the x_of_y resource.
        assertEquals(screen.getString(R.string.x_of_y, 2, 2), text(screen, R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertTrue(text(screen, R.id.date_text), text(screen, R.id.date_text).contains("2025"));
        assertEquals("About Extra time", text(screen, R.id.description_text));

        // Play and pause go out as service intents, so the started services are run after each
        // click.
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        idle(200);
        assertTrue(audio.get().isPlaying());
        assertEquals(1, audio.get().currentTrackIndex);
        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(audio.get().isPaused());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true acts like a user drag to 1500 ms; the
        // idle lets the resulting seek run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle(0);
        assertEquals(1500, audio.get().getPosition());
        shadowOf(screen).clickMenuItem(R.id.rewind);
        idle(0);
        assertEquals(0, audio.get().getPosition());

        // shown another episode, Go to current track returns to the playing one
        screen.onNewIntent(new Intent(app, Podcast26309_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Kick-off", text(screen, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Extra time", text(screen, R.id.title_text));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audio.get().isStopped());
    }

    /**
     * The preferences are set to download mode before playing, so Play caches the file first and
     * plays it from the cache.
     */
    @Test
    public void inDownloadModeAnEpisodeIsCachedThenPlayedAndCanBeDeletedOrCancelled() throws Exception {
        Podcast26309 list = openList();
        chooseDownloadModeInThePreferences(list);
        row(list, 0).performClick();
        Podcast26309_Episode screen = openEpisode(list);
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        // Services are run again after caching finishes, since playback begins only once the file
        // is in the cache.
        await(() -> cache.get().isCached(E1));
        runStartedServices();
        idle(200);
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isPlayingCachedFile());
        File file = new File(cache.get().getFilePath(E1));
        assertTrue(file.exists());

        // back on the list, Delete removes the cached file
        chooseFromLongPress(list, 0, R.string.audio_context_menu_delete);
        // Delete works from the list while the episode screen is still open, and the file on disk
        // goes away with the cache entry.
        await(() -> !cache.get().isCached(E1));
        assertFalse(file.exists());

        // a running download shows its progress and is cancelled from the long-press menu
        slow = true;
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        await(() -> cache.get().getStatus(E1) == CacheStatus.DOWNLOADING);
        idle(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
        chooseFromLongPress(list, 0, R.string.audio_context_menu_cancel_download);
        // The latch is released only after the cancel, and the status must still end up CANCELLED
        // once the rest of the body can arrive.
        release.countDown();
        await(() -> cache.get().getStatus(E1) == CacheStatus.CANCELLED);
    }

    @Test
    public void aFailedDownloadIsReportedOnTheEpisodeScreen() throws Exception {
        // Audio requests now get a 404; the feed is still served.
        missing = true;
        Podcast26309 list = openList();
        chooseDownloadModeInThePreferences(list);
        row(list, 0).performClick();
        Podcast26309_Episode screen = openEpisode(list);
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        await(() -> cache.get().getStatus(E1) == CacheStatus.ERROR);
        idle(0);
        // The error text is formatted with an empty argument and trimmed to get its fixed prefix,
        // which is all the check compares.
        assertTrue(text(screen, R.id.status_text).startsWith(screen.getString(R.string.error_message, "").trim()));
        assertFalse(audio.get().isPlaying());
    }

    /**
     * Repeat all is chosen before the refresh, and wrapping from track 1 to track 0 afterwards
     * shows that the mode survived it.
     */
    @Test
    public void aRepeatModeChosenOnTheListStaysAfterARefresh() {
        Podcast26309 screen = openList();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedServices();
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_stream);
        idle(3200);
        assertTrue(audio.get().isPlaying());
        assertEquals(0, audio.get().currentTrackIndex);
    }

    @Test
    public void aDamagedSavedPlaylistStillGivesTheEpisodesOnTheNextStart() throws Exception {
        // The saved playlist is cut off after its first key, so it cannot be parsed as JSON.
        try (OutputStream out = app.openFileOutput("Podcast26309_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        // a load the list asked for, finished after the list has gone
        handleIntent(new Intent(PACKAGE + "Podcast26309.PlaylistManager.action.LOAD", null, app,
                Podcast26309_PlaylistManager.class).putExtra(PACKAGE + "PlaylistManager.extra.FILENAME",
                "Podcast26309_playlist.json"));

        // Even after that load ran on the damaged file, the next start still shows the feed's two
        // episodes in order.
        Podcast26309 screen = openList();
        assertEquals(2, rows(screen));
        assertEquals("Kick-off", rowTitle(screen, 0));
    }

    /**
     * The episode screen is built from an intent without TRACK_INDEX; a later intent with index 1
     * must then show that episode.
     */
    @Test
    public void theEpisodeScreenOpensWithoutATrackAndShowsOneLater() {
        openList();
        Podcast26309_Episode screen = Robolectric.buildActivity(Podcast26309_Episode.class,
                new Intent(app, Podcast26309_Episode.class)).setup().get();
        runStartedServices();

        screen.onNewIntent(new Intent(app, Podcast26309_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Extra time", text(screen, R.id.title_text));
    }

    // --- plumbing: the launcher, the screens and their menus

    private Podcast26309 openList() {
        // Runs the started services before returning, so the list's playlist has been loaded and
        // the rows exist when a test reads them.
        Podcast26309 screen = Robolectric.buildActivity(Podcast26309.class, launchFromLauncher(8)).setup().get();
        runStartedServices();
        return screen;
    }

    private Podcast26309_Episode openEpisode(Activity from) {
        Podcast26309_Episode screen = openStarted(from, Podcast26309_Episode.class).get();
        runStartedServices();
        return screen;
    }

    /**
     * Returns 0 while the recycler has no adapter yet.
     */
    private static int rows(Podcast26309 screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private String rowTitle(Podcast26309 screen, int position) {
        return text(row(screen, position), R.id.row_title);
    }

    /** Long-presses a row and chooses the item with the given title from its context menu. */
    private void chooseFromLongPress(Podcast26309 screen, int position, int title) {
        // The assert message names the missing menu title, so a missing item fails clearly instead
        // of causing a null dereference.
        MenuItem chosen = itemTitled(longPress(screen, position), title);
        assertNotNull("no " + screen.getString(title) + " in the menu", chosen);
        // The screen must report the item as handled; afterwards any service intents it started
        // are run.
        assertTrue(screen.onContextItemSelected(chosen));
        runStartedServices();
    }

    private void runStartedServices() {
        support.runStartedServices();
    }

    private void await(BooleanSupplier condition) {
        support.await(condition);
    }
}
