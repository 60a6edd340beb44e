/*
 * Closes dialog 3 on a Podcast26308 and shows a long toast saying the track info is unavailable.
 */
package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26308TrackInfoErrorRunnable implements Runnable {
  final Podcast26308 podcast;

  Podcast26308TrackInfoErrorRunnable(final Podcast26308 podcast) {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(
        podcast,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
