/*
 * Once a TrackInfo lookup for one item of a Podcast26303 completes, dialog 3 is dropped and the
 * fields are cleared and refilled. The view is refreshed and dialog 2 is shown.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26303TrackInfoCallback implements InfoCallback {
	final Podcast26303 owner;
	final AudioItem item;

	Podcast26303TrackInfoCallback(Podcast26303 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null lookup result gives empty artist, album and year, and the dialog still opens.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is blank on both paths.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showTrackInfoDialog();
		owner.showDialog(2);
	}
}
