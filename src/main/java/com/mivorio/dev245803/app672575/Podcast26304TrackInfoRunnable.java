/*
 * Shows the track-info dialog of a Podcast26304 for one item with no lookup result. Only the title
 * and description come from the item.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26304TrackInfoRunnable implements Runnable
  {
    final Podcast26304 owner;
    final AudioItem item;

	Podcast26304TrackInfoRunnable(Podcast26304 owner, AudioItem item) {
	  this.owner = owner;  
      this.item = item;
	}

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Called before the fields below are set; refreshTrackInfoView runs after them.
		owner.showTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
  }
