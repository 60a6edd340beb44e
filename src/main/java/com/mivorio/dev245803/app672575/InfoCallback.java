package com.mivorio.dev245803.app672575;

/** Told on the main thread what {@link AssetInfoTask} or {@link StreamInfoTask} read; null when nothing could be read. */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
