package com.mivorio.dev245803.app672575;

final class Podcast26309Closure15 implements Downloader.DownloadListener {

	final Podcast26309 this$0;
	final AudioItem val$item;
	
	Podcast26309Closure15(Podcast26309 podcast26309, AudioItem audioitem) {
		this$0 = podcast26309;
		val$item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		this$0.onTrackInfoReady(val$item, streamInfo);
	}

	@Override
	public final void onError(String s, int i) {
		switch(i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		default:
			break;
		}
	}
}
