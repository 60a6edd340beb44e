package com.mivorio.dev245803.app672575;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which cannot be had here: it shows no ad. The banner container stays
 * empty, and the action an interstitial would wrap (the ActivityLauncher that opens an episode
 * screen) runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load the banner ad into {@code container}; shows none. */
    public static void load(Activity activity, LinearLayout container) {
    }

    /** Would show an interstitial ad around {@code action}; runs the action at once. */
    public static void launch(Activity activity, Runnable action) {
        action.run();
    }

    /** Would reload the ads when a screen restarts; nothing to reload. */
    public static void resume() {
    }

    /** Would release the ads a screen holds; holds none. */
    public static void release(Context context) {
    }
}
