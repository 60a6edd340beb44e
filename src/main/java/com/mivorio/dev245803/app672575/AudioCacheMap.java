/*
 * Holds the download state of each episode keyed by source URI and serves CacheStore over it.
 * Setters create an entry on first use through entry(), while getters fall back to a fresh empty
 * CacheItem, so reads never add entries or return null. Only setStatus and setStatusWithProgress
 * notify the listener. The map is parcelled as a typed array of its items and rebuilt by keying
 * each item on its sourceUri, the format AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.mivorio.dev245803.app672575;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The episode cache as a map from source URI to {@link CacheItem}; parcelled to be saved and loaded. */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not written to the parcel, so a loaded map has no listener until setListener is called.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: a setter on an unknown URI first adds a CacheItem with default values, then
     * changes that one field.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheStatus status) {
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a throwaway item, so getProgress, getStatus and the other getters
        // read defaults (progress -1, status NONE) without changing the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's cache folder on external storage. */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress alone does not notify the listener; only status changes do.
        entry(uri).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String uri, int progress, CacheStatus status) {
        CacheItem item = entry(uri);
        item.progress = progress;
        item.status = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        entry(uri).status = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public void setComplete(String uri, boolean complete) {
        entry(uri).complete = complete;
    }

    @Override
    public boolean contains(String uri) {
        // True for any entry, even one that is only queued or partly downloaded; isCached also
        // needs complete.
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.complete;
    }

    @Override
    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getSourceUri(String uri) {
        return getItem(uri).sourceUri;
    }

    /** A file in the cache folder named after the URI's file, prefixed by the URI's hash to keep names apart. */
    @Override
    public String generatePath(String uri) {
        // For a URI ending in /show/ep1.mp3 the name is the hex of the URI's hashCode, a dash and
        // ep1.mp3, so two URIs with the same file name get different files unless their hashes
        // collide.
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getCachePath(), name).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the items are written, in the HashMap's iteration order; the keys are left out
        // because each item's sourceUri restores them.
        out.writeTypedArray(items.values().toArray(new CacheItem[0]), flags);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // If two items share a sourceUri, the one read last replaces the earlier one.
            for (CacheItem item : in.createTypedArray(CacheItem.CREATOR))
                map.items.put(item.sourceUri, item);
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
