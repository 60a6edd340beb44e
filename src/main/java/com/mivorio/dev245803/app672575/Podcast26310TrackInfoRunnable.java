/*
 * Shows the track-info view for an item with no metadata at all. Only the title and description
 * come from the item, and every other field is set to an empty string. The dialog is shown before
 * the fields are filled, and dialog 2 opens last.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26310TrackInfoRunnable implements Runnable
{
    final Podcast26310 outer;
    final AudioItem item;
    
	Podcast26310TrackInfoRunnable(Podcast26310 podcast, AudioItem audioitem)
    {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.showTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
