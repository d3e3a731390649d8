/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Each request's progress is written both to the volatile
 * status field and to private shared preferences, so other components can query it through the
 * static helpers without a service instance. A successful load or expand stores its playlist in a
 * static field; a save writes whatever that field holds, and an expand needs it to be non-null.
 * Cancel intents are caught in onStartCommand on the main thread, which marks the active loader or
 * expander as cancelled before the worker finishes.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199710_PlaylistManager extends IntentService {
    // Playlist operations
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.action.CANCEL";
    /**
     * LOAD reads the filename and max-age extras, SAVE reads only the filename, and EXPAND reads
     * the four resource-id extras plus the optional filename and save flag.
     */
    private static final String ACTION_LOAD   = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.action.EXPAND";

    /**
     * Private preferences file holding one entry, the status stored as its enum constant name.
     */
    private static final String PREF_NAME           = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager";
    private static final String PREF_KEY_STATUS     = "STATUS";

    // Extras
    private static final String EXTRA_STATUS        = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME      = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent it defaults to one day, and zero or a negative value turns the
     * age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS      = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras are resource ids of string arrays, read with a default of 0 when missing.
     */
    private static final String EXTRA_FILES_RESID           = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID          = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID    = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID     = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only takes effect when EXTRA_FILENAME is also present and not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = "com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; load and expand replace it on success, while
     * save and expand read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced on every load or save; volatile because the main thread reads it in onStartCommand
     * and onDestroy while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and checked after a load and before an expansion reads resources.
     */
    private volatile boolean  cancelled;
    /**
     * In-memory copy of the persisted status; broadcasts read their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (null != prefs && prefs.contains(PREF_KEY_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status once and tests it against both states, so the answer comes from a
     * single snapshot.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio199710_PlaylistManager() {
        super("Audio199710_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
     * null with the reason recorded in the status. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // Taken before load runs, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled load leaves the status unchanged and returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check for old playlist
                    long diff = now - loader.timestamp;

                    // With maxAge of a day (86,400,000 ms) and a timestamp two days old, diff is
                    // 172,800,000 and the playlist is STALE; a timestamp in the future gives a
                    // negative diff and is also STALE.
                    if ((maxAge > 0) && ((diff < 0) || (diff > maxAge))) {
                        // File is out of date.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is fetched from the loader only on the fresh path, so stale
                        // data is never returned.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is its subclass; it lets a missing file be told apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and drops straight to the error
     * path, which sends the filename with the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((null != playlist) && (null != fileName) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (null != loader) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);

                    // Returning here is what keeps a successful save from falling through to the
                    // ERROR_SAVING code below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Something went wrong if we got here
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a getStatus
     * call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field value, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != fileName) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched; otherwise a pending or running
        // loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((null != loader) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander that is still pending or running is cancelled whatever the status.
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so load, save and
     * expand requests never overlap within a service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the sender gives no max age.
                final long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);

                if ((null != fileName) && !"".equals(fileName)) {
                    // After the load, a cancel flag, a cancelled loader or a cancelled expander
                    // left from an earlier expand all turn the result into CANCELLED_LOADING.
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // If we were asked to stop or if the loader has stopped then just exit
                    if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                        // Exit
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        // A null playlist here means stale, not found or a read error; the
                        // not-loaded broadcast carries the status so a receiver can tell these
                        // apart.
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced just before the loaded broadcast
                                // goes out, so receivers can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A missing or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared static playlist; if nothing has been loaded or expanded,
                // savePlaylist sets ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied to a local so the whole expansion works from one playlist even though the
                // static field is replaced on success.
                Playlist originalPlaylist    = currentPlaylist;

                if (null != originalPlaylist) {
                    String originalPlaylistId = originalPlaylist.id;

                    int fileIds = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titleIds = intent.getIntExtra(EXTRA_TITLES_RESID, 0);

                    int descriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Decided before expanding, so the save target comes from the same intent that
                    // requested the expansion.
                    boolean autoSave = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel sent before this request
                    // started costs no work.
                    if (cancelled) {
                        // Exit
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (null != originalPlaylist) {
                        Resources resources = getResources();

                        if (null != resources) {
                            // The expander starts from the original id and name, then takes the
                            // original's description, settings, extras and attributes before
                            // expanding.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (null != expander) {
                                String[] fileList = resources.getStringArray(fileIds);
                                String[] titleList = resources.getStringArray(titleIds);
                                String[] descriptionList = resources.getStringArray(descriptionIds);
                                String[] trackTypeList = resources.getStringArray(trackTypeIds);

                                expander.description = originalPlaylist.description;
                                expander.settings = originalPlaylist.settings;
                                expander.extras = originalPlaylist.extras;
                                expander.attributes = originalPlaylist.attributes;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }

                    // A cancelled expander wins even if it produced a playlist, and the original
                    // id is reported with the error.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (null != playlist) {
                        // EXPANDED is set and broadcast first; an automatic save then moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (autoSave) {
                            savePlaylist(playlist, saveFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    // Expanding needs a playlist loaded or expanded beforehand; with none the
                    // error broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand handles this action
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel reaches the active loader
        // or expander at once instead of waiting in the queue behind it.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            // Stopping the service also leads to onDestroy, which applies the same cancellation
            // checks again.
            stopSelf();
        }

        // The cancel intent is still passed to the superclass, so onHandleIntent later receives it
        // and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
