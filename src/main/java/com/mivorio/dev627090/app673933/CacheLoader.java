/*
 * Cache entries keyed by a track's source path, with getters and setters for the file path,
 * progress, state and finished flag, and a listener told when a state changes.
 */
package com.mivorio.dev627090.app673933;

import com.mivorio.dev627090.app673933.CacheItem.CacheState;

/**
 * A map of the download cache: for each track's uri, its cache entry.
 */
interface CacheLoader {

    interface CacheListener {
        void onStatusChanged(String filename, CacheState state);
    }

    void setListener(CacheListener listener);

    /**
     * Whether any entry exists for the path; isCached further requires the download to have
     * finished.
     */
    boolean hasItem(String fromPath);

    /**
     * @return true when the track's download finished.
     */
    boolean isCached(String fromPath);

    CacheState getStatus(String fromPath);

    String getFilePath(String fromPath);

    String getFileName(String fromPath);

    /**
     * @return the path a download of the track is stored at.
     */
    String createFilePath(String fromPath);

    CacheItem getItem(String fromPath);

    void setProgress(String fromPath, int progress);

    void setStatusAndProgress(String fromPath, int progress, CacheState state);

    void setStatus(String fromPath, CacheState state);

    void setFilePath(String fromPath, String toPath);

    void setDownloaded(String url, boolean downloaded);

    String getCacheDirectory();
}
