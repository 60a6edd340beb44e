/*
 * Fills a Podcast26306's track-info fields for one item when a TrackInfo lookup ends, then shows
 * the result. Dialog 3 is removed and the fields are cleared before they are rewritten. The view
 * refresh and the showingTrackInfo flag come before showTrackInfoDialog, and dialog 2 opens last.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26306TrackInfoCallback implements InfoCallback {
    final Podcast26306 podcast;
    final AudioItem item;

    Podcast26306TrackInfoCallback(Podcast26306 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null lookup result gives empty strings for artist, album and year, and the dialog
        // opens anyway.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast field is always left blank here.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.showTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
