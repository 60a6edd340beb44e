/*
 * Forwards a finished track download for a Podcast26306 to showTrackInfo with its item. Some
 * errors keep the HTML that came back.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26306TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast26306 podcast;
    final AudioItem item;

    Podcast26306TrackDownloadListener(Podcast26306 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override public final void onResult(StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override public final void onError(String html, int code) {
        // There is no default branch, so only codes -3 and -1 write lastBadHtml; every other code
        // does nothing.
        switch (code) {
            case -3: 
            case -1: {
                this.podcast.lastBadHtml = html;
                break;
            }
        }
    }
}
