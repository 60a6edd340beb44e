/*
 * Exercises podcast 08's list and episode screens, a fixed list of a remote file, a bundled asset
 * and a live stream, under Robolectric from a launcher intent to the real audio and cache
 * services. The setUp handler answers every HTTP request with the same 30000-byte body, and two
 * volatile flags make it stall after 8000 bytes or declare text/html. Shadow media info gives each
 * source a duration, so idle can run a track to its end. Tests pick context items by group id
 * through choose, and pump runs the services the screens started after each step.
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
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** Podcast 08, a fixed list (remote file, bundled asset, live stream), reached from the launcher with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26308Test {
    private static final String REMOTE = "http://media.example.com/podcast26308/episode1.mp3";
    private static final String STREAM = "http://radio.example.com:8000/podcast26308";
    /**
     * Row of the live stream, the last of the three rows, used to see what follows the last
     * episode.
     */
    private static final int STREAM_ROW = 2;
    // the list screen's context-menu groups
    private static final int STREAM_ITEM = 14, PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19, CANCEL_DOWNLOAD = 13;

    private final PodcastScreenTestSupport support = new PodcastScreenTestSupport();
    private final Application app = support.app;
    /**
     * Body of every response, 30000 zero bytes; a complete cache file has exactly this length.
     */
    private final byte[] episodeBytes = new byte[30000];
    /**
     * A stalled response waits on this; tearDown counts it down so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When set, every response stalls after 8000 bytes until release is counted down.
     */
    private volatile boolean slow;
    /**
     * When set, every response is typed text/html, which the download rejects.
     */
    private volatile boolean html;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        support.serve(exchange -> {
            // Declares the full 30000-byte length up front, then sends 8000 bytes and flushes so
            // the client sees a download in progress.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, episodeBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(episodeBytes, 0, 8000);
                out.flush();
                if (slow) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // On interrupt the handler returns with the body short of its declared
                        // length.
                        return;
                    }
                }
                out.write(episodeBytes, 8000, episodeBytes.length - 8000);
            }
        });

        support.bindRealServices();
        audio = support.audio.get();
        cache = support.cache.get();
        // Durations: remote episode 4000 ms and stream 2000 ms, each preparing in 100 ms.
        addMediaInfo(REMOTE, 4000, 100);
        addMediaInfo(STREAM, 2000, 100);
        // The cached file's path is registered as well, so playing after a download gets the same
        // 4000 ms duration.
        addMediaInfo(cache.generatePath(REMOTE), 4000, 100);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 100)); // the bundled asset
    }

    @After
    public void tearDown() {
        release.countDown();
        support.destroyDownloaders();
        support.stopServing();
    }

    @Test
    public void job1_theLauncherOpensTheListOfEpisodesAndUpGoesBack() {
        Podcast26308 list = openList();
        // Each row title matches the bundled title array, in the same order.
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
        // 1500 ms covers the 100 ms preparation, and only the playing row shows the now-playing
        // marker.
        choose(list, 0, STREAM_ITEM);
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.row_now_playing).getVisibility());

        // Once something plays, the menu offers pause, stop and rewind.
        List<String> menu = menuTitles(list, 0);
        for (int title : new int[] {R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind}) {
            assertTrue(menu.contains(app.getString(title)));
        }
        choose(list, 0, REWIND);
        // Rewind brings the position back near the start; the check allows anything under 500 ms.
        assertTrue(audio.getPosition() < 500);
        choose(list, 0, PAUSE);
        assertTrue(audio.isPaused());
        choose(list, 0, STOP);
        assertTrue(audio.isStopped());
    }

    @Test
    public void job3_playModesDecideWhatFollowsAndStopAndGoToCurrentTrackAct() {
        Podcast26308 list = openList();
        // Repeat all: the 2000 ms stream on the last row ends within 2200 ms, and the list starts
        // over at the remote episode.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        choose(list, STREAM_ROW, STREAM_ITEM);
        idle(2200);
        assertEquals(REMOTE, audio.getCurrentItem().uri); // past the last episode the list starts over

        // Repeat single: 4200 ms passes the remote episode's 4000 ms, and it restarts instead of
        // stopping.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        idle(4200);
        assertEquals(REMOTE, audio.getCurrentItem().uri); // the episode plays again
        assertFalse(audio.isStopped());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26308_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        // Repeat off with shuffle on: after the stream ends, another episode plays.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        choose(list, STREAM_ROW, STREAM_ITEM);
        idle(2400);
        assertTrue(audio.isPlaying()); // another episode follows the last
        // The last row is streamed again with shuffle off, so its end stops the service.
        choose(list, STREAM_ROW, STREAM_ITEM);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        idle(2200);
        assertTrue(audio.isStopped()); // the last episode ends the list

        choose(list, 0, STREAM_ITEM);
        idle(200);
        assertTrue(audio.isPlaying());
        // Stop from the options menu takes effect once pump runs the service.
        shadowOf(list).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void job4_theEpisodeScreenShowsTheEpisodeAndDrivesTheService() {
        Podcast26308 list = openList();
        Podcast26308_Episode episode = openEpisode(list, 0);
        // Title, the "1 of 3" position and the description all come from the bundled resources.
        assertEquals(app.getResources().getStringArray(R.array.Podcast26308_track_titles)[0], text(episode, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 1, 3), text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility()); // a fixed list has no dates
        assertEquals(app.getResources().getStringArray(R.array.Podcast26308_track_descriptions)[0], text(episode, R.id.description_text));

        // Play, then 1100 ms of clock; the play button gives way to pause.
        episode.findViewById(R.id.play).performClick();
        pump();
        idle(1100);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // A user seek to 2500 ms; idle(0) runs the queued work without moving the clock.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        idle(0);
        assertTrue(audio.getPosition() >= 2500);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertTrue(audio.getPosition() < 500);

        // Pause brings back the play button, and stop then stops the service.
        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());

        // another episode's screen goes back to the current one
        Podcast26308_Episode other = openEpisode(list, 1);
        // The second screen shows 2 of 3 until go to current track returns it to the first
        // episode, the current one.
        assertEquals(app.getString(R.string.x_of_y, 2, 3), text(other, R.id.track_text));
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.x_of_y, 1, 3), text(other, R.id.track_text));
        assertEquals(app.getResources().getStringArray(R.array.Podcast26308_track_titles)[0], text(other, R.id.title_text));
    }

    @Test
    public void job5_downloadModeCachesThenPlaysTheFileTheListDeletesAndCancelStopsADownload() throws Exception {
        Podcast26308 list = openList();
        // The preferences option opens the preference screen; the mode itself is written straight
        // to the default preferences.
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();

        // slow makes the download stall after 8000 bytes, so the progress bar and the DOWNLOADING
        // status can be seen.
        slow = true;
        Podcast26308_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(REMOTE));
        assertFalse(text(episode, R.id.status_text).isEmpty());
        // The list offers cancel while downloading. Cancelling and then releasing the handler ends
        // in CANCELLED, with nothing cached or playing.
        assertTrue(menuTitles(list, 0).contains(app.getString(R.string.audio_context_menu_cancel_download)));
        choose(list, 0, CANCEL_DOWNLOAD);
        release.countDown();
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(REMOTE));
        assertFalse(audio.isPlaying());

        // slow stays set, but the latch is already at zero, so this second download runs straight
        // through to a full cached file.
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> cache.isCached(REMOTE) && audio.isPlayingCachedFile());
        File file = new File(cache.getFilePath(REMOTE));
        // The file holds all 30000 bytes, and the progress bar is hidden again.
        assertEquals(episodeBytes.length, file.length());
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

        assertTrue(menuTitles(list, 0).contains(app.getString(R.string.audio_context_menu_delete)));
        // Delete from the list removes the file and the entry, then shows a toast.
        choose(list, 0, DELETE);
        await(() -> !file.exists() && !cache.isCached(REMOTE));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job6_aFailedDownloadIsReportedOnTheEpisodeScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        // html types the response text/html, so the download ends in ERROR with the content-type
        // message.
        html = true;
        Podcast26308_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        pump();
        await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.ERROR);
        assertEquals(app.getString(R.string.error_message, "Unacceptable content-type."), text(episode, R.id.status_text));
        assertFalse(cache.isCached(REMOTE));
        assertFalse(audio.isPlaying());
    }

    @Test
    public void job7_anUnreadableSavedListEndsItsLoadWithAnError() throws Exception {
        // A truncated JSON array; the LOAD action, sent directly, must end with ERROR_LOADING and
        // the loading flag cleared.
        Files.write(new File(app.getFilesDir(), "Podcast26308_playlist.json").toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        handleIntent(new Intent(PACKAGE + "Podcast26308.PlaylistManager.action.LOAD", null, app, Podcast26308_PlaylistManager.class)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", "Podcast26308_playlist.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast26308_PlaylistManager.readStatus(app));
        assertFalse(Podcast26308_PlaylistManager.isLoading(app));
    }

    // --- the launcher and the screens, as the user reaches them

    private Podcast26308 openList() {
        // Launch intent for launcher index 7; setup resumes the screen, and pump runs the services
        // it started.
        Podcast26308 list = Robolectric.buildActivity(Podcast26308.class, launchFromLauncher(7)).setup().get();
        pump();
        return list;
    }

    private Podcast26308_Episode openEpisode(Podcast26308 list, int position) {
        // Clicking the row starts the episode screen, which openStarted builds from that intent.
        row(list, position).performClick();
        Podcast26308_Episode episode = openStarted(list, Podcast26308_Episode.class).get();
        pump();
        return episode;
    }

    /**
     * Long-presses the row and returns its item titles, so tests can check what the menu offers.
     */
    private List<String> menuTitles(Podcast26308 list, int position) {
        Menu menu = longPress(list, position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Long-presses the row and picks the item of the given group. */
    private void choose(Podcast26308 list, int position, int group) {
        MenuItem chosen = itemOfGroup(longPress(list, position), group);
        // The menu is rebuilt on each long press, so its items follow the current playback and
        // cache state.
        assertNotNull("no menu item of group " + group, chosen);
        list.onContextItemSelected(chosen);
        pump();
    }

    /**
     * Runs the services the screens started, so their commands take effect before the next
     * assertion.
     */
    private void pump() {
        support.runStartedServices();
    }

    /**
     * Delegates straight to the support's polling, without running the started services first.
     */
    private void await(BooleanSupplier condition) {
        support.await(condition);
    }
}
