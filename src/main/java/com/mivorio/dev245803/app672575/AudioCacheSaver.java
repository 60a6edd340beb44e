/*
 * Takes an AudioCacheMap from the AUDIO_CACHE extra, parcels it, and writes the raw parcel bytes
 * to the private file named by FILENAME, replacing what was there; AudioCacheLoader reads the same
 * format back. The outcome is broadcast as SAVED or ERROR, each time with the file name.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the episode cache map to a private file, then broadcasts SAVED or ERROR with the file name. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.AUDIO_CACHE");
        String result = "SAVED";
        // Obtained before the try so the finally recycles it whether writing succeeds or throws. A
        // missing map extra makes writeToParcel throw a NullPointerException, which takes the
        // ERROR path.
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent done = new Intent("com.mivorio.dev245803.app672575.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}
