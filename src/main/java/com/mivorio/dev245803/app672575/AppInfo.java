package com.mivorio.dev245803.app672575;

import android.content.Context;

/** Which of the launcher's podcasts a screen belongs to, and its display name. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The id of the calling screen, -1 if the launcher does not list it. */
    public static int getActivityId(Context context) {
        return getActivityId(context, context.getClass().getName());
    }

    /** The id of the named list screen: its position in the launcher, -1 if the launcher does not list it. */
    public static int getActivityId(Context context, String className) {
        for (int i = 0; i < MainActivity.TITLES.length; i++) {
            if (MainActivity.screenClassName(context, i).equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title the launcher shows for that id; the app's name for -1. */
    public static String getAppName(Context context, int id) {
        return context.getString(id == -1 ? R.string.app_name : MainActivity.TITLES[id]);
    }
}
