/*
 * Passes the outcome of a Downloader request for one AudioItem to its Podcast26305 owner: a result
 * goes to showTrackInfo, and for error codes -3 and -1 the HTML is stored in lastBadHtml.
 */
package com.mivorio.dev245803.app672575;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast26305 owner;
    final AudioItem item;

    TrackDownloadListener(Podcast26305 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                return;
            // Every other error code is ignored.
            default:
                return;
        }
    }
}
