package com.mivorio.dev245803.app672575;

/**
 * The list screens' one listener for a track-info request (05, 06): handed to {@link Downloader} for a live
 * stream's status page and to {@link AssetInfoTask} / {@link StreamInfoTask} for a file's metadata. Either way
 * the screen is told {@link #trackInfoRetrieved} (the tasks know no item: {@code item} is null; a file's
 * metadata arrives as {@link StreamInfo#empty()}); a page that is no status page comes first to
 * {@link #badHtmlReceived}, another failure to {@link #trackInfoFailed}.
 */
public interface TrackInfoListener extends Downloader.DownloadListener, InfoCallback {
    void trackInfoRetrieved(AudioItem item, StreamInfo info);

    default void badHtmlReceived(String html) {
    }

    default void goodHtmlReceived(String html) {
    }

    default void trackInfoFailed(String message, AudioItem item, int error) {
    }

    @Override
    default void onResult(StreamInfo info) {
        trackInfoRetrieved(null, info);
    }

    @Override
    default void onError(String html, int code) {
        if (code == Downloader.ERROR_NOT_STATUS_PAGE || code == Downloader.ERROR_BAD_NUMBER) {
            badHtmlReceived(html);
        } else {
            trackInfoFailed(html, null, code);
        }
    }

    @Override
    default void onTrackInfo(TrackInfo info) {
        trackInfoRetrieved(null, StreamInfo.empty());
    }
}
