/*
 * Holds a track's cache record: its file path (empty by default), whether the download finished,
 * its progress, and its state.
 */
package com.mivorio.dev627090.app673933;

/**
 * The cache entry of one track: where its downloaded copy is, whether the download finished, how
 * far it got, and what the track is doing now.
 */
class CacheItem {

    enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * emptyItem returns this same instance on every call.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String filePath = "";
    boolean downloaded;
    int progress;
    CacheState state = CacheState.NONE;

    static CacheItem emptyItem() {
        return EMPTY;
    }
}
