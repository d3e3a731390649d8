/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles one queued
 * intent at a time. Each result goes into the static currentPlaylist, and other components read it
 * through getPlaylist. Each state change goes through setStatus, which writes it to shared
 * preferences, and broadcasts report outcomes with the filename or playlist id. A cancel intent is
 * handled in onStartCommand on the main thread, which sets volatile flags that the running worker
 * checks after its load or expand returns. Expanding builds a new playlist from four string-array
 * resources plus the root playlist's metadata, and can then save it.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199703_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance. Load and expand write it, and save and expand
     * read it, so expand and save need an earlier load or setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Shared by load and save; cancelling code marks it by setting its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it to
     * report why an action ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from file.
     *
     * @param filename
     *            Name of file to load the playlist from.
     * @param maxAgeMillis
     *            Don't load the file if it's older than this value. Specify 0
     *            to ignore age.
     * @return The playlist that was loaded or null if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before the load starts, so the age is measured from the start of this call
                // and not from when the load finished.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null without changing the status, which stays
                // at LOADING as set by onHandleIntent.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // With the default maxAgeMillis of 86,400,000, a file stamped two hours
                        // earlier gives diff 7,200,000 and is FRESH. A timestamp in the future
                        // gives a negative diff and is STALE.
                        long diff = currentTimeMillis - loader.timestamp;
                        if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass; in the
                // other order this branch would never run.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Retrieve the playlist manager's current status. Uses shared preferences so
    // we can make the current state known to other app components.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PLAYLIST_MANAGER_PREFS,
            MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not an enum constant
            // name.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist was saved.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME,
                            filename);
                    sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The return keeps the fallthrough code below from sending a second error
                    // broadcast.
                    broadcastError(filename, null);
                    return;
                }
            }
        }
        // Something went wrong so broadcast an error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Set the current state into shared preferences so it's accessible
    // to the entire app.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        /*
         * Store the status in shared preferences so it's available throughout
         * the app.
         */
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, so a caller polling either check sees an
        // expand in progress.
        return PlaylistStatus.LOADING == status ||
        PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status ||
        PlaylistStatus.EXPANDING == status;
    }

    public Audio199703_PlaylistManager() {
        super("Audio199703_PlaylistManager");
    }

    /*
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader while it's saving the file.
        if (PlaylistStatus.SAVING != status) {
            // Only a pending or running loader is marked as cancelled; a finished one is left as
            // it is.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, unlike the loader.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so an empty filename still passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 1000 × 60 × 60 × 24 = 86,400,000 ms; a value of 0 or less
                // turns off the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any loaded playlist, which is then dropped. This
                    // covers the flag, the loader and an expander left over from an earlier expand
                    // in this instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Successfully loaded playlist
                        if (null != playlist) {
                            // The status stays FRESH, as set by loadPlaylist.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Retain the playlist for use by the calling app.
                            currentPlaylist = playlist;
                            // Retain original filename for receiver.
                            i.putExtra(EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Tell receiver that the playlist was not loaded.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader was cancelled without an
                        // exception.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Retrieve the current playlist.
                Playlist rootPlaylist = currentPlaylist;
                if (rootPlaylist != null) {
                    Playlist playlist;
                    // Kept so the error broadcasts below can report the root id.
                    String sourceId=rootPlaylist.id;
                    // Missing extras default to resource id 0, which getStringArray cannot
                    // resolve, so all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked only once before building; a cancel that arrives during the expand
                    // is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylist.id);
                        return;
                    } else {
                        // rootPlaylist is not null at this point so
                        // rootPlaylist != null will be true every time.
                        Resources resources = getResources();
                        if ((null != rootPlaylist) && (null != resources)) {
                            expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
                            if (null != expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] types = resources.getStringArray(types_resId);
                                // Copies the root's metadata onto the expander so the expanded
                                // playlist keeps it.
                                expander.author = rootPlaylist.author;
                                expander.imageUrl = rootPlaylist.imageUrl;
                                expander.description = rootPlaylist.description;
                                expander.link = rootPlaylist.link;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                            else {
                                playlist = null;
                            }

                        } else {
                            playlist = null;
                        }
                    }

                    // Checked before success, so a cancelled expand never replaces
                    // currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    // Successfully expanded playlist
                    else if (playlist != null) {
                        // EXPANDED is set and broadcast before the optional save, so receivers get
                        // the new id even if the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Retain the expanded playlist.
                            currentPlaylist = playlist;
                            // Retain expanded playlist id for receiver.
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        // The save overwrites EXPANDED with SAVING, and then with SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING with
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /*
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can reach a load or
            // expand that is already running on the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
