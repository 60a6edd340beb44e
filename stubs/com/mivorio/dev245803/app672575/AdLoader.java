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

    /** The stand-in's interstitial: never ready, so show() runs the action at once. */
    static final class Interstitial extends InterstitialHelperBase {
        @Override
        protected boolean canShowFor(Activity activity) {
            return isReady();
        }

        @Override
        protected boolean isReady() {
            return false;
        }

        @Override
        protected int getState() {
            return InterstitialState.AFTER_SHOW;
        }

        @Override
        protected boolean isActiveFor(Activity activity) {
            return false;
        }
    }

    private static final Interstitial INTERSTITIAL = new Interstitial();

    /** Would show an interstitial ad around {@code action}; shows none and runs the action at once. */
    public static void launch(Activity activity, Runnable action) {
        INTERSTITIAL.show(activity, action);
    }

    /** Would reload the ads when a screen restarts; nothing to reload. */
    public static void resume() {
    }

    /** Would release the ads a screen holds; holds none. */
    public static void release(Context context) {
    }
}
