package com.mivorio.dev245803.app672575;

import android.app.Activity;

/** Where SlideInNotification places its view, and whether it animates it out. */
public final class PanelSupport {

    private PanelSupport() {
    }

    public static final class Placement {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;

        private Placement() {
        }
    }

    public static final class Animations {
        private Animations() {
        }

        public static boolean enabled(Activity activity) {
            return true;
        }
    }
}
