/*
 * LinearLayout panel that reads an animation duration from its XML attributes and preloads a fade
 * animation. hideListener sets the panel GONE when an animation using it ends, and SavedState
 * carries one int through state saving.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleResources.Styleable.SlidingPanel, 0, 0);
        // Index 0 of the styleable array; the duration is 300 ms when the attribute is missing.
        duration = a.getInt(0, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {

        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int state;

        /**
         * Reads the superclass state first and then the int, in the same order writeToParcel
         * writes them; changing one order without the other corrupts the restored state.
         */
        private SavedState(Parcel in) {
            super(in);
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }

        /**
         * Parcelable requires this static CREATOR so the system can rebuild a SavedState.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
    }
}
