package com.mivorio.dev245803.app672575;

// Handles the callbacks of the remote track info extractor for a track
final class Podcast26310Closure15 implements RemoteTrackInfoExtractor.Listener
{
    final Podcast26310 outer;
    final AudioItem item;
    
	Podcast26310Closure15(Podcast26310 podcast, AudioItem audioitem)
    {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onLoaded(RemoteTrackInfo ginfo)
    {
        Podcast26310.access$2500(outer, item, ginfo);
    }

    @Override
    public final void onFailure(String s, int i)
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
