package com.evlanex.videotiktok11;

/**
 * The store calls on the audio cache: items are kept by the URI they are downloaded from.
 */
public interface AudioCacheStore {
    /**
     * In AudioCacheMap, reading an unknown URI gives a default item's values rather than null.
     */
    CacheItem getItem(String fromURI);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);

    boolean hasItem(String fromURI);

    boolean isCached(String fromURI);

    CacheItem.Status getItemStatus(String fromURI);

    void setItemProgress(String fromURI, int progress);

    void setItemProgressStatus(String fromURI, int progress, CacheItem.Status status);

    void setItemStatus(String fromURI, CacheItem.Status status);

    String getItemPath(String fromURI);

    void setItemPath(String fromURI, String toPath);

    String getItemFileName(String fromURI);

    void setItemSaved(String fromURI, boolean saved);

    String generatePath(String fromURI);
}
