/*
 * Opens a Podcast26303's track-info dialog for one item without a lookup result. Title and
 * description come from the item and the other fields are empty.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26303TrackInfoRunnable implements Runnable {
	final Podcast26303 owner;
	final AudioItem item;

	Podcast26303TrackInfoRunnable(Podcast26303 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Runs before the fields are written; the refresh call below follows them.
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
