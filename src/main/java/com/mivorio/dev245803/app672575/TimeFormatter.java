package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/** Player times as "m:ss" (or "h:mm:ss"), and download progress texts. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatMillis(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /** {@code format} with the two sizes (done, total) as its arguments. */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** {@code format} with the size done as its argument. */
    public static String formatProgress(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** Bytes in the units of the download progress bar (KiB). */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
