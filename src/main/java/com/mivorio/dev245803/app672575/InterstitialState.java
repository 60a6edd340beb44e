package com.mivorio.dev245803.app672575;

/** When InterstitialHelperBase runs its pending action (the values of its getState()). */
public final class InterstitialState {
    /** at once in show(), before the ad */
    public static final int BEFORE_SHOW = 0;
    /** in show(), after the ad was shown (or could not be) */
    public static final int AFTER_SHOW = 1;
    /** when the ad pauses the activity */
    public static final int ON_PAUSED = 2;
    /** when the ad pauses or stops the activity */
    public static final int ON_PAUSED_OR_STOPPED = 3;

    private InterstitialState() {
    }
}
