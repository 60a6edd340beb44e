/*
 * Opens a Podcast26308's track-info dialog for one item without lookup data. The title and
 * description come from the item, and the other fields are empty.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26308TrackInfoRunnable implements Runnable {
  final Podcast26308 podcast;
  final AudioItem item;

  Podcast26308TrackInfoRunnable(final Podcast26308 podcast, final AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.clearTrackInfo();
    // Runs before the fields are written; refreshTrackInfoView comes after them.
    podcast.showTrackInfoDialog();
    podcast.trackInfoTitle = this.item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = this.item.description;
    podcast.refreshTrackInfoView();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
