/*
 * Drives AudioService and SoundboardService against Robolectric's ShadowMediaPlayer, which plays
 * the registered fake sources on the main looper's clock. setUp registers two playable sources of
 * 5000 and 3000 ms and one that throws. It also records each broadcast as a short string. Tests
 * bind a service, send play, pause and stop as started intents, advance the clock with idle, then
 * compare the recorded strings.
 */
package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String A = "http://a.example.com/a.mp3";
    private static final String B = "http://b.example.com/b.mp3";
    private static final String BAD = "http://c.example.com/broken.mp3";
    private static final String EXTRA = "com.mivorio.dev245803.app672575.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // A lasts 5000 ms and is ready 100 ms after an asynchronous prepare; B lasts 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(3000, 100));
        // Setting this source as the data source throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unplayable"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev245803.app672575.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last dotted segment, e.g. ...broadcast.STATE_CHANGED gives
                // STATE_CHANGED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
                    events.add(intent.getStringExtra(EXTRA + "STATE") + " " + item.uri
                            + " " + intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
                } else if (action.equals("POSITION_CHANGED")) {
                    events.add("position " + intent.getStringExtra(EXTRA + "FILE"));
                } else if (action.equals("TRACK_CHANGED")) {
                    events.add("track " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
                } else {
                    // ERROR is the only filtered action left.
                    events.add("error " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    /** Binds the service as a screen does and hands it a playlist of the given tracks. */
    private <T extends AudioService> T bind(Class<T> serviceClass, String... uris) {
        // The service is reached through its binder, as a screen reaches it; the cast is unchecked
        // because ServiceBinder's type argument is erased.
        T created = Robolectric.buildService(serviceClass).create().get();
        @SuppressWarnings("unchecked")
        T service = ((ServiceBinder<T>) created.onBind(new Intent(app, serviceClass))).serviceRef.get();
        String[] types = new String[uris.length];
        // Every track is typed remote, which the first test checks through isStreaming.
        java.util.Arrays.fill(types, "remote");
        service.setPlaylist(new Playlist.PlaylistBuilder("test", "test").addTracks(uris, uris, uris, types).build());
        // Player type 2 matches the PLAYER_TYPE sent with commands and appears in every state
        // event.
        service.playerType = 2;
        service.setAutoPlay(true);
        return service;
    }

    private void command(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            // A negative index sends the bare action, as pause and stop do.
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        // Under Robolectric startService only records the intent, so onStartCommand is called by
        // hand on the bound instance.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getClass().getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        // idle(0) runs whatever is already due on the main looper without moving the clock.
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns and clears the events so each assertion sees only what happened since the last take.
     */
    private List<String> takeEvents() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseAndStopAsTheScreensCommandThem() {
        AudioService service = bind(AudioService.class, A, B);
        command(service, service.getPlayAction(), 0);
        // 1100 ms passes the 100 ms prepare and a second of playback; exactly one position event
        // is expected in that span.
        idle(1100);
        assertEquals(List.of("track 0", "Preparing " + A + " 2", "Playing " + A + " 2", "position " + A), takeEvents());
        assertTrue(service.isPlaying() && service.isStreaming() && service.isPrepared());
        assertEquals(5000, service.getDuration());
        assertEquals(A, service.getCurrentItem().uri);
        assertEquals(A, service.getNowPlayingText());

        command(service, service.getPauseAction(), -1);
        assertEquals(List.of("Paused " + A + " 2"), takeEvents());
        command(service, service.getStopAction(), -1);
        assertEquals(List.of("Stopped " + A + " 2"), takeEvents());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        AudioService service = bind(AudioService.class, A, B);
        command(service, service.getPlayAction(), 0);
        // After 100 ms A is prepared and playing; these events are discarded.
        idle(100);
        takeEvents();
        // 5000 more ms reach the end of A's 5000 ms, so completion moves to track 1 and prepares
        // B.
        idle(5000);
        assertTrue(takeEvents().containsAll(List.of("track 1", "Preparing " + B + " 2")));
        idle(100);
        assertEquals(List.of("Playing " + B + " 2"), takeEvents());

        // ONE_TRACK replays the current track: after B's 3000 ms, B is prepared again and the
        // index stays 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(3000);
        assertTrue(takeEvents().containsAll(List.of("track 1", "Preparing " + B + " 2")));
        idle(100);
        assertEquals(1, service.currentTrackIndex);

        // With repeat off, completing the last track stops the service instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(3000);
        assertEquals("Stopped " + B + " 2", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableSourceEndsInAnError() {
        AudioService service = bind(AudioService.class, A, BAD);
        // Index 1 selects the BAD source; the error shows up within command's own idle, with no
        // clock advance.
        command(service, service.getPlayAction(), 1);
        assertEquals("error " + app.getString(R.string.error_unable_to_play), events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheSound() {
        SoundboardService service = bind(SoundboardService.class, A);
        command(service, service.getPlayAction(), 0);
        // 2100 ms is 100 ms of prepare plus about 2000 ms of play, which the position check relies
        // on.
        idle(2100);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 2000);
        // Only the Playing state event is recorded here, with no track, Preparing or position
        // events.
        assertEquals(List.of("Playing " + A + " 2"), takeEvents());

        // Play sent while already playing restarts the sound, so the position falls back under 100
        // ms.
        command(service, "com.mivorio.dev245803.app672575.soundboard.action.PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 100);
    }
}
