/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist and checks its
 * age, expands the current playlist from string-array resources, and saves a playlist to a file.
 * Each outcome goes out as a broadcast. Every status change is also written to private
 * SharedPreferences, so the static isLoading, isExpanding, isSaving and getStatus checks can read
 * it from any context. A loaded or expanded result is kept in a static field, which ACTION_SAVE
 * reads. Cancel intents are caught in onStartCommand on the main thread, because onHandleIntent
 * handles queued intents one at a time and would not see a cancel until the current job ended.
 */
package com.mivorio.dev627090.app673933;

import android.text.format.DateUtils;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199652_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread. Error and not-loaded broadcasts send its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and checked by onHandleIntent between steps;
     * nothing in this class clears it once it is set.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the running job are kept in fields so that onStartCommand and
     * onDestroy can mark them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by all instances: it is set after a successful load or expand, and ACTION_SAVE reads
     * it.
     */
    private static Playlist playlist;

    static Playlist getPlaylist() { return playlist; }

    static void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }

    public Audio199652_PlaylistManager() {
        super("Audio199652_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than an instance field, so callers need no service
     * reference; EXPANDING counts as loading here and as saving in isSaving, since an expand can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a save in progress is allowed to finish
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, unlike the loader, which is spared during
        // SAVING.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent joins the worker queue, so it can
            // reach a load or expand that is already running; the cancel intent is still passed to
            // super and later reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service at once, so onDestroy runs and
                // cancels the loader unless a save is in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails before any file is touched; a null name is left
                // out of the error broadcast by broadcastError.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    String loadFilename = filename;
                    Playlist playlistToLoad = loadPlaylist(loadFilename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, because the loader
                    // may be marked cancelled from the main thread while it reads; a cancel wins
                    // even when a playlist was read.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    } else {
                        if (playlistToLoad != null) {
                            if (playlistToLoad != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // a receiver that calls getPlaylist sees the new one.
                                setPlaylist(playlistToLoad);
                                broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries the status set in loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist; its id is kept so that error
                // broadcasts can still name it after the static field is replaced.
                Playlist orig = playlist;
                if (orig != null) {
                    final String origPlaylistId = orig.id;
                    String filename = null;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // read below and passed to the expander together.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs the flag set and a filename that is not empty;
                    // a null filename still passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        return;
                    } else {
                        if (orig != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The header fields copied below are set on the expander before
                                // expand and build run.
                                expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                                if (expander != null) {
                                    String[] fileArray = res.getStringArray(filesArrayId);
                                    String[] titlesArray = res.getStringArray(titlesArrayId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsArrayId);
                                    String[] trackTypesArray = res.getStringArray(typesArrayId);
                                    expander.author = orig.author;
                                    expander.imageUrl = orig.imageUrl;
                                    expander.description = orig.description;
                                    expander.link = orig.link;
                                    expanded = expander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // The expander is checked after expand returns, because onStartCommand may
                    // cancel it while it runs; this check comes before the null check, so a
                    // cancelled run is reported as CANCELLED_EXPANDING and not as an error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setPlaylist(expanded);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread after the broadcast, so the
                            // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlaylistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
                ; // cancellation is handled in onStartCommand
        }
    }

    /**
     * Sets SAVING itself because the expand path calls this directly, not through ACTION_SAVE, and
     * onDestroy relies on that status to let the save finish. The new loader replaces any loader
     * left over from a load.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                // On an IOException the SAVED broadcast is skipped and only an error is sent.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so callers must set the status first;
     * the filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // Example: with the one-day default of 86,400,000 ms and a saved timestamp two
                // days old, diffTime is 172,800,000, which is above maxAge, so the file is STALE
                // and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A load that was cancelled without failing sets no status here; the cancel check
                // in onHandleIntent reports it.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long diffTime = now - loader.timestamp;
                    boolean refresh = false;
                    // a negative difference means the saved time lies in the future
                    if (maxAge > 0 && (diffTime < 0 || diffTime > maxAge)) {
                        refresh = true;
                    }
                    // A stale file is not returned at all; a maxAge of zero or less skips the age
                    // test, so any file read without error counts as FRESH.
                    if (refresh) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit() writes before it returns, so a receiver that calls getStatus after a following
     * broadcast reads the new value; the field and the preference are updated together on each
     * call.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199652.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SP_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the preferences file name must match the
     * one used in setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199652.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SP_KEY_STATUS)) {
                String statusName = prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Key under which setStatus stores the enum name.
     */
    private static final String SP_KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.action.LOAD";
    private static final String ACTION_BCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.action.EXPAND";
    private static final String ACTION_BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.action.SAVE";
    private static final String ACTION_BCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.action.CANCEL";
    private static final String ACTION_BCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199652.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
