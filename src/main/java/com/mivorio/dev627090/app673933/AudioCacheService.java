/*
 * Runs a background cache of downloaded audio files, keeping one in-memory CacheLoader map of
 * source URI to local file and answering CacheLoader calls from bound clients by passing them to
 * that map. Downloads, map loads and map saves run in the FileDownloader, AudioCacheLoader and
 * AudioCacheSaver services. Three receivers turn those services' broadcasts into map updates and
 * re-broadcast them under AudioCache action names. The loading/saving flags and file-name fields
 * allow one load and one save in flight at a time. A request to switch to another map file is
 * parked in pendingFileName: the current map is saved first, and the saver's outcome then starts
 * the load.
 */
package com.mivorio.dev627090.app673933;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev627090.app673933.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Set on each start of a load or save and cleared when the matching loader or saver result
     * arrives.
     */
    private boolean loading, saving;
    /**
     * Map file whose contents are in cacheMap; stays empty until a LOADED result arrives, so
     * playItem treats empty as nothing loaded yet.
     */
    private String loadedFileName = "";
    /**
     * Names of the load and save in flight; results carrying any other name are ignored, and a
     * second request for the same name is skipped.
     */
    private String loadingFileName, savingFileName;
    /**
     * Map file to load once the current save finishes; empty when nothing waits.
     */
    private String pendingFileName = "";
    /**
     * Replaced wholesale by the map arriving in a LOADED broadcast, and set to null in onDestroy,
     * which is why every delegating method checks for null.
     */
    private CacheLoader cacheMap = new AudioCacheMap();
    /**
     * Bound client notified of status changes alongside the STATUS_CHANGE broadcast.
     */
    private CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private final Handler handler = new Handler();

    /**
     * Handles FileDownloader progress for URIs the current map already holds; events for unknown
     * or empty URIs are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This test stands apart from the else-if chain below, but an action can match only
            // one name, so one branch at most runs.
            if ("com.mivorio.dev627090.app673933.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && cacheMap.hasItem(fromPath)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.TO_PATH");
                    // The status is updated before the AudioCache DOWNLOADING broadcast goes out,
                    // so a receiver that queries the map on that broadcast sees the new status.
                    cacheMap.setStatus(fromPath, CacheState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.DOWNLOADING");
                    broadcast.setPackage(getPackageName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", fromPath);
                    broadcast.putExtra("com.mivorio.dev627090.app673933.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev627090.app673933.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && cacheMap.hasItem(fromPath)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.TO_PATH");
                    // The downloaded flag is set before the status so that isCached holds by the
                    // time DOWNLOADED is reported; autoplay is passed through unchanged to the
                    // AudioCache broadcast.
                    cacheMap.setDownloaded(fromPath, true);
                    cacheMap.setStatus(fromPath, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.DOWNLOADED");
                    broadcast.setPackage(getPackageName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", fromPath);
                    broadcast.putExtra("com.mivorio.dev627090.app673933.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev627090.app673933.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && cacheMap.hasItem(fromPath)) {
                    // Only the map status changes here; no AudioCache broadcast of its own is sent
                    // for a cancelled download.
                    cacheMap.setStatus(fromPath, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev627090.app673933.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && cacheMap.hasItem(fromPath)) {
                    cacheMap.setStatus(fromPath, CacheState.ERROR);
                    // A non-empty downloader message is forwarded in the FILE extra; without one,
                    // broadcastError sends an empty FILE extra.
                    String errMsg = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.ERROR");
                        broadcast.setPackage(getPackageName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev627090.app673933.extra.FILE", errMsg);
                        sendBroadcast(broadcast);
                    } else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Completes a save started by saveCache. Each of the three outcomes frees the saving slot and
     * then starts any pending load, so a failed or cancelled save still goes on to the requested
     * map.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILENAME");
                // equals on a possibly null savingFileName just returns false, so stray results
                // are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.SAVED");
                    broadcast.setPackage(getPackageName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev627090.app673933.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    // Are we waiting for anything?
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Example: with a.dat loaded, playItem("b.dat") sets pending to b.dat and
                        // saves a.dat; SAVED for a.dat arrives here and calls loadCache("b.dat"),
                        // which sets loadingFileName to b.dat.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    // Are we waiting for anything?
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    // Are we waiting for anything?
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Completes a load started by loadCache. Only LOADED swaps the map; CANCELLED and ERROR leave
     * the previous map and loadedFileName in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // We have our map loaded!
                    loadedFileName = fileName;
                    // The whole map is replaced by the one carried in the broadcast, cast to
                    // AudioCacheMap.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev627090.app673933.extra.AUDIO_CACHE");
                    // If playItem requested this same file while the load was running, that
                    // request is now fulfilled.
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    // The new map gets the same forwarding listener that onCreate attached, so
                    // status changes keep reaching both the STATUS_CHANGE broadcast and the bound
                    // listener.
                    cacheMap.setListener(new CacheLoader.CacheListener() {
                        @Override
                        public void onStatusChanged(String filename, CacheState state) {
                            broadcastStatusChange(filename, state);
                            if (listener != null) listener.onStatusChanged(filename, state);
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.LOADED");
                    broadcast.setPackage(getPackageName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev627090.app673933.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // Clearing the load state comes after the LOADED broadcast; a later loadCache
                    // for the same name is then accepted again.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev627090.app673933.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev627090.app673933.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Makes sure a usable map exists before the listener is attached to it and before any
        // receiver can update it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();
        cacheMap.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String filename, CacheState state) {
                broadcastStatusChange(filename, state);
                if (listener != null) listener.onStatusChanged(filename, state);
            }
        });
        // Each receiver is created and registered only if not already present, and onDestroy sets
        // them back to null after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev627090.app673933.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev627090.app673933.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev627090.app673933.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev627090.app673933.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev627090.app673933.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // Reset the save and load state whenever the matching receiver is registered, so
                // no stale name blocks the first request.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev627090.app673933.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, the receiver is registered with RECEIVER_NOT_EXPORTED so
     * broadcasts from other apps do not reach it; earlier versions use the plain two-argument
     * call.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Stop this receiver
        if (downloaderReceiver != null) {
            // The receivers are unregistered before the final save below, so the result of that
            // save is never handled by this instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Stop the saver receiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        // Stop the loader receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save the loaded map
        saveCache(loadedFileName);
        // After this, the CacheLoader methods fall back to defaults (false, NONE, empty strings,
        // the empty item).
        if (cacheMap != null) cacheMap.setListener(null);
        cacheMap = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the service itself as a CacheLoader, so their calls go through the
        // null-guarded delegating methods below.
        return new ServiceBinder<CacheLoader>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev627090.app673933.AudioCache.action.START")) {
            // Nothing to do here
        } else if (action.equals("com.mivorio.dev627090.app673933.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default map file name, the same
            // default as LOAD_CACHE below.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev627090.app673933_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev627090.app673933.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev627090.app673933_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev627090.app673933.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        } else if (action.equals("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD")) {
            // The intent's FROM_URI, OVERWRITE and AUTOPLAY extras map straight onto
            // startDownload's arguments, and its boolean result is not used.
            String fromPath = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev627090.app673933.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
            startDownload(fromPath, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev627090.app673933.AudioCache.action.DELETE")) {
            String path = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FROM_URI");
            deleteItem(path);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    /**
     * Sends the whole current map, parcelled into the intent, to AudioCacheSaver; completion
     * arrives in AudioCacheSaverReceiver. A save of a name that is already being saved is skipped.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                intent.putExtra("com.mivorio.dev627090.app673933.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file; the map itself arrives later in
     * AudioCacheLoaderReceiver. A repeat request for the name already loading is skipped, and an
     * empty name is ignored.
     */
    void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null && !fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev627090.app673933.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);
                // Starting this load fulfils any pending request for the same file.
                if (fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    /**
     * Chooses between three cases: nothing loaded yet (load directly), another file loaded (save
     * first, load later via the saver receiver), or the same file (nothing to do). fileName must
     * not be null.
     */
    public void playItem(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                // We already have a loaded cache, and a new one is requested, so we gotta save
                // the current loaded cache, then load the new one.  This all gets very asynchronous
                // now, so if we get another request while waiting to load/save, we've gotta save it
                // off and ignore.
                pendingFileName = fileName;
                // If this same file is already being saved, saveCache skips it, and the in-flight
                // save's result still starts the pending load.
                saveCache(loadedFileName);
            } else {
                // The same map is requested.
                pendingFileName = "";
            }
        }
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String fromPath) {
        // The methods from here down pass through to the current map and return a neutral default
        // when there is none.
        if (cacheMap != null) return cacheMap.hasItem(fromPath);

        return false;
    }

    @Override
    public boolean isCached(String fromPath) {
        if (cacheMap != null) return cacheMap.isCached(fromPath);

        return false;
    }

    @Override
    public CacheState getStatus(String fromPath) {
        if (cacheMap != null) return cacheMap.getStatus(fromPath);

        return CacheState.NONE;
    }

    @Override
    public String getFilePath(String fromPath) {
        if (cacheMap != null) return cacheMap.getFilePath(fromPath);

        return "";
    }

    @Override
    public String getFileName(String fromPath) {
        if (cacheMap != null) return cacheMap.getFileName(fromPath);

        return "";
    }

    @Override
    public String createFilePath(String fromPath) {
        if (cacheMap != null) return cacheMap.createFilePath(fromPath);

        return "";
    }

    /**
     * Returns true when the item is already on disk or a download was started, and false for no
     * map, an empty URI or unavailable storage.
     */
    public boolean startDownload(String fromPath, boolean overwrite, boolean autoplay) {
        if (cacheMap == null || fromPath == null || fromPath.length() <= 0) return false;

        // The shortcut needs both the map's cached flag and an existing file; if the file has gone
        // from disk, the item is downloaded again.
        if (!overwrite && cacheMap.isCached(fromPath)) {
            String toPath = cacheMap.getFilePath(fromPath);
            File toFile = new File(toPath);
            if (toFile.exists()) {
                // Item is already cached
                cacheMap.setStatus(fromPath, CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.setPackage(getPackageName());
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", fromPath);
                broadcast.putExtra("com.mivorio.dev627090.app673933.extra.TO_PATH", toPath);
                broadcast.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                // No need to broadcast loading
                return true;
            }
        }

        // With storage unavailable the method returns false and leaves the item's status
        // unchanged.
        if (CachePrefs.isStorageAvailable()) {
            // Queued
            cacheMap.setStatus(fromPath, CacheState.QUEUED);

            // Build the full directory tree if necessary
            File dir = new File(cacheMap.getCacheDirectory());
            // mkdirs builds any missing parent folders; its result is not checked, so an existing
            // directory is fine.
            dir.mkdirs();

            // Start the download
            String fileName = cacheMap.createFilePath(fromPath);
            // The new path is stored in the map before the download starts, so the DOWNLOADING and
            // DOWNLOADED events for this URI find its target path.
            cacheMap.setFilePath(fromPath, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", fromPath);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TO_PATH", cacheMap.getFilePath(fromPath));
            intent.putExtra("com.mivorio.dev627090.app673933.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", autoplay);
            // The downloader always gets OVERWRITE false; the overwrite parameter only decides
            // whether the already-cached shortcut above is skipped.
            intent.putExtra("com.mivorio.dev627090.app673933.extra.OVERWRITE", false);
            ArrayList<String> errTypes = new ArrayList<String>();
            errTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev627090.app673933.extra.UNACCEPTABLE_MIME_TYPES", errTypes);
            startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Asks FileDownloader to cancel; the CANCELLED broadcast handled above then updates the
     * status.
     */
    public void cancelDownload(String fromPath) {
        if (cacheMap == null || fromPath == null || fromPath.length() <= 0) return;

        // cancel the download.
        CacheState state = cacheMap.getStatus(fromPath);
        // The condition holds only when the status is DOWNLOADING, so a QUEUED or any other item
        // is left alone.
        if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev627090.app673933.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", fromPath);
            startService(intent);
        }
    }

    /**
     * @param fromUri The file to delete
     * @return true if the item is cached and storage is available, false otherwise
     */
    public boolean deleteItem(final String fromUri) {
        // The true result only reflects the checks on storage and the cached flag; the outcome of
        // the delete itself comes later as a DELETED or ERROR broadcast.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        if (CachePrefs.isStorageAvailable() && cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The delete runs in FileDeleteTask and this callback reports back, so the map
                    // is updated only once the file is actually gone.
                    FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean result) {
                            if (result) {
                                // After a successful delete the entry stays in the map with
                                // downloaded cleared and status READY, so the URI can be
                                // downloaded again.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheState.READY);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.DELETED");
                                broadcast.setPackage(getPackageName());
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", fromUri);
                                broadcast.putExtra("com.mivorio.dev627090.app673933.extra.TO_PATH", filePath);
                                sendBroadcast(broadcast);
                            } else {
                                // Unlike the downloader error path, this ERROR broadcast carries
                                // the text in ERROR_MESSAGE and the source URI in FILE.
                                String msg = getString(R.string.unable_to_delete_file, filePath);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.ERROR");
                                broadcast.setPackage(getPackageName());
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE", msg);
                                broadcast.putExtra("com.mivorio.dev627090.app673933.extra.FILE", fromUri);
                                sendBroadcast(broadcast);
                            }
                        }
                    });
                    delTask.execute(filePath);
                } else {
                    // A file already missing from disk is reconciled at once: the map is updated
                    // without starting a task or sending a broadcast.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheState.READY);
                }
            }

            return true;
        }


        return false;
    }

    @Override
    public CacheItem getItem(String fromPath) {
        // Without a map this returns the shared empty item rather than null.
        if (cacheMap != null) return cacheMap.getItem(fromPath);

        return CacheItem.emptyItem();
    }

    @Override
    public void setProgress(String fromPath, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromPath, progress);
    }

    @Override
    public void setStatusAndProgress(String fromPath, int progress, CacheState state) {
        if (cacheMap != null) cacheMap.setStatusAndProgress(fromPath, progress, state);
    }

    @Override
    public void setStatus(String fromPath, CacheState state) {
        if (cacheMap != null) cacheMap.setStatus(fromPath, state);
    }

    @Override
    public void setFilePath(String fromPath, String toPath) {
        if (cacheMap != null) cacheMap.setFilePath(fromPath, toPath);
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(url, downloaded);
    }

    /**
     * Used by the loader and saver receivers; the FILENAME extra tells listeners which map file
     * was cancelled.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.CANCELLED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app673933.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra, so listeners cannot tell which file or URI failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.ERROR");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app673933.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name string, so receivers must convert it back with
     * CacheState.valueOf.
     */
    void broadcastStatusChange(String url, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app673933.AudioCache.broadcast.STATUS_CHANGE");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app673933.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev627090.app673933.extra.FILE", url);
        sendBroadcast(intent);
    }

    @Override
    public String getCacheDirectory() {
        // Returns an empty string when there is no map; startDownload reads the directory from the
        // map directly, not through this method.
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        } else {
            return "";
        }
    }
}
