package com.mivorio.dev245803.app672575;

final class Podcast26308Closure16 implements InfoCallback {
  final Podcast26308 podcast;
  final AudioItem item;

  Podcast26308Closure16(final Podcast26308 podcast, final AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(final TrackInfo trackInfo) {
    podcast.removeDialog(3);
    Podcast26308.access$4500(podcast);
    podcast.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    } else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = this.item.description;
    Podcast26308.access$4300(podcast);
    podcast.showingTrackInfo = true;
    Podcast26308.access$4700(podcast);
    podcast.showDialog(2);
  }
}
