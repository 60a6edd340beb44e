/*
 * Removes dialog 3 from a Podcast26301 and shows a long toast, using the podcast as the Context,
 * saying the track info could not be fetched.
 */
package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26301TrackInfoErrorRunnable implements Runnable {
    final Podcast26301 podcast;

    Podcast26301TrackInfoErrorRunnable(Podcast26301 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
