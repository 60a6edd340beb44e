/*
 * Drives SetRingtoneService twice and checks the broadcast it answers with each time. A receiver
 * registered for the service's success and error actions records each action it gets, in order.
 * setAs builds and starts a new service for one audio item and sound type, and await runs the main
 * looper until the wanted number of results has arrived. The first run expects success with the
 * notification sound holding the track's bytes; the second names a file that was never written and
 * expects an error.
 */
package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev245803.app672575.SetRingtoneService.";

    @Test
    public void copiesTheTrackToSharedStorageAndSetsItAsTheSoundOrReportsAnError() throws Exception {
        // Marks external storage as mounted before the service runs, since the track is to be
        // copied to shared storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches an intent only if it lists every category the intent carries, so adding
        // the default category lets broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        File track = new File(app.getFilesDir(), "chime.mp3");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(track.toPath(), bytes);
        setAs(new AudioItem(track.getPath(), "Chime", null, AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        await(results, 1);
        assertEquals(P + "RINGTONE_SET", results.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Reading the sound's content back and comparing the bytes shows the five bytes were
        // copied, not just that a URI was stored.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        setAs(new AudioItem(new File(app.getFilesDir(), "missing.mp3").getPath(), "Missing", null, AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_ALARM);
        // The wait is for a count of two because results keeps the first run's success at index 0.
        await(results, 2);
        assertEquals(P + "ERROR", results.get(1));
    }

    private static void setAs(AudioItem item, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "podcast")
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    private static void await(List<String> results, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (results.size() < count) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper delivers pending broadcasts to the receiver; the failed
            // assertion ends the test after 30 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
