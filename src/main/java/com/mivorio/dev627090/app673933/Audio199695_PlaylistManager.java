/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a broadcast. A static currentPlaylist links the steps: a fresh load or
 * a successful expand replaces it, expand reads it as its source, and save writes it to a file.
 * Each step records a PlaylistStatus in the volatile status field and in private
 * SharedPreferences, so the static getStatus helpers can report progress from any ContextWrapper.
 * Cancel intents are acted on in onStartCommand as they arrive, setting a flag and cancelling the
 * live loader or expander. An expand request needs a playlist to be loaded first; without one it
 * ends in ERROR_EXPANDING.
 */
package com.mivorio.dev627090.app673933;

import android.text.format.DateUtils;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199695_PlaylistManager extends IntentService {
    /**
     * Set by onStartCommand on the main thread and read on the worker thread in onHandleIntent,
     * hence volatile; nothing in this class resets it to false, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the running load or save; loadPlaylist and savePlaylist each replace it, and
     * onStartCommand and onDestroy mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander for the running expand request, created fresh for each one and kept here so a
     * cancel can reach it mid-expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Latest status of this instance, mirrored into SharedPreferences by setStatus and sent as
     * EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives one service instance within the process; set only after a fresh load
     * or a successful expand.
     */
    private static Playlist currentPlaylist;


    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio199695_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * Request actions handled by onHandleIntent; the cancel action is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the private preferences file holding the last status under PREF_STATUS; setStatus
     * writes it and getStatus reads it.
     */
    public static final String PREF_NAME = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS are used both in request intents and in
     * the broadcasts sent back.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; when absent the load uses one day, and a value of zero or less turns off the
     * staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the expand request also carries a filename that is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.ERROR";


    /**
     * IntentService needs a name for its worker thread; status stays UNKNOWN until the first
     * request sets it.
     */
    public Audio199695_PlaylistManager() {
        super("Audio199695_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet; the stored text must be a PlaylistStatus
     * constant name, as setStatus writes, because valueOf throws IllegalArgumentException for any
     * other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Double-check that preferences can be accessed
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * After a request ends, the stored status is a final one such as FRESH, STALE or
     * ERROR_LOADING, so this returns false once work has finished.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING counts here as well, since an expand request with EXTRA_SAVE_AFTER_EXPANDING goes
     * on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // Cancel running work so the service can stop promptly; a running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // Only loaders still running or pending are marked; a finished loader is left as it
            // is.
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * IntentService delivers intents here one at a time in arrival order, so a queued save runs
     * only after an earlier load or expand has returned.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored before any work so that isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and ends in ERROR_LOADING with an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancellation seen after the load reports CANCELLED_LOADING even if a
                    // playlist was read, and currentPlaylist stays unchanged.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced before the broadcast is sent, so a
                                // receiver can read the new playlist through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result carries the status loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of this branch works on one playlist even if
                // the static field is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // Kept for the error broadcasts below
                    final String playlistId = sourcePlaylist.id;
                    // Each id must name a string-array resource; the default 0 is passed to
                    // getStringArray unchanged.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so savePlaylist receives it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The field is assigned before expand runs so onStartCommand or
                            // onDestroy can cancel this expansion while it is in progress.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // Load the file names and tracks details into arrays:
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The new playlist keeps the source's id, title, author, image,
                                // description and category; only the tracks come from the four
                                // resource arrays.
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                Playlist.PlaylistExpander expanded = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = expanded.build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            // The broadcast carries only the id; receivers get the playlist itself
                            // from currentPlaylist, which was set just before.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same thread after the broadcast, moving the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so the error broadcast has neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this point; a null playlist or an empty
                // filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still being handled; the cancel intent is still passed to
     * super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel immediately instead of waiting for the queued intent to be handled
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns a playlist only when the file loaded, was not cancelled and is within maxAgeMillies;
     * in every other case it returns null with status set to say why.
     */
    private Playlist loadPlaylist(String serFilename, long maxAgeMillies) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            long now = System.currentTimeMillis();
            try {
                store.load(this, serFilename);

                if (!store.isCancelled() && !store.isFailed()) {
                    // A non-positive maximum age means the stored playlist never goes stale
                    if (maxAgeMillies > 0 && (((now - store.timestamp) < 0) || ((now - store.timestamp) > maxAgeMillies))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Sends PLAYLIST_SAVED on success; any other outcome ends in ERROR_SAVING with an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist replaces store, so a cancel from onStartCommand
            // marks this saver, while onDestroy leaves it alone as long as status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                boolean saved = false;
                try {
                    store.save(this, filename);
                    // Reached only if save returned without throwing.
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    // Returns early so the error path below runs only on failure.
                    return;
                }

            }
        }


        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The status extra tells receivers which step failed, because all failures share ACTION_ERROR;
     * the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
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


    /**
     * commit writes synchronously, so any broadcast sent after this call is received only once the
     * new status is already stored for getStatus to read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Double-check that preferences can be accessed
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
