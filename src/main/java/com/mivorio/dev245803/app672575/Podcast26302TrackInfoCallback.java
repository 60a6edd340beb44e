/*
 * Fills a Podcast26302's track-info fields for one item when a TrackInfo lookup returns, then
 * opens the dialog. First dialog 3 is removed and the fields are cleared. The title and
 * description always come from the item, and the view is refreshed before showingTrackInfo is set
 * and dialog 2 is shown.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26302TrackInfoCallback implements InfoCallback {
    final Podcast26302 podcast;
    final AudioItem item;

    Podcast26302TrackInfoCallback(Podcast26302 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // With no result, artist, album and year become empty strings rather than null, and the
        // dialog still opens.
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always blank, whatever the lookup returned.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.showTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
