/*
 * Removes dialog 3 from a Podcast26303 and shows a long toast that the track info could not be
 * fetched.
 */
package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26303TrackInfoErrorRunnable implements Runnable {
	final Podcast26303 owner;

	Podcast26303TrackInfoErrorRunnable(Podcast26303 podcast) {
		this.owner = podcast;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
