package com.beldanix.show.de.piolin.radio;

import android.content.Context;

/**
 * A snapshot of one audio cache entry, as AudioCacheService.getItem returns it.
 */
public class CacheItem {

    /** Where an entry stands in the download and play cycle. */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        ERROR(R.string.cache_state_error),
        CANCELLED(R.string.cache_state_cancelled);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The status text shown for this state. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    /** The entry key (the source URI), so AudioCacheService.getItemPath(fileName) gives its file. */
    public String fileName = "";
    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** The saved play position. */
    public int size;
    /** The path of the cached file; read through getItemPath. */
    String path = "";

    /** A blank entry, for when there is no cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
