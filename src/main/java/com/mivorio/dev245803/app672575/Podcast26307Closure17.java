package com.mivorio.dev245803.app672575;

final class Podcast26307Closure17 implements Runnable {

	final Podcast26307 podcast;
	final AudioItem item;

	Podcast26307Closure17(Podcast26307 podcast, AudioItem item)
	{
	  this.podcast = podcast;
	  this.item = item;
	}

	@Override
	public final void run()
	  {
	    podcast.removeDialog(3);
	    Podcast26307.access$4500(podcast);
	    Podcast26307.access$4700(podcast);
	    podcast.trackInfoTitle = item.title;
	    podcast.trackInfoArtist = "";
	    podcast.trackInfoAlbum = "";
	    podcast.trackInfoYear = "";
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
	    Podcast26307.access$4300(podcast);
	    podcast.showingTrackInfo = true;
	    podcast.showDialog(2);
	  }
}
