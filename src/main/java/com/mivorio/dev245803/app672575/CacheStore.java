package com.mivorio.dev245803.app672575;

import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;

/** The episode cache: entries by source URI, written by {@link AudioCacheService}. */
public interface CacheStore extends CacheSnapshot {

    /** Told of every status change. */
    interface Listener {
        void onStatusChanged(String uri, CacheStatus status);
    }

    void setListener(Listener listener);

    void setProgress(String uri, int progress);

    void setStatusWithProgress(String uri, int progress, CacheStatus status);

    void setStatus(String uri, CacheStatus status);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean complete);

    String generatePath(String uri);
}
