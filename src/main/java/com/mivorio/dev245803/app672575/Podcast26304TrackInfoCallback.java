/*
 * Updates a Podcast26304's track-info fields for one item when a TrackInfo lookup returns. The
 * call removes dialog 3, clears and refills the fields, refreshes the view, sets showingTrackInfo
 * and ends by showing dialog 2.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26304TrackInfoCallback implements InfoCallback
  {
    final Podcast26304 owner;
    final AudioItem item;

	Podcast26304TrackInfoCallback(Podcast26304 owner, AudioItem item) {
	  this.owner = owner;  
      this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info)
    {

		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null lookup still opens the dialog, with artist, album and year set to empty strings.
		if (info != null)
		  {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		  }
		else
		  {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		  }
		// Blank on both paths.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showTrackInfoDialog();
		owner.showDialog(2);
    }
  }
