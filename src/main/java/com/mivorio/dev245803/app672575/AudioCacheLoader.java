/*
 * Runs on the IntentService worker thread. It reads the private file named by the FILENAME extra,
 * unparcels it into an AudioCacheMap and broadcasts the outcome. The broadcast carries the file
 * name back so a receiver can tell which load finished: LOADED with the map under AUDIO_CACHE, or
 * ERROR when reading or unparcelling throws. A missing file is not an error and yields an empty
 * map.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the episode cache map from the private file {@link AudioCacheSaver} wrote, then broadcasts LOADED with the map
 * (an empty one when there is no file yet) or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
        Intent done = new Intent("com.mivorio.dev245803.app672575.AudioCacheLoader.broadcast.LOADED");
        try {
            done.putExtra("com.mivorio.dev245803.app672575.extra.AUDIO_CACHE", read(fileName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The intent was built as LOADED; switching only its action means an ERROR broadcast
            // has no map extra, since putExtra never ran.
            done.setAction("com.mivorio.dev245803.app672575.AudioCacheLoader.broadcast.ERROR");
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", fileName);
        sendBroadcast(done);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            FileInputStream in = openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1, so the whole file is in memory
                // before unparcelling.
                while ((n = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // No file yet, as on a first run, so an empty map is loaded instead of an error.
            return new AudioCacheMap();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end of the data; without rewinding,
            // createFromParcel would start reading past it.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
