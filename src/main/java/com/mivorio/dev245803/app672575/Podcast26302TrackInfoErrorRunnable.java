/*
 * Closes dialog 3 on a Podcast26302 and shows a long toast saying the track info is unavailable;
 * the podcast is the toast's Context.
 */
package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26302TrackInfoErrorRunnable implements Runnable {
    final Podcast26302 podcast;

    Podcast26302TrackInfoErrorRunnable(Podcast26302 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
