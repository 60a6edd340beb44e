/*
 * When a TrackInfo lookup for one item of a Podcast26308 returns, dialog 3 is removed and the
 * fields are cleared and refilled. The view is refreshed, showingTrackInfo is set and dialog 2 is
 * shown.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26308TrackInfoCallback implements InfoCallback {
  final Podcast26308 podcast;
  final AudioItem item;

  Podcast26308TrackInfoCallback(final Podcast26308 podcast, final AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    podcast.removeDialog(3);
    podcast.clearTrackInfo();
    podcast.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings, and the dialog still opens.
    if (trackInfo != null) {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    } else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    // Always blank here.
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = this.item.description;
    podcast.refreshTrackInfoView();
    podcast.showingTrackInfo = true;
    podcast.showTrackInfoDialog();
    podcast.showDialog(2);
  }
}
