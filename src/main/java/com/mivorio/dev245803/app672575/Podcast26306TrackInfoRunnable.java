/*
 * Opens the track-info dialog of a Podcast26306 for one item without lookup data. The title and
 * description come from the item, and artist, album, year and shoutcast stay empty.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26306TrackInfoRunnable implements Runnable {
    final Podcast26306 podcast;
    final AudioItem item;

    Podcast26306TrackInfoRunnable(Podcast26306 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        // Runs before the fields are written; refreshTrackInfoView comes after them.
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
