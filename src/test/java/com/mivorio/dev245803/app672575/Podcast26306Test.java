/*
 * Robolectric tests that drive the fixed three-entry podcast screen from the launcher: a remote
 * episode served by a local HTTP handler, a bundled clip, and a live stream URL. The handler
 * answers 404 with no body when missing is set. Otherwise it sends 40000 audio bytes in two
 * writes, and in slow mode it waits on release between them. Media lengths are 3000 ms for
 * EPISODE, 4000 ms for LIVE and 2000 ms for any other source, which is what the idle durations in
 * the tests are sized against. The services are held as ServiceControllers and read through get()
 * each time, and runStartedServices follows each action so that service intents are handled before
 * assertions.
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
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Podcast 06 (a fixed list: remote file, bundled asset, live stream) from the launcher, as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26306Test {
    /**
     * Served as row 0 by the local handler; it is the only entry downloaded in the cache tests.
     */
    private static final String EPISODE = "http://media.example.com/podcast26306/episode1.mp3";
    /**
     * Row 2; its 4000 ms length is why the tests that start it idle for 4200.
     */
    private static final String LIVE = "http://radio.example.com:8000/podcast26306";

    private final PodcastScreenTestSupport support = new PodcastScreenTestSupport();
    private final Application app = support.app;
    private final byte[] clip = new byte[40000];
    /**
     * Final, so only one held download is possible per test; the cancel test depends on it still
     * being unreleased.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean slow;
    private volatile boolean missing;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        support.serve(exchange -> {
            if (missing) {
                // A length of -1 tells HttpExchange that no body follows.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, clip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 10000 bytes are always written and flushed, so a held download has
                // already begun before it waits.
                out.write(clip, 0, 10000);
                out.flush();
                if (slow) {
                    try {
                        // The wait ends after 10 seconds at most, and the rest of the clip is then
                        // written regardless.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                out.write(clip, 10000, clip.length - 10000);
            }
        });
        addMediaInfo(EPISODE, 3000, 100);
        addMediaInfo(LIVE, 4000, 100);
        // the bundled clip and cached files
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));

        support.bindRealServices();
        audio = support.audio;
        cache = support.cache;
    }

    @After
    public void tearDown() {
        release.countDown();
        support.stopServing();
    }

    @Test
    public void opensFromTheLauncherWithItsEpisodesAndGoesBackUp() {
        Podcast26306 screen = openList();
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
        Podcast26306 screen = openList();
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_play);
        idle(500);
        assertTrue(audio.get().isPlaying());
        // Both the service field and the playlist's index must agree on row 1.
        assertEquals(1, audio.get().currentTrackIndex);
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_now_playing).getVisibility());

        chooseFromLongPress(screen, 1, R.string.audio_context_menu_rewind);
        // Under 100 rather than 0, to allow for time that passes after the rewind.
        assertTrue(audio.get().getPosition() < 100);
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(audio.get().isPaused());
        chooseFromLongPress(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(audio.get().isStopped());

        // the remote episode is streamed
        chooseFromLongPress(screen, 0, R.string.audio_context_menu_stream);
        idle(200);
        // Row 0 offers Stream because its source is remote, and the service must report that it is
        // streaming.
        assertTrue(audio.get().isPlaying() && audio.get().isStreaming());
        assertEquals(EPISODE, audio.get().getCurrentItem().uri);
    }

    @Test
    public void playModesDecideWhatFollowsAndTheOptionsStopAndGoToTheCurrentTrack() {
        Podcast26306 screen = openList();
        // Single repeat is set before playback; 3200 ms passes the 3000 ms end, and the index
        // stays at 0.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        chooseFromLongPress(screen, 0, R.string.audio_context_menu_stream);
        idle(3200);
        assertEquals(0, audio.get().currentTrackIndex);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        idle(3200);
        // With repeat off, row 0 is followed by row 1, which is still playing after its start.
        assertEquals(1, audio.get().currentTrackIndex);
        assertTrue(audio.get().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast26306_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Shuffle picks something else to follow LIVE, so after its 4000 ms end playback
        // continues.
        chooseFromLongPress(screen, 2, R.string.audio_context_menu_stream);
        idle(4200);
        assertTrue(audio.get().isPlaying());
        chooseFromLongPress(screen, 2, R.string.audio_context_menu_stream);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // Row 2 is last, so with shuffle and repeat both off nothing follows its end.
        idle(4200);
        assertFalse(audio.get().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        chooseFromLongPress(screen, 2, R.string.audio_context_menu_stream);
        idle(4200);
        // Repeat-all wraps from the last row, 2, back to 0.
        assertEquals(0, audio.get().currentTrackIndex);

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void theEpisodeScreenShowsAnEpisodeAndDrivesThePlayer() {
        Podcast26306 list = openList();
        row(list, 1).performClick();
        Podcast26306_Episode screen = openEpisode(list);
        assertEquals("Studio silence", text(screen, R.id.title_text));
        // Index 1 is shown one-based, formatted with the same string resource: 2 of 3.
        assertEquals(screen.getString(R.string.x_of_y, 2, 3), text(screen, R.id.track_text));
        // The bundled entry has no date, so the date view is hidden rather than left empty.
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
        // Exactly 1500 because playback is paused, so the position does not move after the seek.
        assertEquals(1500, audio.get().getPosition());
        shadowOf(screen).clickMenuItem(R.id.rewind);
        idle(0);
        assertEquals(0, audio.get().getPosition());

        // shown another episode, Go to current track returns to the playing one
        screen.onNewIntent(new Intent(app, Podcast26306_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 1", text(screen, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Studio silence", text(screen, R.id.title_text));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void inDownloadModeAnEpisodeIsCachedThenPlayedAndCanBeDeletedOrCancelled() throws Exception {
        Podcast26306 list = openList();
        chooseDownloadModeInThePreferences(list);
        row(list, 0).performClick();
        Podcast26306_Episode screen = openEpisode(list);
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        await(() -> cache.get().isCached(EPISODE));
        // Services are run again because the cache finishes after the first run, and playback of
        // the cached file has to start from that point.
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
        await(() -> {
            // idle(0) is called on every poll, so each check sees the screen after pending work
            // has run.
            idle(0);
            return screen.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE;
        });
        chooseFromLongPress(list, 0, R.string.audio_context_menu_cancel_download);
        // Released only after the cancel, so the held handler returns without waiting out its 10
        // seconds.
        release.countDown();
        await(() -> cache.get().getStatus(EPISODE) == CacheStatus.CANCELLED);
    }

    @Test
    public void aFailedDownloadIsReportedOnTheEpisodeScreen() throws Exception {
        // Every request now receives 404, so the download of EPISODE ends in ERROR.
        missing = true;
        Podcast26306 list = openList();
        chooseDownloadModeInThePreferences(list);
        row(list, 0).performClick();
        Podcast26306_Episode screen = openEpisode(list);
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        await(() -> cache.get().getStatus(EPISODE) == CacheStatus.ERROR);
        idle(0);
        // The error text is formatted with an empty detail and trimmed, leaving only its fixed
        // prefix, so any reported detail still matches.
        assertTrue(text(screen, R.id.status_text).startsWith(screen.getString(R.string.error_message, "").trim()));
        assertFalse(audio.get().isPlaying());
    }

    // --- plumbing: the launcher, the screens and their menus

    private Podcast26306 openList() {
        // setup() takes the activity to resumed; the services it started are run before it is
        // returned.
        Podcast26306 screen = Robolectric.buildActivity(Podcast26306.class, launchFromLauncher(5)).setup().get();
        runStartedServices();
        return screen;
    }

    private Podcast26306_Episode openEpisode(Activity from) {
        Podcast26306_Episode screen = openStarted(from, Podcast26306_Episode.class).get();
        runStartedServices();
        return screen;
    }

    private String rowTitle(RecyclerView recycler, int position) {
        // The adapter's context is the activity, and row looks rows up from an activity.
        return text(row((Activity) recycler.getContext(), position), R.id.row_title);
    }

    /** Long-presses a row and chooses the item with the given title from its context menu. */
    private void chooseFromLongPress(Podcast26306 screen, int position, int title) {
        MenuItem chosen = itemTitled(longPress(screen, position), title);
        assertNotNull("no " + screen.getString(title) + " in the menu", chosen);
        // Must return true, showing that the screen handled the chosen item; started services then
        // run before the caller asserts.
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
