package com.mivorio.dev245803.app672575;

final class Podcast26304Closure17 implements Runnable
  {
    final Podcast26304 owner;
    final AudioItem item;

	Podcast26304Closure17(Podcast26304 owner, AudioItem item) {
	  this.owner = owner;  
      this.item = item;
	}

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		Podcast26304.access$4500(owner);
		Podcast26304.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast26304.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
  }
