package com.evlanex.videotiktok11;

/**
 * One cached audio file: where it is stored, its status, its download progress and whether the
 * file is saved in the cache.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    /**
     * These defaults are what an unknown URI reads as: an empty path, NONE, progress 0 and not
     * saved.
     */
    String path = "";
    Status status = Status.NONE;
    int progress;
    boolean saved;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
