package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertEquals;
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
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The plumbing the podcast screen tests share: the local server behind the JVM's http proxy, the real audio and
 * cache services the screens bind and start, the services the screens start, the launcher, rows and long-press menus.
 */
final class PodcastScreenTestSupport {
    static final String PACKAGE = "com.mivorio.dev245803.app672575.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<ServiceController<FileDownloader>> downloaders = new ArrayList<>();
    ServiceController<AudioService> audio;
    ServiceController<AudioCacheService> cache;
    /** How long the main looper runs after each AudioService command (the player prepares meanwhile). */
    long playerPreparesMillis;
    private HttpServer server;
    private int startId;

    /** Answers every http request with handler, through the JVM's proxy setting, on mounted external storage. */
    void serve(HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    void stopServing() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Creates the real AudioService and AudioCacheService and lets the screens bind them. */
    void bindRealServices() {
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindForAction("audio.action.START", AudioService.class, audio.get().onBind(null));
        bindForAction("audio.action.PLAY", AudioService.class, audio.get().onBind(null));
        bindForAction("AudioCache.action.START", AudioCacheService.class, cache.get().onBind(null));
    }

    void bindForAction(String action, Class<? extends Service> type, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE + action, null, app, type), new ComponentName(app, type), binder);
    }

    /** Runs what the screens started, as the system would, until nothing is left. */
    void runStartedServices() {
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, ++startId);
                idle(playerPreparesMillis);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (FileDownloader.Action.CANCEL.equals(intent.getAction()) && !downloaders.isEmpty()) {
                    ServiceController<FileDownloader> running = downloaders.remove(downloaders.size() - 1);
                    running.withIntent(intent).startCommand(0, ++startId);
                    running.destroy(); // what the system does after stopSelf()
                } else {
                    downloaders.add(Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, ++startId));
                }
            } else {
                handleIntent(intent);
            }
            idle(0);
        }
    }

    void destroyDownloaders() {
        for (ServiceController<FileDownloader> downloader : downloaders) {
            downloader.destroy();
        }
    }

    /** Waits up to 30 s for condition, running the started services meanwhile. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runStartedServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An IntentService does its work in onHandleIntent, here on the test's thread. */
    static void handleIntent(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void addMediaInfo(String source, int duration, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
    }

    /** Clicks the launcher's row at position and returns the intent it starts. */
    static Intent launchFromLauncher(int position) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Sets up the screen of the given type that from started last. */
    static <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the preferences from the screen's options and picks the download mode there. */
    static ActivityController<PodcastPreferences> chooseDownloadModeInThePreferences(Activity from) {
        shadowOf(from).clickMenuItem(R.id.preferences);
        ActivityController<PodcastPreferences> preferences = openStarted(from, PodcastPreferences.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.get().getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayerType.DOWNLOAD_AND_PLAY.name());
        return preferences;
    }

    /** The screen's list, measured and laid out so that its rows exist. */
    static RecyclerView recycler(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    static View row(Activity screen, int position) {
        View row = recycler(screen).getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        return row;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row: the row fills a real context menu. */
    static Menu longPress(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /** The item of the given title, or null. */
    static MenuItem itemTitled(Menu menu, int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < menu.size(); i++) {
            if (text.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The item of the given group (the list screen's action number), or null. */
    static MenuItem itemOfGroup(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
