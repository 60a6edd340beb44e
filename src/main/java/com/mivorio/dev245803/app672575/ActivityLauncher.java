package com.mivorio.dev245803.app672575;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run: the action an interstitial ad runs before, after or instead of itself. */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
