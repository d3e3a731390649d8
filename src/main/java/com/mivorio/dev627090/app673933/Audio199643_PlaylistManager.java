package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists. Results are reported through
 * broadcasts and the current status is kept in SharedPreferences so other classes can read it.
 */

public class Audio199643_PlaylistManager extends IntentService {

    /*
     * Status can be retrieved using getStatus()
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so activities can read it without binding; it is shared by all instances and kept
     * until replaced.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written in onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;

    /**
     * Any activities or other code using this class can retrieve the currently loaded playlist using this method.
     *
     * @return reference to the currently loaded Playlist object
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get the current status of this class (the status of long running methods in the background or UNKNOWN if unknown).
     *
     * @param appContext this class maintains the status in SharedPreferences so it needs a context to access them.
     * @return PlaylistStatus indicating the current status of this class.
     */
    static PlaylistStatus getStatus(ContextWrapper appContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status lives in SharedPreferences, so any context can read it, not only this service
        // instance.
        SharedPreferences p = appContext.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Other classes (such as activities) need a way of getting and setting a static Playlist object. This is used for that.
     *
     * @param playlist  set the currentPlaylist to this playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio199643_PlaylistManager() {
        super("Audio199643_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads and expansions are cancelled on
        // destroy.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * Cancel requests are handled here so that they are seen while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();            	// Stop this service now if it has been told to
            }
        }
        // CANCEL is still passed to super, so it is also queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                // If max age of file is given in intent, use it, otherwise, default to 24 hours
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename reports ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel takes precedence over a loaded result, and the loaded playlist is
                    // then discarded.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so receivers can read it with
                            // getCurrentPlaylist().
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // or ERROR_LOADING, also when the loader failed.
                        notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist set by the last load or expansion; without one
                // it reports ERROR_EXPANDING.
                final Playlist loadedPlaylist = getCurrentPlaylist();
                String loadedPlaylistId = null;
                boolean saveAfterExpanding = false;
                String filename = "";
                Playlist expandedPlaylist = null;

                int savedPlaylistFilesResId = 0;
                int savedPlaylistTitlesResId = 0;
                int savedPlaylistDescriptionsResId = 0;
                int savedPlaylistFileTypesResId = 0;

                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;

                    // A missing extra leaves the id at 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    savedPlaylistFilesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
                    savedPlaylistTitlesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
                    savedPlaylistDescriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    savedPlaylistFileTypesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                    // A null filename still reads the flag; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // A new expander replaces any earlier one, so cancel requests reach
                            // the expansion that is running.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(savedPlaylistFilesResId);
                                String[] titles = r.getStringArray(savedPlaylistTitlesResId);
                                String[] descriptions = r.getStringArray(savedPlaylistDescriptionsResId);
                                String[] types = r.getStringArray(savedPlaylistFileTypesResId);

                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.category = loadedPlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers see the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving comes after the broadcast, so listeners get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null playlist or filename reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from the filename supplied. Nothing is returned if loading was cancelled or failed, if the
     * file is older than the given maximum age, or if it could not be found or read.
     *
     * @param filename name of the playlist file.
     * @param maxAgeMilliSecs files older than this are treated as stale (no limit if zero or less).
     * @return the loaded playlist (or null if it was not loaded).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist savedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the age.
                long currentMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets the status to ERROR_LOADING and returns null.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Cancelled or failed: nothing to read
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long timeDiff = (currentMilliSecs - loader.timestamp);
                    // Example: a file saved 25 hours ago is STALE under the 24-hour default; a
                    // saved time in the future gives a negative difference and is stale too.
                    if (maxAgeMilliSecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        savedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return savedPlaylist;
    }

    /**
     * @param context context for retrieval of the status.
     * @return true if the status was EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context context for retrieval of the status.
     * @return true if the status was LOADING or EXPANDING, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context context for retrieval of the status.
     * @return true if the status was SAVING or EXPANDING, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the stored copy in step; broadcasts report the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences p = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes before it returns, so the status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader now holds the save, and onDestroy leaves it running while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reports the current status field, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
