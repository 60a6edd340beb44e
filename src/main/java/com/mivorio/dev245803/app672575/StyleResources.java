package com.mivorio.dev245803.app672575;

/** The custom views' attribute arrays (res/values/attrs.xml); each view reads index 0. */
public final class StyleResources {

    private StyleResources() {
    }

    public static final class Styleable {
        /** android:duration, the fade in milliseconds */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** tint, a colour or colour state list */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        /** insetForeground, the scrim drawn over the window insets (all three ScrimInsets layouts) */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
