package com.mivorio.dev245803.app672575;

// Handles the callbacks of the remote track info extractor for a track
final class Podcast26310Closure15 implements Downloader.DownloadListener
{
    final Podcast26310 outer;
    final AudioItem item;
    
	Podcast26310Closure15(Podcast26310 podcast, AudioItem audioitem)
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
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            break;

        case -3:
        case -1:
            outer.lastBadHtml = s;
            break;
        }
    }
}
