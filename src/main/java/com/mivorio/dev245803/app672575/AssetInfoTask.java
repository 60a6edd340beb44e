/*
 * Reads the artist, album and year of one bundled asset on a background thread and hands the
 * result to a callback on the main thread. doInBackground builds a TrackInfo through
 * StreamInfoTask.read, or yields null when the retriever throws a runtime exception; onPostExecute
 * passes that value, null included, to the callback.
 */
package com.mivorio.dev245803.app672575;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads artist, album and year of a bundled asset; closes the descriptor. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset sits inside the package at an offset, so the start offset and length
            // confine the read to this one file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure, so the retriever and the descriptor are released
            // either way.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
