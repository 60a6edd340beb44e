/*
 * Hands a downloaded stream status result to the screen's showTrackInfo together with the item it
 * was requested for. On failure, the returned HTML is kept in lastBadHtml only for codes -1 and
 * -3.
 */
package com.mivorio.dev245803.app672575;

// Handles the callbacks of the remote track info extractor for a track
final class Podcast26310TrackDownloadListener implements Downloader.DownloadListener
{
    final Podcast26310 outer;
    final AudioItem item;
    
	Podcast26310TrackDownloadListener(Podcast26310 podcast, AudioItem audioitem)
    {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo ginfo)
    {
        outer.showTrackInfo(item, ginfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Every other error code is dropped, with no effect on the screen.
        switch(code)
        {
        default:
            break;

        case -3:
        case -1:
            outer.lastBadHtml = html;
            break;
        }
    }
}
