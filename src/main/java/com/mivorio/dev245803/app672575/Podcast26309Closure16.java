package com.mivorio.dev245803.app672575;

final class Podcast26309Closure16 implements InfoCallback {

	final Podcast26309 this$0;
	final AudioItem item;

	Podcast26309Closure16(Podcast26309 podcast26309, AudioItem audioitem) {
		this$0 = podcast26309;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Podcast26309.access$4500(this$0);
		this$0.trackInfoTitle = item.title;
		if(trackInfo!=null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast26309.access$4300(this$0);
		this$0.showingTrackInfo = true;
		Podcast26309.access$4700(this$0);
		this$0.showDialog(2);
	}

}
