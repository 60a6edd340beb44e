/*
 * Drives the fixed Podcast26304 list and Podcast26304_Episode screens with the real services,
 * against a local server that serves one 40000-byte body. Its flags can hold the body after 10000
 * bytes or answer with an html content type. A local longPress maps the context menu's item titles
 * to their string ids, so tests check the actions a row offers. choose picks an item by group
 * through the support's own longPress. The live stream is given 3000 ms and every other source
 * 5000 ms, so idle(3100) ends the stream, and the play-mode test reads what follows.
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
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Podcast 04 (a fixed list: remote file, bundled asset, live stream) from the launcher, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26304Test {
    private static final String REMOTE = "http://media.example.com/podcast26304/episode1.mp3";
    private static final String STREAM = "http://radio.example.com:8000/podcast26304";
    /**
     * Row 2 is the live stream, the one given 3000 ms.
     */
    private static final int STREAM_ROW = 2;

    private final PodcastScreenTestSupport support = new PodcastScreenTestSupport();
    private final Application app = support.app;
    private final byte[] episodeBytes = new byte[40000];
    /**
     * Counted down by the download test after it cancels, and again in tearDown, so a held
     * response does not keep a server thread waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean slow;
    private volatile boolean html;
    private AudioService audioService;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        support.serve(exchange -> {
            // Content-Length is the full 40000 bytes. The first 10000 are flushed before any wait,
            // so the download shows progress while held.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, episodeBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(episodeBytes, 0, 10000);
                out.flush();
                if (slow) {
                    try {
                        // The wait ends on release or after 10 s, and the rest is written in
                        // either case.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // On interrupt the body is left short, and the stream is still closed.
                        return;
                    }
                }
                out.write(episodeBytes, 10000, episodeBytes.length - 10000);
            }
        });
        // the live stream runs 3 s, the episode (remote, cached or bundled) 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource(STREAM)) ? 3000 : 5000, 100));

        // The services are bound before support.audio and support.cache are read.
        support.bindRealServices();
        audioService = support.audio.get();
        cache = support.cache.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        support.destroyDownloaders();
        support.stopServing();
    }

    @Test
    public void opensFromTheLauncherWithItsEpisodesAndUpReturnsToTheLauncher() {
        Podcast26304 list = openList();
        // Three rows, each showing its entry of the titles array in order.
        String[] titles = app.getResources().getStringArray(R.array.Podcast26304_track_titles);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(list, i).findViewById(R.id.row_title)).getText().toString());
        }

        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressPlaysAnEpisodeAndPausesStopsAndRewindsIt() {
        Podcast26304 list = openList();
        // Before playing, row 0's menu offers Stream, and group 14 starts it.
        assertTrue(longPress(list, 0).contains(R.string.audio_context_menu_stream));
        choose(list, 0, 14);
        idle(1100);
        assertTrue(audioService.isPlaying());
        assertEquals(REMOTE, audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_now_playing).getVisibility());

        // While row 0 plays, its menu offers pause, stop and rewind, chosen here as groups 18, 16
        // and 17.
        List<Integer> menu = longPress(list, 0);
        assertTrue(menu.contains(R.string.audio_context_menu_pause));
        assertTrue(menu.contains(R.string.audio_context_menu_stop));
        assertTrue(menu.contains(R.string.audio_context_menu_rewind));
        choose(list, 0, 18);
        assertTrue(audioService.getPosition() < 100);
        choose(list, 0, 16);
        assertTrue(audioService.isPaused());
        choose(list, 0, 17);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsAndStopAndGoToCurrentTrackAct() {
        Podcast26304 list = openList();
        // Under repeat-all, the stream's end moves playback on to row 0, whose item is REMOTE.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        choose(list, STREAM_ROW, 14);
        idle(3100);
        assertEquals(REMOTE, audioService.getCurrentItem().uri); // the last episode wraps round to the first

        // Under repeat-single, the stream restarts after ending. The check allows Preparing,
        // because each restart waits 100 ms to prepare.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        choose(list, STREAM_ROW, 14);
        idle(3100);
        assertEquals(STREAM, audioService.getCurrentItem().uri);
        assertTrue(audioService.isPlaying() || audioService.getPlaybackState() == AudioService.PlaybackState.Preparing);

        // The stream is the current track, so TRACK_INDEX is its row, 2.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26304_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(STREAM_ROW, episode.getIntExtra("TRACK_INDEX", -1));

        // With repeat off, the current stream ends without a successor and the service stops.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        idle(3100);
        assertTrue(audioService.isStopped()); // the last episode ends the list

        // Shuffle after the stream must move to one of the two other rows, index 0 or 1.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        choose(list, STREAM_ROW, 14);
        idle(3100);
        assertTrue(audioService.currentTrackIndex == 0 || audioService.currentTrackIndex == 1); // another episode follows
        // Shuffle is turned off and the stream restarted. Since repeat is off, its end stops
        // playback.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        choose(list, STREAM_ROW, 14);
        idle(3100);
        assertTrue(audioService.isStopped());

        // Row 0 is started and given 200 ms, so the options' stop has something playing to stop.
        choose(list, 0, 14);
        idle(200);
        shadowOf(list).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndDrivesTheService() {
        Podcast26304_Episode episode = openEpisode(openList(), 0);
        // Title, position and description come from the list's resource arrays. The date is
        // hidden, since a fixed list has no dates.
        assertEquals(app.getResources().getStringArray(R.array.Podcast26304_track_titles)[0], text(episode, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 1, 3), text(episode, R.id.track_text));
        assertEquals(app.getResources().getStringArray(R.array.Podcast26304_track_descriptions)[0], text(episode, R.id.description_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility()); // a fixed list has no dates

        episode.findViewById(R.id.play).performClick();
        pump();
        idle(1100);
        assertTrue(audioService.isPlaying());
        // While playing, the pause button shows; after pausing, the play button shows again.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag to 3000 ms, and idle(0) runs
        // the posted seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle(0);
        assertTrue(audioService.getPosition() >= 3000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertTrue(audioService.getPosition() < 100);

        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void downloadModeCachesThenPlaysTheFileWhichTheListDeletesAndCancelStopsADownload() throws Exception {
        Podcast26304 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The mode is written straight into the default preferences after checking that the option
        // opens PodcastPreferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();

        // With slow set, the download holds after 10000 bytes. The await watches the progress bar,
        // which must appear while the cache reports DOWNLOADING.
        slow = true;
        Podcast26304_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(REMOTE));
        assertFalse(text(episode, R.id.status_text).isEmpty());
        // While downloading, row 0's menu offers cancel download, which group 13 selects.
        assertTrue(longPress(list, 0).contains(R.string.audio_context_menu_cancel_download));
        choose(list, 0, 13);
        release.countDown();
        // The partial file's path is read after cancelling. The await checks that the status turns
        // CANCELLED and that the file is removed.
        String partial = cache.getFilePath(REMOTE);
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.CANCELLED && !new File(partial).exists());
        assertFalse(audioService.isPlaying());

        // slow is still set, but release has already been counted down, so the wait returns at
        // once and the full body is sent.
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> cache.isCached(REMOTE) && audioService.isPlayingCachedFile());
        // Once the file is cached and playing, the progress bar is hidden again.
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());

        // The cached row's menu offers delete. After the file is removed, the latest toast is
        // downloaded_file_deleted.
        assertTrue(longPress(list, 0).contains(R.string.audio_context_menu_delete));
        choose(list, 0, 19);
        await(() -> !file.exists() && !cache.isCached(REMOTE));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadIsReportedOnTheEpisodeScreen() throws Exception {
        // The mode and html are set before the list opens, so play downloads and gets an html
        // reply. The status text must carry the "Unacceptable content-type." error.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        html = true;
        Podcast26304_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.ERROR);
        assertEquals(app.getString(R.string.error_message, "Unacceptable content-type."), text(episode, R.id.status_text));
        assertFalse(audioService.isPlaying());
    }

    // --- plumbing: the launcher, the screens and their context menus

    private Podcast26304 openList() {
        // Started with the support's launcher intent for index 3. pump lets the services handle
        // what the list started.
        Podcast26304 list = Robolectric.buildActivity(Podcast26304.class, launchFromLauncher(3)).setup().get();
        pump();
        return list;
    }

    private Podcast26304_Episode openEpisode(Podcast26304 list, int position) {
        // A row click starts the episode activity, and openStarted builds it from the started
        // intent.
        row(list, position).performClick();
        Podcast26304_Episode episode = openStarted(list, Podcast26304_Episode.class).get();
        pump();
        return episode;
    }

    /** Long-presses a row as the user does and returns the titles of the context menu's items. */
    private List<Integer> longPress(Podcast26304 list, int position) {
        // The support's longPress is named in full because this class's own longPress hides it.
        Menu menu = PodcastScreenTestSupport.longPress(list, position);
        List<Integer> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Each menu item's title is compared with these seven strings. Matches are collected
            // in menu order, and items with any other title are left out.
            for (int id : new int[] {R.string.audio_context_menu_stream, R.string.audio_context_menu_play, R.string.audio_context_menu_pause,
                    R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete,
                    R.string.audio_context_menu_cancel_download}) {
                if (app.getString(id).contentEquals(menu.getItem(i).getTitle())) titles.add(id);
            }
        }
        return titles;
    }

    /** Long-presses a row and picks the item of the given group (the list screen's action number). */
    private void choose(Podcast26304 list, int position, int group) {
        MenuItem chosen = itemOfGroup(PodcastScreenTestSupport.longPress(list, position), group);
        // The message names the missing group, so a failure shows which action the menu lacked.
        assertNotNull("no item " + group, chosen);
        list.onContextItemSelected(chosen);
        pump();
    }

    private void pump() {
        support.runStartedServices();
    }

    private void await(BooleanSupplier condition) {
        // The condition goes to the support unchanged; unlike the other tests' await, no looper
        // idling is added here.
        support.await(condition);
    }
}
