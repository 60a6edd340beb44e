/*
 * Passes a finished track download for a Podcast26303 to showTrackInfo along with its item. On
 * failure it may keep the response text.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26303TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast26303 owner;
	final AudioItem item;

	Podcast26303TrackDownloadListener(Podcast26303 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Codes -3 and -1 save the message in lastBad7Html; any other code leaves it unchanged.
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
