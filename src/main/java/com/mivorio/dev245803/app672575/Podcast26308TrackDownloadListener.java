/*
 * Forwards a finished track download for a Podcast26308 to showTrackInfo with its item. Some error
 * codes keep the HTML.
 */
package com.mivorio.dev245803.app672575;

final class Podcast26308TrackDownloadListener implements Downloader.DownloadListener {
  final Podcast26308 podcast;
  final AudioItem item;

  Podcast26308TrackDownloadListener(final Podcast26308 podcast, final AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(final StreamInfo info) {
    this.podcast.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(final String html, final int error) {
    // Only codes -3 and -1 write lastBadHtml; other codes fall through with no effect.
    switch (error) {
      case -3:
      case -1:
        podcast.lastBadHtml = html;
        break;
    }
  }
}
