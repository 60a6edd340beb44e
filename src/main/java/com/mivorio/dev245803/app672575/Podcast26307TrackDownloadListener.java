/*
 * Passes a completed track download for a Podcast26307 to showTrackInfo with its item. Certain
 * error codes keep the returned HTML.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26307TrackDownloadListener implements Downloader.DownloadListener {

	private final Podcast26307 podcast;
	private final AudioItem item;
	
	Podcast26307TrackDownloadListener(Podcast26307 podcast, AudioItem item) {
	
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo)
	  {
	    podcast.showTrackInfo(item, streamInfo);
	  }

	@Override
	public final void onError(String html, int code)
	  {
	    // Cases -1 and -3 fall out of the switch to the assignment below, while any other code
	    // returns at once. For example, code -1 stores the HTML and code 404 stores nothing.
	    switch (code)
	    {
	    default:
	      return;
	    case -1:
	    case -3:
	    }
	    podcast.lastBadHtml = html;
	  }

}
