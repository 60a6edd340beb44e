/*
 * Removes the DIALOG_GETTING_TRACK_INFO dialog from a Podcast26307 and shows a long toast that the
 * track info could not be fetched.
 */
package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26307TrackInfoErrorRunnable implements Runnable {

	final Podcast26307 podcast;

	Podcast26307TrackInfoErrorRunnable(Podcast26307 podcast)
	  {
	    this.podcast = podcast;
	  }

	  @Override
	  public final void run()
	  {
	    podcast.removeDialog(Podcast26307.DIALOG_GETTING_TRACK_INFO);
	    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
}
