package com.mivorio.dev245803.app672575;

/** What a live stream's SHOUTcast status page ({@code /7.html}) tells: listeners, status, bitrate, song title. */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is up. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The one "nothing known" instance; callers compare with it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getTitle() {
        return title;
    }
}
