/*
 * Receives the result of a track's stream download for a Podcast26301. A result goes with its item
 * to showTrackInfo, and some errors keep the response text.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26301TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast26301 podcast;
    final AudioItem item;

    Podcast26301TrackDownloadListener(Podcast26301 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo info) {
        this.podcast.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String response, int httpStatus) {
        // Only codes -3 and -1 store the response in lastHtml; every other code drops it.
        switch (httpStatus) {
            case -3:
            case -1:
                this.podcast.lastHtml = response;
                return;
            default:
                return;
        }
    }
}
