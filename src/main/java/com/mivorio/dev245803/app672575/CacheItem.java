/*
 * Mutable record of one cached episode, made Parcelable so AudioCacheMap can save and rebuild it.
 * writeToParcel and createFromParcel use one fixed field order: sourceUri, path, progress,
 * complete as an int, then status by enum name. Changing the order on one side only makes files
 * saved earlier unreadable.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/** One entry of the episode cache: where the episode's file lies, how far it is downloaded and played. */
public class CacheItem implements Parcelable {

    /** What happens to a cached episode; the screens show {@link #getLabel(Context)}. */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public String sourceUri = "";
    public String path = "";
    /**
     * -1 means no progress is known yet; AudioCacheMap returns this for URIs it does not hold.
     */
    public int progress = -1;
    public boolean complete;
    public CacheStatus status = CacheStatus.NONE;

    public CacheItem(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    /**
     * A new instance on each call, so a caller that changes it affects neither other callers nor
     * the cache.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sourceUri);
        out.writeString(path);
        out.writeInt(progress);
        out.writeInt(complete ? 1 : 0);
        // Saved by name, so reordering the enum constants keeps old files readable, but renaming
        // or removing one makes valueOf throw on load, which AudioCacheLoader reports as ERROR.
        out.writeString(status.name());
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem(in.readString());
            item.path = in.readString();
            item.progress = in.readInt();
            item.complete = in.readInt() != 0;
            item.status = CacheStatus.valueOf(in.readString());
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
