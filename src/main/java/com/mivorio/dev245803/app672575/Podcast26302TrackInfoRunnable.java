/*
 * Shows a Podcast26302's track-info dialog for one item with no lookup result. Only the title and
 * description are taken from the item, and every other field is blank.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26302TrackInfoRunnable implements Runnable {
    final Podcast26302 podcast;
    final AudioItem item;

    Podcast26302TrackInfoRunnable(Podcast26302 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        // Called before the fields below are written; refreshTrackInfoView runs after them.
        this.podcast.showTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
