/*
 * An IntentService that loads a playlist file, expands the cached playlist with tracks taken from
 * string-array resources, and saves a playlist, reporting each outcome by broadcast.
 * onHandleIntent runs load, expand and save requests one at a time on a worker thread.
 * onStartCommand intercepts cancel requests on the calling thread and marks the running loader and
 * expander cancelled. Progress is kept in the status field and copied to a SharedPreferences entry
 * "STATUS", which the static getters read for other components. The loaded or expanded playlist is
 * held in a static field, so an expand request works on whatever the last load, expand or
 * setCurrentPlaylist left there; with nothing there, expand reports ERROR_EXPANDING.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199649_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.action.SAVE";
    /**
     * Keys for the extras that the request and broadcast intents carry.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the SharedPreferences file that holds the "STATUS" entry; it is not a playlist file.
     */
    private static final String PLAYLIST_CACHE_FILE_NAME = "com.mivorio.dev627090.app673933.Audio199649.PlaylistManager";
    /**
     * Static, so it outlives a single service instance; load and expand write it on the worker
     * thread, and callers read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it for each load or save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance reports cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio199649_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio199649_PlaylistManager");
    }

    /**
     * Gets the (cached) origin playlist
     *
     * @return the current playlist if successfully cached
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file opens and is fresh; in every other case it returns
     * null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                long fileTimeStamp;
                long timeStamp = System.currentTimeMillis();

                // A missing file surfaces as FileNotFoundException and maps to NOT_FOUND below,
                // before the general IOException handler.
                playlistStore.load(this, filename);

                // If open was cancelled, no status is set here, so the stored status stays
                // LOADING and the method returns null. A failed open sets ERROR_LOADING.
                if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
                    fileTimeStamp = playlistStore.timestamp;
                    long fileAge = timeStamp - fileTimeStamp;

                    // A maxAgeMillis of zero or less skips the age check. With the one-day default
                    // of 86,400,000 ms, a file written 2 hours ago (age 7,200,000) is FRESH, while
                    // a timestamp in the future gives a negative age and is treated as STALE.
                    if (maxAgeMillis <= 0 || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file still opened, but the playlist stays null, so the caller
                        // sends PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the current status of the PlaylistManager
     *
     * @param context the context wrapper so that the Shared preferences can be opened
     * @return such as PlaylistStatus.EXPANDING
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been written yet; Enum.valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The same preferences file that setStatus writes, so other components can see the
        // service's progress.
        SharedPreferences pref = context.getSharedPreferences(PLAYLIST_CACHE_FILE_NAME, MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains("STATUS")) {
                String status;
                status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    /**
     * Sets the cached playlist to the specified argument
     *
     * @param playlist the playlist to cache
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio199649_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader reference, so a cancel arriving now marks the saver;
            // onDestroy leaves it alone because the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        SharedPreferences pref;

        // The field is updated first so that a broadcastError right after this call reports the
        // new status.
        this.status = status;

        pref = getSharedPreferences(PLAYLIST_CACHE_FILE_NAME, MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, adding the filename and playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Gets a value indicating whether the PlaylistManager is expanding a playlist
     *
     * @param context The context wrapper so that the Shared preferences can be opened
     * @return true if it is busy expanding the playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is in progress, judged from the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is in progress, judged from the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a pending or running load is marked cancelled
        // by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread, one at a time.
     *
     * @param intent the request; may be null if the service is being restarted
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product
                // fits in an int before widening to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a loaded result. A cancelled expander left by an
                    // earlier expand in this instance also makes this load report
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            ((playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent0 = new Intent();
                            intent0.setAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent0.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            intent0.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent0);
                        }
                    } else {
                        // The status sent here is NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING if open was cancelled.
                        Intent intent0 = new Intent();
                        intent0.setAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent0.addCategory(Intent.CATEGORY_DEFAULT);
                        intent0.putExtra(EXTRA_STATUS, status.name());
                        intent0.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent0);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // file store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so the expand works on one playlist even if
                // the field changes later.
                Playlist originPlaylist = currentPlaylist;

                if (originPlaylist != null) {
                    final String originPlaylistId = originPlaylist.id;
                    // A missing resource-id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray below throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originPlaylist.id);
                        return;
                    } else if (originPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(originPlaylist.id, originPlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Author, image, description and link are copied from the origin
                                // so the expanded playlist keeps its metadata; id and title went
                                // into the constructor.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = originPlaylist.author;
                                expander.imageUrl = originPlaylist.imageUrl;
                                expander.description = originPlaylist.description;
                                expander.link = originPlaylist.link;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent intent0 = new Intent();
                            intent0.setAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent0.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the origin, so a later expand request
                            // builds on this result rather than on the loaded file.
                            currentPlaylist = expandedPlaylist;
                            intent0.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intent0);
                        }

                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING, and on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the last load or expand left; if that is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Cancel requests are handled here, immediately, instead of waiting in the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expand is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; when onHandleIntent reaches it, the
        // CANCEL branch does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

}
