package com.evlanex.videotiktok11;

public interface StatusListener {
    /**
     * file is the URI the item is keyed by, not a file path.
     */
    void onStatusChanged(String file, CacheItem.Status status);
}
