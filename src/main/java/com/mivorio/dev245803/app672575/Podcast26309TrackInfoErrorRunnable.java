/*
 * Runs when a track-info request fails: dismisses dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26309TrackInfoErrorRunnable implements Runnable {

	final Podcast26309 podcast;

	Podcast26309TrackInfoErrorRunnable(Podcast26309 podcast26309) {
		podcast = podcast26309;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
