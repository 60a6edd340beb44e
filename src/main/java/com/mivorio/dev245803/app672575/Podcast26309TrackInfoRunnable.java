/*
 * Shows the track-info view for an item without any metadata. Title and description come from the
 * item, while artist, album, year and shoutcast are set to empty strings before the view is
 * refreshed and dialog 2 opens.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26309TrackInfoRunnable implements Runnable {

	final Podcast26309 podcast;
	final AudioItem item;

	Podcast26309TrackInfoRunnable(Podcast26309 podcast26309, AudioItem audioitem) {
		podcast = podcast26309;
		item = audioitem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.showTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
