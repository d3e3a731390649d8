/*
 * Runs playlist load, expand, save and cancel requests as an Android IntentService. Each stage is
 * recorded as a PlaylistStatus, both in a field and under the "STATUS" key of a private
 * SharedPreferences file, so the static helpers can read it from any context. Loading reads a file
 * through PlaylistLoader, checks its age and stores the result in the static currentPlaylist.
 * Expanding starts from that playlist plus string-array resources, builds a new one with
 * PlaylistExpander and may then save it. Results and errors go out as broadcasts, so expand and
 * save depend on an earlier load or on setCurrentPlaylist.
 */
package com.mivorio.dev627090.app673933;

import android.text.format.DateUtils;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev627090.app673933.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app673933.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, saves playlist files.
 *
 */
public class Audio199697_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and outlives a single service run; a successful
     * load or expand writes it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null, and the
     * reason is left in status for the caller's not-loaded broadcast. If the loader ends cancelled
     * but not failed, no status is set here and the LOADING set by the caller stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist loadedPlaylist = null;
        // Kept in a field so that onStartCommand and onDestroy, running on the main thread, can
        // cancel this loader while it works.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so that time spent reading is not counted as age. Example:
                // maxAge 86,400,000 and a file stamped two days earlier gives an age of about
                // 172,800,000, so the file is STALE and null is returned; a maxAge of 0 or less
                // skips the check.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    long ageInMilliSecs = timeNow - loader.timestamp;
                    // A file older than the maximum age, or dated in the future, counts as stale.
                    if ((maxAgeInMilliSecs > 0) && ((ageInMilliSecs < 0) || (ageInMilliSecs > maxAgeInMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is its subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistExpander expander;

    /**
     * Reads the persisted status rather than the instance field, so callers need no running
     * service; it gives UNKNOWN when nothing has been stored, and valueOf throws if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit writes synchronously, so the new value is stored before any broadcast that follows
     * and receivers querying getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, skips the write and reports ERROR_SAVING with
     * an error broadcast. On success a PLAYLIST_SAVED broadcast carries the filename. The loader
     * field is replaced, and onDestroy leaves it running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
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
     * These helpers see only the last value stored in preferences, which remains after the service
     * instance ends.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Mirrors the stored status for this instance; broadcastError and the not-loaded broadcast put
     * its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every error broadcast carries the current status name; filename and playlist id extras are
     * added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so later intents handled by
     * the same instance also see it as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during SAVING, so a save in progress is not marked cancelled
        // when the service stops.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isRunning()) || (loader.isPending())) {
                    // Setting the state directly is what makes isCancelled true for the check in
                    // onHandleIntent.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audio199697_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio199697_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                // With no age extra, a file older than one day counts as stale.
                long maxAgeInMilliSecs = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation can come from the flag or from either helper's state, since
                    // onStartCommand may cancel any of them while loadPlaylist runs.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING) so receivers can tell why nothing was loaded.
                            notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // the source playlist halfway through.
                Playlist alreadyLoadedPlaylist = currentPlaylist;

                if (alreadyLoadedPlaylist != null) {
                    String alreadyLoadedPlaylistId = alreadyLoadedPlaylist.id;

                    // A missing extra gives 0, which is not a valid resource id, so all four ids
                    // have to be supplied for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                    // The save flag is false for an empty filename, but a null filename passes
                    // this test; savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename))
                            && (intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before this intent ends it at once, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, alreadyLoadedPlaylist.id);
                        return;
                    } else {
                        if (alreadyLoadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new PlaylistExpander(alreadyLoadedPlaylist.id, alreadyLoadedPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);
                                    // The builder is seeded with the loaded playlist's id, name,
                                    // timestamp, description, titles and types, then expand takes
                                    // the four resource arrays and build yields the new playlist.
                                    expander.timestamp = alreadyLoadedPlaylist.timestamp;
                                    expander.description = alreadyLoadedPlaylist.description;
                                    expander.titles = alreadyLoadedPlaylist.titles;
                                    expander.types = alreadyLoadedPlaylist.types;
                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Checked again after expand because a CANCEL can arrive while expansion runs.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, alreadyLoadedPlaylistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, alreadyLoadedPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, which carries only the id, so
                                // receivers read the playlist itself from getCurrentPlaylist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(loadedIntent);
                            }

                            // Saving follows the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    // Expanding needs a loaded playlist; without one the error broadcast has
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
