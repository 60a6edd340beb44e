/*
 * Acts as an animation's listener: only the end event does anything, setting the view to GONE so
 * it takes no layout space, while start and repeat are ignored.
 */
package com.mivorio.dev245803.app672575;

import android.view.View;
import android.view.animation.Animation;

/** Hides a view once its animation ends. */
public class ViewHideListener implements Animation.AnimationListener {
    private final View view;

    public ViewHideListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
