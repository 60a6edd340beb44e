package com.mivorio.dev245803.app672575;

import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;

/** The read-only view of the episode cache that the playlist adapter shows; {@link AudioCacheService} is one. */
public interface CacheSnapshot {
    CacheItem getItem(String uri);

    String getCachePath();

    boolean contains(String uri);

    boolean isCached(String uri);

    int getProgress(String uri);

    CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getSourceUri(String uri);
}
