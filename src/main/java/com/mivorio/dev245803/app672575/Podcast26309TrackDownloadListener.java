/*
 * Sends a finished track download for a Podcast26309 to its onTrackInfoReady along with the item.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26309TrackDownloadListener implements Downloader.DownloadListener {

	final Podcast26309 podcast;
	final AudioItem item;
	
	Podcast26309TrackDownloadListener(Podcast26309 podcast26309, AudioItem audioitem) {
		podcast = podcast26309;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		podcast.onTrackInfoReady(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
		switch(code) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
