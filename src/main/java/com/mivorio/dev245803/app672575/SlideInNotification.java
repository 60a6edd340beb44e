package com.mivorio.dev245803.app672575;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Base for panel notifications: subclasses decide whether to show, supply a layout and fill the
 * inflated view, and show adds that view to a container. For top or bottom placement with
 * animations enabled, a 500 ms slide off the container's edge is scheduled 20 seconds after the
 * view is added. The other hooks do nothing by default, so subclasses override only what they
 * need.
 */
public abstract class SlideInNotification {
	boolean shown = false;

    DismissListener listener;
    private boolean dismissed = false;

	protected abstract boolean canShow();

	protected abstract int getLayoutId();

	protected void onAttached(Activity activity) {}

	protected abstract boolean bindView(Activity activity, View view);
	
	protected void onDismissed(Activity activity) {};
	
	protected void onHidden(Activity activity) {};
	
	public boolean show(Activity activity, ViewGroup subPanelContainer, int m) {
        if (activity == null || subPanelContainer == null)
            return false;

		LayoutInflater layoutInflater = activity.getLayoutInflater();
		
		int resId = getLayoutId();
		
		// view stays null unless canShow is true and bindView accepts the inflated layout; a false
		// from bindView discards the view, so nothing is added and show returns false.
		View view = null;
		if (canShow() && layoutInflater != null) {
			// With a null root the view comes back unattached; addView below attaches it.
			view = layoutInflater.inflate(resId, null);
			if (view != null && !bindView(activity, view)) {
				view = null;
			}
		}

		if (view != null) {
			subPanelContainer.addView(view);			

			if (m == PanelSupport.Placement.BOTTOM) {
			    	if (PanelSupport.Animations.enabled(activity)) {

                        // Y runs from 0 to 1 times the view's own height, moving it down and out
                        // of place over 500 ms.
                        TranslateAnimation translate_anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                                                                Animation.RELATIVE_TO_SELF, 0.0f,
                                                                                                Animation.RELATIVE_TO_SELF, 0,
                                                                                                Animation.RELATIVE_TO_SELF, 1);
                        translate_anim.setDuration(500);
                        translate_anim.setInterpolator(new AccelerateInterpolator(1));

                        // slide the notification out 20 secs after it was added, then hide it
                        final View v = view;
                        translate_anim.setAnimationListener(new ViewHideListener(view));

                        // new Handler() uses the calling thread's Looper, so show must run on a
                        // looper thread such as the UI thread.
                        final Handler h = new Handler();
                        h.postDelayed(new DelayedAnimation(v, translate_anim), 20000);
			    	}
			} else if (m == PanelSupport.Placement.TOP) {
			    	// Same as the bottom case but ending at -1, which slides the view up by its
			    	// own height.
			    	if (PanelSupport.Animations.enabled(activity)) {
				    	// slide the notification out 20 secs after it was added
				    	TranslateAnimation translate_anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                                                                Animation.RELATIVE_TO_SELF, 0.0f,
                                                                                                Animation.RELATIVE_TO_SELF, 0,
                                                                                                Animation.RELATIVE_TO_SELF, -1);
                        translate_anim.setDuration(500);
                        translate_anim.setInterpolator(new AccelerateInterpolator(1));
				    	
				    	final View v = view;
                        translate_anim.setAnimationListener(new ViewHideListener(view));
				    	
				    	final Handler h = new Handler();
                        h.postDelayed(new DelayedAnimation(v, translate_anim), 20000);
			    	}	    	
			}
			
			// Returns true whenever the view was added, even if no slide-out is scheduled.
			return true;
		}	

		return false;
	}

}
