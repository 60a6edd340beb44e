/*
 * Hands a completed track download for a Podcast26304 to showTrackInfo together with its item. It
 * records the content for certain error codes.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26304TrackDownloadListener implements Downloader.DownloadListener
  {
    final Podcast26304 owner;
    final AudioItem item;

	Podcast26304TrackDownloadListener(Podcast26304 owner, AudioItem item) {
	  this.owner = owner;  
      this.item = item;
	}

    @Override
    public final void onResult(StreamInfo result)
    {
      owner.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String content, int result) {
		// Keep the content that came with these result codes
		switch (result) {
		  case -3:
		  case -1:
			owner.lastBadHtml = content;
			break;
		  // Content for any other code is dropped.
		  default:
			break;
		}
	}
  }
