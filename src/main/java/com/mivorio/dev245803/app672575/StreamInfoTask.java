/*
 * Reads metadata off the main thread through AsyncTask and hands the result to the callback on the
 * main thread in onPostExecute. A null result means the read failed.
 */
package com.mivorio.dev245803.app672575;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads artist, album and year of a remote URL or a local file path. */
public class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    /**
     * Receives the TrackInfo, or null, once per executed task.
     */
    private final InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any URI starting with http (https included) uses the overload with an empty header
            // map; everything else is treated as a file path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs whether or not the read succeeded; its IOException is ignored because
            // the result is already decided.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    /**
     * extractMetadata returns null for a key the source lacks, so any TrackInfo field may be null.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
