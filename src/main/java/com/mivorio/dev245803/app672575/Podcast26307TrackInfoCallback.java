/*
 * Rewrites a Podcast26307's track-info fields for one item when a TrackInfo lookup returns. It
 * first removes the DIALOG_GETTING_TRACK_INFO dialog and clears the fields. It then refreshes the
 * view, sets showingTrackInfo and opens DIALOG_TRACK_INFO last.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26307TrackInfoCallback implements InfoCallback {

	private final Podcast26307 podcast;
	private final AudioItem item;

	Podcast26307TrackInfoCallback(Podcast26307 podcast, AudioItem item)
	  {
	    this.podcast = podcast;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    podcast.removeDialog(Podcast26307.DIALOG_GETTING_TRACK_INFO);
	    podcast.clearTrackInfo();
	    podcast.trackInfoTitle = item.title;
	    // With a null result, artist, album and year become empty strings, and the dialog still
	    // opens.
	    if (trackInfo != null)
	    {
	      podcast.trackInfoArtist = trackInfo.artist;
	      podcast.trackInfoAlbum = trackInfo.album;
	      podcast.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      podcast.trackInfoArtist = "";
	      podcast.trackInfoAlbum = "";
	      podcast.trackInfoYear = "";
	    }
	    // Blank whether or not a result came back.
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
	    podcast.refreshTrackInfoView();
	    podcast.showingTrackInfo = true;
	    podcast.showTrackInfoDialog();
	    podcast.showDialog(Podcast26307.DIALOG_TRACK_INFO);
	  }
}
