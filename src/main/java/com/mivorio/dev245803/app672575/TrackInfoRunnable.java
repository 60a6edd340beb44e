/*
 * Shows the track-info dialog for one AudioItem using only the item's title and description, with
 * artist, album, year and shoutcast left blank. Unlike TrackInfoCallback, it calls
 * showTrackInfoDialog before setting the fields, and refreshTrackInfoView then updates the view.
 */
package com.mivorio.dev245803.app672575;

final class TrackInfoRunnable implements Runnable {
    final Podcast26305 owner;
    final AudioItem item;

    TrackInfoRunnable(Podcast26305 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.showTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
