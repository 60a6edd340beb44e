package com.mivorio.dev245803.app672575;

final class Podcast26303Closure15 implements Downloader.DownloadListener {
	final Podcast26303 owner;
	final AudioItem item;

	Podcast26303Closure15(Podcast26303 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			this.owner.lastBad7Html = message;
			break;
		default:
			break;
		}
	}
}
