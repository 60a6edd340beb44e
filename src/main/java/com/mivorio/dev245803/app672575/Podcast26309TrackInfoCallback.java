/*
 * Copies the metadata read for one audio item into the screen's track-info fields, using the
 * item's own title and description, then marks the track info as showing and opens dialog 2 after
 * dismissing dialog 3.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26309TrackInfoCallback implements InfoCallback {

	final Podcast26309 podcast;
	final AudioItem item;

	Podcast26309TrackInfoCallback(Podcast26309 podcast26309, AudioItem audioitem) {
		podcast = podcast26309;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo sets artist, album and year to empty strings; a non-null one is copied
		// field by field, and those fields may still be null.
		if(trackInfo!=null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showTrackInfoDialog();
		podcast.showDialog(2);
	}

}
