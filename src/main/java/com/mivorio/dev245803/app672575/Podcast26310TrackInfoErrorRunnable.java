/*
 * Runs when a track-info request fails: dismisses dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26310TrackInfoErrorRunnable implements Runnable
{
    final Podcast26310 outer;
    
	Podcast26310TrackInfoErrorRunnable(Podcast26310 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
