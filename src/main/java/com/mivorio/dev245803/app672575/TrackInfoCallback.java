/*
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2. Title and description
 * come from the item, while artist, album and year come from the TrackInfo and are blanked when it
 * is null.
 */
package com.mivorio.dev245803.app672575;

final class TrackInfoCallback implements InfoCallback {
    final Podcast26305 owner;
    final AudioItem item;

    TrackInfoCallback(Podcast26305 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        // The fields are cleared before they are refilled, so no value from the previous track
        // remains.
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
