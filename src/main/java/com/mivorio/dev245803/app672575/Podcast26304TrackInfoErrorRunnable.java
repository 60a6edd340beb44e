package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26304TrackInfoErrorRunnable implements Runnable
  {
    /**
     * Closes dialog 3 and shows a toast that the track info is unavailable
     */

    final Podcast26304 owner;

    Podcast26304TrackInfoErrorRunnable(Podcast26304 owner) {
	  this.owner = owner;  
	}

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
  }
