package com.mivorio.dev245803.app672575;

import android.view.View;
import android.view.animation.Animation;

/** Starts an animation on a view when run (posted with a delay). */
public class DelayedAnimation implements Runnable {
    private final View view;
    private final Animation animation;

    public DelayedAnimation(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
