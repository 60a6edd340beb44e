package com.mivorio.dev245803.app672575;

final class Podcast26307Closure16 implements InfoCallback {

	private final Podcast26307 podcast;
	private final AudioItem item;

	Podcast26307Closure16(Podcast26307 podcast, AudioItem item)
	  {
	    this.podcast = podcast;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    podcast.removeDialog(3);
	    Podcast26307.access$4500(podcast);
	    podcast.trackInfoTitle = item.title;
	    if (trackInfo != null)
	    {
	      podcast.trackInfoArtist = trackInfo.artist;
	      podcast.trackInfoAlbum = trackInfo.album;
	      podcast.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      podcast.trackInfoArtist = "";
	      podcast.trackInfoAlbum = "";
	      podcast.trackInfoYear = "";
	    }
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
	    Podcast26307.access$4300(podcast);
	    podcast.showingTrackInfo = true;
	    Podcast26307.access$4700(podcast);
	    podcast.showDialog(2);
	  }
}
