package com.mivorio.dev245803.app672575;

final class Podcast26307Closure15 implements StreamInfoTask.DownloadListener {

	private final Podcast26307 podcast;
	private final AudioItem item;
	
	Podcast26307Closure15(Podcast26307 podcast, AudioItem item) {
	
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	  {
	    Podcast26307.access$2500(podcast, item, streamInfo);
	  }

	@Override
	public final void onStatus(String html, int code)
	  {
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
