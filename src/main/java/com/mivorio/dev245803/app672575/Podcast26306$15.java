package com.mivorio.dev245803.app672575;

final class Podcast26306$15 implements Downloader.DownloadListener {
    final Podcast26306 podcast;
    final AudioItem item;

    Podcast26306$15(Podcast26306 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override public final void onResult(StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override public final void onError(String s, int i) {
        switch (i) {
            case -3: 
            case -1: {
                this.podcast.lastBadHtml = s;
                break;
            }
        }
    }
}
