package com.mivorio.dev245803.app672575;

final class Podcast26309Closure17 implements Runnable {

	final Podcast26309 this$0;
	final AudioItem item;

	Podcast26309Closure17(Podcast26309 podcast26309, AudioItem audioitem) {
		this$0 = podcast26309;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.showTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
