package com.evlanex.videotiktok11;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: items by the URI they come from, and the directory their files are stored in.
 * It is parcelled whole (directory and items, never the listener) to be saved, loaded and handed
 * between services.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final String cacheDirectory;
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private StatusListener statusListener;

    public AudioCacheMap() {
        // The default directory is videotiktok11/cache under external storage, and generatePath
        // puts item files inside it.
        this.cacheDirectory = new File(Environment.getExternalStorageDirectory(), "videotiktok11/cache").getPath();
    }

    /**
     * Reads in exactly writeToParcel's order: directory, count, then for each item its URI, path,
     * status name, progress and saved flag. The listener is not carried, so a loaded map has none.
     */
    private AudioCacheMap(Parcel in) {
        this.cacheDirectory = in.readString();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String fromURI = in.readString();
            item.path = in.readString();
            // valueOf throws on a name that is no longer a Status constant, so renaming a constant
            // makes older saved caches unreadable.
            item.status = CacheItem.Status.valueOf(in.readString());
            item.progress = in.readInt();
            item.saved = in.readInt() != 0;
            this.items.put(fromURI, item);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.cacheDirectory);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.saved ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored item for fromURI, first adding a default one when it is absent.
     */
    private CacheItem addItem(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromURI, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        // An absent URI gets a fresh default item that is not stored, so changes made to it are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return this.cacheDirectory;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public boolean hasItem(String fromURI) {
        return this.items.containsKey(fromURI);
    }

    @Override
    public boolean isCached(String fromURI) {
        return getItem(fromURI).saved;
    }

    @Override
    public CacheItem.Status getItemStatus(String fromURI) {
        return getItem(fromURI).status;
    }

    @Override
    public void setItemProgress(String fromURI, int progress) {
        // Progress and saved are dropped for an absent URI. Only the status and path setters add
        // an item.
        if (hasItem(fromURI))
            this.items.get(fromURI).progress = progress;
    }

    @Override
    public void setItemProgressStatus(String fromURI, int progress, CacheItem.Status status) {
        addItem(fromURI).progress = progress;
        setItemStatus(fromURI, status);
    }

    @Override
    public void setItemStatus(String fromURI, CacheItem.Status status) {
        addItem(fromURI).status = status;
        // The listener hears every status set, even one equal to the current status.
        if (this.statusListener != null)
            this.statusListener.onStatusChanged(fromURI, status);
    }

    @Override
    public String getItemPath(String fromURI) {
        return getItem(fromURI).path;
    }

    @Override
    public void setItemPath(String fromURI, String toPath) {
        addItem(fromURI).path = toPath;
    }

    @Override
    public String getItemFileName(String fromURI) {
        return new File(getItemPath(fromURI)).getName();
    }

    @Override
    public void setItemSaved(String fromURI, boolean saved) {
        if (hasItem(fromURI))
            this.items.get(fromURI).saved = saved;
    }

    @Override
    public String generatePath(String fromURI) {
        // fromURI is not used. Every call gives a new random UUID name in the cache directory, so
        // two calls give different paths.
        return new File(this.cacheDirectory, UUID.randomUUID().toString()).getPath();
    }
}
