/*
 * Drives the Podcast26302 list and Podcast26302_Episode screens under Robolectric, with the real
 * audio and cache services bound through PodcastScreenTestSupport, against a local HTTP server
 * that serves one fixed audio body. setUp starts the server, registers a counter for
 * download-cancellation broadcasts, binds the services and gives each player source its duration,
 * all before any screen opens. tearDown counts down the latch first, so a held response can finish
 * before the downloaders and the server are stopped. Each test opens the list through openList and
 * calls runServices after every UI action, so the started services handle their intents. Playback
 * time passes through idle, and await polls a condition while the main looper's clock advances.
 */
package com.mivorio.dev245803.app672575;

import static com.mivorio.dev245803.app672575.PodcastScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Podcast 02 (a fixed list: remote file, bundled asset, live stream) from the launcher, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26302Test {
    /**
     * Package prefix that builds the full action name of the cancellation broadcast the receiver
     * listens for.
     */
    private static final String P = "com.mivorio.dev245803.app672575.";
    private static final String REMOTE = "http://media.example.com/podcast26302/episode1.mp3";
    private static final String STREAM = "http://radio.example.com:8000/podcast26302";
    /**
     * itemOfGroup picks a context-menu item by its group id, and these are the ids the tests pass
     * to choose.
     */
    private static final int STREAM_IT = 14, PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19; // the long-press menu's groups

    private final PodcastScreenTestSupport support = new PodcastScreenTestSupport();
    private final Application app = support.app;
    /**
     * The 40000-byte body the server sends for every request, in two writes: the first 10000
     * bytes, then the remaining 30000.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Holds a slow response after its first 10000 bytes. The download test counts it down after
     * cancelling, and tearDown counts it down too, so a server thread does not sit out the full 10
     * s wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every cancellation broadcast received, whatever its extras. The download test waits
     * for this count to reach 2.
     */
    private final AtomicInteger cancelled = new AtomicInteger();
    /**
     * The server's threads read slow and html while the test thread writes them, hence volatile.
     */
    private volatile boolean slow;
    private volatile boolean html;
    private AudioService audioService;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The Content-Length is 40000 even for the html case. Flushing the first 10000 bytes lets
        // the client see a partial download before any wait.
        support.serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 10000);
                out.flush();
                // While slow is set, the response pauses until release is counted down or 10 s
                // pass, and then writes the rest in either case. This keeps the download in
                // DOWNLOADING long enough to cancel it.
                if (slow) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // On interrupt the handler returns with the body short, and
                        // try-with-resources still closes the stream.
                        return;
                    }
                }
                out.write(audio, 10000, audio.length - 10000);
            }
        });
        // Registered on the application context, so broadcasts are counted whichever screen is
        // open.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.incrementAndGet();
            }
        }, new IntentFilter(P + "FileDownloader.broadcast.CANCELLED"));

        // The services must be bound before support.audio and support.cache hold the instances
        // read here.
        support.bindRealServices();
        audioService = support.audio.get();
        cache = support.cache.get();
        // every source (remote file, cached file, bundled asset) plays 5 s; the live stream ends after 3 s
        DataSource stream = DataSource.toDataSource(STREAM);
        // Robolectric's MediaInfo takes a duration and a preparation delay in ms. So the stream
        // plays 3000 ms, every other source 5000 ms, and each waits 100 ms to prepare. That is why
        // checks follow idle(1100): 100 ms of preparation plus 1 s of playback.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(stream.equals(source) ? 3000 : 5000, 100));
    }

    @After
    public void tearDown() {
        release.countDown();
        support.destroyDownloaders();
        support.stopServing();
    }

    @Test
    public void opensFromTheLauncherWithItsEpisodesAndUpReturnsToTheLauncher() {
        Podcast26302 list = openList();
        String[] titles = app.getResources().getStringArray(R.array.Podcast26302_track_titles);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // The fixed list has three rows. The loop checks that row i shows the i-th entry of the
        // titles array, in order.
        assertEquals(3, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(list, i).findViewById(R.id.row_title)).getText().toString());
        }

        // android.R.id.home is the Up action, and the next started activity must be the launcher's
        // MainActivity.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressStreamsAnEpisodeAndPausesStopsAndRewindsIt() {
        Podcast26302 list = openList();
        choose(list, 0, STREAM_IT);
        idle(1100);
        assertTrue(audioService.isPlaying());
        // Row 0 is the remote file, so the service's current item is REMOTE.
        assertEquals(REMOTE, audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_now_playing).getVisibility());

        // Rewind is chosen while playing, and the position must drop below 100 ms. Pause and stop
        // then follow on the same row.
        choose(list, 0, REWIND);
        assertTrue(audioService.getPosition() < 100);
        choose(list, 0, PAUSE);
        assertTrue(audioService.isPaused());
        choose(list, 0, STOP);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void playModesDecideWhatFollowsAndStopAndGoToCurrentTrackAct() {
        Podcast26302 list = openList();
        // Row 2 is the 3000 ms stream, so idle(3200) runs past its end, and repeat-all moves
        // playback on to row 0.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        choose(list, 2, STREAM_IT);
        idle(3200);
        assertEquals(REMOTE, audioService.getCurrentItem().uri); // the last episode is followed by the first

        // Row 0 lasts 5000 ms, so idle(5200) passes its end. Under repeat-single the same index 0
        // restarts and keeps playing.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        idle(5200);
        assertEquals(0, audioService.currentTrackIndex);
        assertTrue(audioService.isPlaying());

        // With repeat off, row 0 ends once more after 5200 ms and index 1 plays next.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        idle(5200);
        assertEquals(1, audioService.currentTrackIndex); // the bundled clip follows
        assertTrue(audioService.isPlaying());

        // 3400 ms covers the stream's 100 ms of preparation and 3000 ms of play, so another
        // episode must already be playing under shuffle.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        choose(list, 2, STREAM_IT);
        idle(3400);
        assertTrue(audioService.isPlaying()); // another episode follows the last
        // The stream is restarted before shuffle is turned off. With repeat still off, its end
        // then leaves the service stopped.
        choose(list, 2, STREAM_IT);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        idle(3400);
        assertTrue(audioService.isStopped());

        // A short idle lets the stream start, so goto_current_track has a current track: index 2,
        // passed as TRACK_INDEX.
        choose(list, 2, STREAM_IT);
        idle(200);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26302_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void theEpisodeScreenShowsTheEpisodeAndDrivesTheService() {
        // Row 0 of the fixed list is expected to show these fixed strings on the episode screen.
        Podcast26302_Episode episode = openEpisode(openList(), 0);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility()); // a fixed list has no dates
        assertEquals("First episode of podcast 26302", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        runServices();
        idle(1100);
        assertTrue(audioService.isPlaying());
        assertEquals(REMOTE, audioService.getCurrentItem().uri);

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true stands for a drag to 3000 ms. idle(0)
        // then runs whatever the seek posted.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle(0);
        assertTrue(audioService.getPosition() >= 3000);
        // Rewind comes from the episode screen's options menu this time, not from the list's
        // long-press menu.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertTrue(audioService.getPosition() < 100);

        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audioService.isPaused());
        shadowOf(episode).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void inDownloadModePlayingDownloadsIntoTheCacheThenDeleteAndCancelAct() throws Exception {
        Podcast26302 list = openList();
        // The download mode must be chosen before the episode opens, so that play downloads into
        // the cache instead of streaming.
        chooseDownloadMode(list);

        // a running download is cancelled from the episode's options
        slow = true;
        Podcast26302_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        runServices();
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        runServices();
        // release is counted down only after the cancel is sent, so the server thread can finish
        // its response.
        release.countDown();
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.CANCELLED);
        assertEquals(CacheItem.CacheStatus.CANCELLED.getLabel(app), text(episode, R.id.status_text));
        await(() -> cancelled.get() == 2 && !new File(cache.getFilePath(REMOTE)).exists()); // its worker has ended

        // played again: downloaded with progress shown, then played from the cache
        slow = false;
        episode.findViewById(R.id.play).performClick();
        runServices();
        // Both conditions are awaited together: the file must be cached, and playback must have
        // started from it.
        await(() -> cache.isCached(REMOTE) && audioService.isPlaying());
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        // A positive max shows the progress bar was given a size while downloading.
        assertTrue(progress.getMax() > 0);
        assertTrue(audioService.isPlayingCachedFile());
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());

        // the list then offers Delete, which removes the file
        choose(list, 0, DELETE);
        await(() -> !cache.isCached(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void aFailedDownloadIsReportedOnTheEpisodeScreen() throws Exception {
        Podcast26302 list = openList();
        chooseDownloadMode(list);
        // With html set, the server answers text/html. The screen must show the error_message text
        // built from "Unacceptable content-type.", and nothing plays.
        html = true;
        Podcast26302_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        runServices();
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.ERROR);
        assertEquals(app.getString(R.string.error_message, "Unacceptable content-type."), text(episode, R.id.status_text));
        assertFalse(audioService.isPlaying());
    }

    @Test
    public void theEpisodeScreenOpenedWithoutAnEpisodeShowsNoneAndPlaysNothing() {
        openList();
        // The intent carries no TRACK_INDEX extra, so the screen must not show episode 1, and play
        // must not start anything.
        Podcast26302_Episode episode = Robolectric.buildActivity(Podcast26302_Episode.class,
                new Intent(app, Podcast26302_Episode.class)).setup().get();
        runServices();
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertNotEquals("Episode 1", text(episode, R.id.title_text));
        assertFalse(audioService.isPlaying());
    }

    private Podcast26302 openList() {
        // The list is started with the support's launcher intent for index 1. runServices lets the
        // services handle what the list started.
        Podcast26302 list = Robolectric.buildActivity(Podcast26302.class, launchFromLauncher(1)).setup().get();
        runServices();
        return list;
    }

    /** Opens the preferences from the list's options and picks the download mode there. */
    private void chooseDownloadMode(Podcast26302 list) {
        // The controller returned by the support's helper is taken through pause, stop and
        // destroy, so the list is the foreground screen again.
        chooseDownloadModeInThePreferences(list).pause().stop().destroy();
    }

    private Podcast26302_Episode openEpisode(Podcast26302 list, int index) {
        row(list, index).performClick();
        // A row click starts the episode activity, and openStarted builds that activity from the
        // intent the list started.
        Podcast26302_Episode episode = openStarted(list, Podcast26302_Episode.class).get();
        runServices();
        return episode;
    }

    /** Long-presses a row, as the real row builds its context menu, and picks the item of the given group. */
    private void choose(Podcast26302 list, int index, int group) {
        MenuItem chosen = itemOfGroup(longPress(list, index), group);
        // The message names the group, so a failure shows which action the menu lacked.
        assertNotNull("menu item " + group, chosen);
        list.onContextItemSelected(chosen);
        runServices();
    }

    private void runServices() {
        support.runStartedServices();
    }

    /** Waits as the support does, the main looper's clock running 10 ms a turn. */
    private void await(BooleanSupplier condition) {
        // Each poll first advances the main looper 10 ms and then checks, so posted UI updates and
        // player timers move on while background downloads run.
        support.await(() -> {
            idle(10);
            return condition.getAsBoolean();
        });
    }
}
