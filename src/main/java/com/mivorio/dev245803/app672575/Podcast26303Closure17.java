package com.mivorio.dev245803.app672575;

final class Podcast26303Closure17 implements Runnable {
	final Podcast26303 owner;
	final AudioItem item;

	Podcast26303Closure17(Podcast26303 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Podcast26303.access$4500(owner);
		Podcast26303.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast26303.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
