package com.mivorio.dev245803.app672575;

import android.os.Environment;

/** What the episode cache may do now. */
public final class CachePreferences {

    private CachePreferences() {
    }

    /** External storage, where the cache lies, is mounted and writable. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads left queued are started again when a list screen syncs its cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
