/*
 * Runs an Android service that keeps a cache of downloaded audio files, keyed by source URI, and
 * exposes it through the AudioCacheStore methods. Nearly all of those methods forward to cacheMap.
 * Commands arrive through onStartCommand, and the work is handed to other services by intent:
 * AudioCacheSaver saves, AudioCacheLoader loads and FileDownloader downloads. Their results come
 * back as broadcasts to three inner receivers that onCreate registers. Those receivers update item
 * status and re-broadcast under the cache's own actions. The saving and loading fields track the
 * save or load in flight, so a load requested during a save is parked in pendingLoadFileName and
 * only started once the saver replies.
 */
package com.evlanex.videotiktok11;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients get this object through LocalBinder, and every store call goes through the
 * null-checked forwarding methods below, so they return empty defaults once onDestroy has dropped
 * the map.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    /**
     * The live store. A LOADED reply from the loader replaces it wholesale, and onDestroy sets it
     * to null, which is why each forwarding method checks it first.
     */
    AudioCacheStore cacheMap = new AudioCacheMap();
    /**
     * Holds the name of the last file whose load completed, and onDestroy saves back to it. It
     * stays empty until a load succeeds, and then saveCache's length check makes that final save
     * do nothing.
     */
    String loadedFileName = "";
    /**
     * Only one deferred load is kept, so a second load requested during the same save replaces the
     * first.
     */
    String pendingLoadFileName = "";
    /**
     * An optional client listener. The map's listener calls it after sending the status broadcast.
     */
    private StatusListener statusListener;
    /**
     * Saver replies are accepted only when their file name equals savingFileName; those for any
     * other name are ignored.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * Loader replies are matched against loadingFileName in the same way.
     */
    private boolean loading;
    private String loadingFileName;

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients the service object itself, so they call the store methods directly
        // in the same process.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer has already made a map; this only replaces it when it is null or
        // the shared EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap();
        }
        // Every status change on the map is broadcast first, then passed to the client listener if
        // one is set.
        this.cacheMap.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatusChange(file, status);
                if (AudioCacheService.this.statusListener != null)
                    AudioCacheService.this.statusListener.onStatusChanged(file, status);
            }
        });
        // Each registration is guarded by its field, and onDestroy nulls the field again after
        // unregistering.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.videotiktok11.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.videotiktok11.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.videotiktok11.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.videotiktok11.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                registerAppReceiver(this.downloaderReceiver, downloaderFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.videotiktok11.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.videotiktok11.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.videotiktok11.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, saverFilter);
                // Registering the saver receiver also starts the service with no save outstanding.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.videotiktok11.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.videotiktok11.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.videotiktok11.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * Context.RECEIVER_NOT_EXPORTED only exists from Android 13 (TIRAMISU). With it, these
     * receivers do not get broadcasts from other apps; older versions use the flagless call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and cleared, and the matching in-flight flags are reset,
        // so the service is left with nothing pending.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // By now the saver receiver is gone, so no reply to this save is handled here.
        // savingFileName was just reset to "", so the duplicate check in saveCache cannot skip it.
        saveCache(loadedFileName);
        // The listener is detached before the map is dropped, so later status changes on that map
        // no longer call back into this service.
        if (this.cacheMap != null)
            this.cacheMap.setStatusListener(null);
        this.cacheMap = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here; delivering them only makes this a started service.
        String action = intent.getAction();
        if (action.equals("com.example.videotiktok11.AudioCache.action.START"))
            ; // nothing to do
        else if (action.equals("com.example.videotiktok11.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below does the same.
            if (filename == null || filename.length() == 0)
                filename = "com.example.videotiktok11_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.example.videotiktok11.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.example.videotiktok11_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.example.videotiktok11.AudioCache.action.SET_ITEM"))
            ; // nothing to do
        else if (action.equals("com.example.videotiktok11.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false. The result of downloadAudio is not used.
            downloadAudio(
                    intent.getStringExtra("com.example.videotiktok11.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.videotiktok11.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.videotiktok11.extra.AUTOPLAY", false));
        } else if (action.equals("com.example.videotiktok11.AudioCache.action.DELETE")) {
            deleteAudio(
                    intent.getStringExtra("com.example.videotiktok11.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String fromURI) {
        return this.cacheMap != null ? this.cacheMap.getItem(fromURI) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public final boolean hasItem(String fromURI) {
        return this.cacheMap != null ? this.cacheMap.hasItem(fromURI) : false;
    }

    @Override
    public final boolean isCached(String fromURI) {
        return this.cacheMap != null ? this.cacheMap.isCached(fromURI) : false;
    }

    @Override
    public final CacheItem.Status getItemStatus(String fromURI) {
        return this.cacheMap != null ? this.cacheMap.getItemStatus(fromURI) : CacheItem.Status.NONE;
    }

    @Override
    public final void setItemProgress(String fromURI, int progress) {
        if (this.cacheMap != null)
            this.cacheMap.setItemProgress(fromURI, progress);
    }

    @Override
    public final void setItemProgressStatus(String fromURI, int progress, CacheItem.Status status) {
        if (this.cacheMap != null)
            this.cacheMap.setItemProgressStatus(fromURI, progress, status);
    }

    @Override
    public final void setItemStatus(String fromURI, CacheItem.Status status) {
        if (this.cacheMap != null)
            this.cacheMap.setItemStatus(fromURI, status);
    }

    @Override
    public final String getItemPath(String fromURI) {
        return this.cacheMap != null ? this.cacheMap.getItemPath(fromURI) : "";
    }

    @Override
    public final void setItemPath(String fromURI, String toPath) {
        if (this.cacheMap != null)
            this.cacheMap.setItemPath(fromURI, toPath);
    }

    @Override
    public final String getItemFileName(String fromURI) {
        return this.cacheMap != null ? this.cacheMap.getItemFileName(fromURI) : "";
    }

    @Override
    public final void setItemSaved(String fromURI, boolean saved) {
        if (this.cacheMap != null)
            this.cacheMap.setItemSaved(fromURI, saved);
    }

    @Override
    public final String generatePath(final String fromURI) {
        return this.cacheMap != null ? this.cacheMap.generatePath(fromURI) : "";
    }

    /**
     * Does nothing for a null or empty name or a missing map. A repeat request for the file
     * already being saved is dropped until a saver reply clears savingFileName. A request for a
     * different file replaces savingFileName, so the earlier save's reply no longer matches.
     */
    final void saveCache(final String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0 && this.cacheMap != null) {
                if (fileName.equals(this.savingFileName)) {
                    return;
                }

                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map goes to the saver as a parcelable extra, so the cast requires cacheMap
                // to be an AudioCacheMap.
                saverIntent.putExtra("com.example.videotiktok11.extra.AUDIO_CACHE", (AudioCacheMap) this.cacheMap);
                saverIntent.putExtra("com.example.videotiktok11.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                AudioCacheService.this.startService(saverIntent);
            }
        }
    }

    /**
     * A request for the file already loading is dropped. While a save is outstanding, the name is
     * parked instead, so the save finishes before the loader reads the file.
     */
    final void loadCache(final String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0 && this.cacheMap != null) {
                if (fileName.equals(this.loadingFileName)) {
                    return;
                }
                // A load asked for while a save is in flight waits for the save's reply, which
                // starts it.
                if (saving) {
                    pendingLoadFileName = fileName;
                    return;
                }

                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.videotiktok11.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(loaderIntent);
                // When a saver reply calls loadCache(pendingLoadFileName), this clears the parked
                // name now that its load has started.
                if (fileName.equals(pendingLoadFileName))
                    pendingLoadFileName = "";
            }
        }
    }

    /**
     * Returns true when a download was started or the file is already on disk. It returns false
     * for a missing map, an empty URI or no network.
     */
    public final boolean downloadAudio(final String fromUri, final boolean overwrite, final boolean autoplay) {
        boolean downloading = false;
        if (this.cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // The download is skipped only when overwrite is false, the item is cached and its
                // file exists. For example, overwrite=false with the file present takes the READY
                // branch, while overwrite=true always downloads.
                if (!(!overwrite && isCached(fromUri) && new File(cacheMap.getItemPath(fromUri)).exists())) {
                    if (!NetworkUtils.isAvailable()) {
                        downloading = false;
                    } else {
                        // Setting QUEUED goes through the map's listener, so a STATUS_CHANGE
                        // broadcast goes out before the downloader is even started.
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                        File directory = new File(cacheMap.getCacheDirectory());
                        // The result of mkdirs is not checked; it returns false when the directory
                        // already exists.
                        directory.mkdirs();
                        // A fresh path is generated on every download and stored first, so the
                        // TO_PATH extra below reads back the stored value.
                        cacheMap.setItemPath(fromUri, cacheMap.generatePath(fromUri));

                        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloaderIntent.putExtra("com.example.videotiktok11.extra.FROM_URI", fromUri);
                        downloaderIntent.putExtra("com.example.videotiktok11.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                        downloaderIntent.putExtra("com.example.videotiktok11.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.example.videotiktok11.extra.AUTOPLAY", autoplay);
                        downloaderIntent.putExtra("com.example.videotiktok11.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.example.videotiktok11.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloaderIntent);
                        downloading = true;
                    }
                } else {
                    // the file is already on disk, so no download is needed
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.example.videotiktok11.extra.FROM_URI", fromUri);
                    intent1.putExtra("com.example.videotiktok11.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                    intent1.putExtra("com.example.videotiktok11.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent1);
                    // The already-cached case also returns true, and callers learn of it through
                    // the ALREADY_IN_CACHE broadcast rather than DOWNLOADED.
                    downloading = true;
                }
            }
        }
        return downloading;
    }

    /**
     * Returns true as soon as the network is available and the item is cached, before any file is
     * removed. The real outcome arrives later as a DELETED or ERROR broadcast from the callback.
     */
    public final boolean deleteAudio(final String fromUri) {
        boolean success = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkUtils.isAvailable()) {
                    if (isCached(fromUri)) {
                        success = true;
                        final String path = cacheMap.getItemPath(fromUri);
                        // With an empty path, the method still returns true but changes nothing.
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The callback gets whether deletion succeeded. On success, the
                                // item is marked unsaved and READY, so it stays in the map and can
                                // be downloaded again.
                                DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                        if (success) {
                                            cacheMap.setItemSaved(fromUri, false);
                                            cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastDeleteError(fromUri, path);
                                        }
                                    }
                                });
                                deleteFileTask.execute(path);
                            } else {
                                // If the file is already gone, the item is reset directly, and no
                                // DELETED broadcast is sent.
                                cacheMap.setItemSaved(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * The status is sent by enum name, so the status passed in must not be null.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent1 = new Intent();
        intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.STATUS_CHANGE");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.example.videotiktok11.extra.STATUS", status.name());
        intent1.putExtra("com.example.videotiktok11.extra.FILE", fromUri);
        sendBroadcast(intent1);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent1 = new Intent();
        intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.DELETED");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.example.videotiktok11.extra.FROM_URI", fromURI);
        intent1.putExtra("com.example.videotiktok11.extra.TO_PATH", toPath);
        sendBroadcast(intent1);
    }

    final void broadcastDeleteError(String fromUri, String toPath) {
        // Fills the path into the unable_to_delete_file string resource.
        String errorMsg = getString(R.string.unable_to_delete_file, toPath);
        Intent intent1 = new Intent();
        intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.ERROR");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.example.videotiktok11.extra.ERROR_MESSAGE", errorMsg);
        intent1.putExtra("com.example.videotiktok11.extra.FILE", fromUri);
        sendBroadcast(intent1);
    }

    /**
     * A generic error with no ERROR_MESSAGE and an empty FILE. Both failed saves and failed loads
     * use it.
     */
    final void broadcastError() {
        Intent intent1 = new Intent();
        intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.ERROR");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.example.videotiktok11.extra.FILE", "");
        sendBroadcast(intent1);
    }

    /**
     * Cancellations carry only the file name, whether a save or a load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent1 = new Intent();
        intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.CANCELLED");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.example.videotiktok11.extra.FILENAME", filename);
        sendBroadcast(intent1);
    }

    /**
     * Acts only on URIs the map already holds. DOWNLOADING and DOWNLOADED are re-broadcast under
     * the cache's action names with the same path. CANCELLED only changes the status, which the
     * listener broadcasts. ERROR sets the status and forwards the message, or a generic error when
     * there is none.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.videotiktok11.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.videotiktok11.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.videotiktok11.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.DOWNLOADING");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.example.videotiktok11.extra.FROM_URI", fromUri);
                    intent1.putExtra("com.example.videotiktok11.extra.TO_PATH", toPath);
                    sendBroadcast(intent1);
                }
            }

            // A DOWNLOADING action also reaches this chain but matches none of its tests, so it
            // falls through untouched.
            if ("com.example.videotiktok11.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.videotiktok11.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.videotiktok11.extra.TO_PATH");
                    // The saved flag is set before the status, so anything notified of DOWNLOADED
                    // already sees the item as saved.
                    cacheMap.setItemSaved(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.videotiktok11.extra.AUTOPLAY", false);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.DOWNLOADED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.example.videotiktok11.extra.FROM_URI", fromUri);
                    intent1.putExtra("com.example.videotiktok11.extra.TO_PATH", toPath);
                    intent1.putExtra("com.example.videotiktok11.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent1);
                }
            } else {
                if ("com.example.videotiktok11.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.example.videotiktok11.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                } else {
                    if ("com.example.videotiktok11.FileDownloader.broadcast.ERROR".equals(action)) {
                        String fromUri = intent.getStringExtra("com.example.videotiktok11.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                            cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                            String errorMsg = intent.getStringExtra("com.example.videotiktok11.extra.ERROR_MESSAGE");
                            if (errorMsg != null && errorMsg.length() > 0) {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.ERROR");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                intent1.putExtra("com.example.videotiktok11.extra.ERROR_MESSAGE", errorMsg);
                                intent1.putExtra("com.example.videotiktok11.extra.FILE", fromUri);
                                sendBroadcast(intent1);
                            } else {
                                broadcastError();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any saver reply for the current file ends the save, whether SAVED, CANCELLED or ERROR. Each
     * branch then starts the parked load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.videotiktok11.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.SAVED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra("com.example.videotiktok11.extra.FILENAME", filename);
                        sendBroadcast(intent1);
                        // saving must be cleared before loadCache runs, or the parked load would
                        // be parked again. Example: a load of "b" requested while "a" is saving
                        // sets pending to "b". SAVED for "a" then clears saving, and
                        // loadCache("b") starts the loader.
                        saving = false;
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadCache(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else {
                if ("com.example.videotiktok11.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
                    if (filename != null) {
                        if (filename.equals(savingFileName)) {
                            broadcastCancelled(filename);
                            saving = false;
                            savingFileName = "";

                            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                                loadCache(pendingLoadFileName);
                                pendingLoadFileName = "";
                            }
                        }
                    }
                } else {
                    if ("com.example.videotiktok11.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
                        if (filename != null) {
                            if (filename.equals(savingFileName)) {
                                broadcastError();
                                saving = false;
                                savingFileName = "";

                                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                                    loadCache(pendingLoadFileName);
                                    pendingLoadFileName = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On LOADED, the map is replaced with the one carried in the reply. On CANCELLED or ERROR, the
     * current map is kept and only the loading state is cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.videotiktok11.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        loadedFileName = filename;
                        // The new map has no listener from onCreate, so one is attached here.
                        // Without it, later status changes would send no broadcasts.
                        cacheMap = intent.getParcelableExtra("com.example.videotiktok11.extra.AUDIO_CACHE");
                        // Clears a parked request for this same file, so no later save reply loads
                        // it again.
                        if (filename.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        cacheMap.setStatusListener(new StatusListener() {
                            @Override
                            public final void onStatusChanged(String file, CacheItem.Status status) {
                                broadcastStatusChange(file, status);
                                if (statusListener != null)
                                    statusListener.onStatusChanged(file, status);
                            }
                        });

                        Intent intent1 = new Intent();
                        intent1.setAction("com.example.videotiktok11.AudioCache.broadcast.LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra("com.example.videotiktok11.extra.FILENAME", filename);
                        sendBroadcast(intent1);
                        // The loading state is cleared only after the LOADED broadcast has been
                        // sent.
                        loading = false;
                        loadingFileName = "";
                    }
                }
            } else {
                if ("com.example.videotiktok11.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            // A cancelled load leaves loadedFileName unchanged, so onDestroy still
                            // saves to the last file that loaded.
                            broadcastCancelled(filename);
                            loading = false;
                            loadingFileName = "";
                        }
                    }
                } else {
                    if ("com.example.videotiktok11.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
                        if (filename != null) {
                            if (filename.equals(loadingFileName)) {
                                // A failed load sends the generic error; cacheMap and
                                // loadedFileName stay as they were.
                                broadcastError();
                                loading = false;
                                loadingFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }
}
