/*
 * Shows a Podcast26307's DIALOG_TRACK_INFO dialog for one item with no lookup result. Only the
 * title and description come from the item, and the rest stay blank.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26307TrackInfoRunnable implements Runnable {

	final Podcast26307 podcast;
	final AudioItem item;

	Podcast26307TrackInfoRunnable(Podcast26307 podcast, AudioItem item)
	{
	  this.podcast = podcast;
	  this.item = item;
	}

	@Override
	public final void run()
	  {
	    podcast.removeDialog(Podcast26307.DIALOG_GETTING_TRACK_INFO);
	    podcast.clearTrackInfo();
	    // Called before the fields below are set; the refresh follows them.
	    podcast.showTrackInfoDialog();
	    podcast.trackInfoTitle = item.title;
	    podcast.trackInfoArtist = "";
	    podcast.trackInfoAlbum = "";
	    podcast.trackInfoYear = "";
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
	    podcast.refreshTrackInfoView();
	    podcast.showingTrackInfo = true;
	    podcast.showDialog(Podcast26307.DIALOG_TRACK_INFO);
	  }
}
