/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast26305 owner;

    TrackInfoErrorRunnable(Podcast26305 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
