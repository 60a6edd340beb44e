/*
 * Fills the screen's track-info fields from the item and from the metadata read for it. It then
 * refreshes the view, sets showingTrackInfo, shows the track-info dialog and finally opens dialog
 * 2. Dialog 3 is removed and the old fields are cleared before anything is written.
 */
package com.mivorio.dev245803.app672575;

// show track info using meta data from file
final class Podcast26310TrackInfoCallback implements InfoCallback
{
    final Podcast26310 outer;
    final AudioItem item;
    
	Podcast26310TrackInfoCallback(Podcast26310 podcast, AudioItem audioitem)
    {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo ltinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
            // With no metadata (null), artist, album and year become empty strings; a non-null
            // TrackInfo can still carry null fields, which are copied unchanged.
            if(ltinfo != null)
            {
                outer.trackInfoArtist = ltinfo.artist;
                outer.trackInfoAlbum = ltinfo.album;
                outer.trackInfoYear = ltinfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
        // TrackInfo has no shoutcast value, so this field is always empty here.
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showTrackInfoDialog();

        outer.showDialog(2);
    }
}
