/*
 * An IntentService that runs load, expand and save requests for a playlist one at a time on its
 * worker thread, keeping the result in a static field that other code reads through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in the volatile status field and in
 * a private SharedPreferences file, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any context. Outcomes go out as broadcasts with the DEFAULT category,
 * carrying the filename, status name or playlist id as extras. A CANCEL intent is handled in
 * onStartCommand, before it is queued, so it can stop work that is already running.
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

public class Audio199694_PlaylistManager extends IntentService {
    /**
     * Static so it outlives the service instance, which stops once its queue drains; replaced only
     * by a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel, through
     * these fields, work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so it holds for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; the error and not-loaded broadcasts read their
     * status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio199694_PlaylistManager() {
        super("Audio199694_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load finishes without cancel or failure and the saved
     * timestamp is young enough; in every other case it returns null, and the reason is left in
     * the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // On cancel the status stays as the caller left it and null is
                // returned.
                if (!this.store.isCancelled() && !this.store.isFailed()) {
                    // With the default one-day maximum (86,400,000 ms), a file saved 90,000,000 ms
                    // earlier is STALE, and a timestamp later than now gives a negative age, which
                    // is also STALE.
                    long age = now - this.store.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
                return result;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even after the service
     * has stopped; if no status was ever stored, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string is the enum name written by setStatus, so valueOf maps it back to
            // the same constant.
            result = PlaylistStatus.valueOf(value);
        }
                return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename. An IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store == null) {
            return;
        }
        try {
            this.store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
            // The return skips the error status and broadcast that follow the try.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first and then the preferences; commit() writes synchronously, so the
     * status is persisted before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The status extra is always present and comes from the current field; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so during an expand this method and isSaving both return
     * true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is in progress, so
        // a save is left to finish; an active expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time, dispatching on the action to the
     * LOAD, EXPAND or SAVE steps.
     */
    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                // When the caller gives no maximum age, a saved playlist up to one day old is
                // accepted.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even when a playlist came back; once the cancelled flag is
                // set, every later LOAD in this instance lands here.
                if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The current playlist is set before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells receivers
                    // which of these occurred.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in place from an earlier load or expand;
                // without one, the request fails as ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfterExpanding = false;
                // Captured before expanding, so the cancel and error broadcasts below carry the id
                // of the source playlist.
                String playlistId = sourcePlaylist.id;
                // Each id must name a string-array resource, because getStringArray throws
                // Resources.NotFoundException for an id that does not exist, including the default
                // 0.
                int filesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String outputFilename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                // A missing filename is null, not empty, so it still passes this test; if the save
                // flag is set, savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(outputFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist playlist;
                // Because the cancelled flag is never cleared, one CANCEL makes every later EXPAND
                // in this instance fail here.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the source playlist's id and name, copies the
                        // author, description, link and image URL, then expands the four resource
                        // arrays and builds the result.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expanding = this.expander;
                            expanding.author = sourcePlaylist.author;
                            expanding.description = sourcePlaylist.description;
                            expanding.link = sourcePlaylist.link;
                            expanding.imageUrl = sourcePlaylist.imageUrl;
                            playlist = expanding.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // As with LOAD, a cancelled expander takes priority over any result it produced.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see that first;
                    // savePlaylist then moves the status on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, outputFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which lets
     * CANCEL act on work the worker thread is already doing; the intent is still passed to super
     * and queued.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.action.CANCEL".equals(action)) {
                // Flags the worker and cancels the current loader and expander, then stopSelf ends
                // the service, and onDestroy then runs its own cancel checks.
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
