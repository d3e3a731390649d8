/*
 * Runs playlist work requested by intents on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the is... helpers. Results leave as broadcasts. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so it must
 * have been set first. CANCEL is caught in onStartCommand on the main thread, which marks the
 * running loader and expander as cancelled.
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

public class Audio199681_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller through getCurrentPlaylist and setCurrentPlaylist; this
     * service replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or change them while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by updateStatus; broadcastError sends this value,
     * so a status must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio199681_PlaylistManager() {
        super("Audio199681_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when loading finished without cancel or failure and the file is
     * young enough. Otherwise it returns null and, except on cancellation, leaves a status
     * explaining why: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maximumAgeInMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // We have no playlist if the loader was either cancelled or interrupted
                if(!loader.isCancelled() && !loader.isFailed()) {

                    final long age = now - loader.timestamp;

                    // A maximum of zero or less disables the check. Example: a timestamp of 1,000
                    // and a now of 5,000 give an age of 4,000, which a one-day limit of 86,400,000
                    // accepts; a timestamp later than now gives a negative age and counts as
                    // stale.
                    if ((maximumAgeInMilliseconds <= 0) || ((age >= 0) && (age <= maximumAgeInMilliseconds))) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by updateStatus under the same preferences name and key, so it
     * works from any component even when this service is not running, and gives UNKNOWN when
     * nothing was stored yet. updateStatus writes name(), which is the form valueOf parses back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null) {

            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a loader that wraps the playlist. A null playlist, a null or empty file name,
     * or an IOException all end as ERROR_SAVING with an error broadcast, while success moves the
     * status to SAVED and broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null) {
                return;
            }

            try {
                // Keeps the IOException handler below legal for the compiler
                if (false) {
                    throw (IOException) null;
                }
                loader.save(this, fileName);
                saved = true;
                updateStatus(PlaylistStatus.SAVED);

                final Intent successIntent = new Intent();

                successIntent.setAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_SAVED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(successIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The status is updated before broadcasting because broadcastError copies the current
        // status into the intent.
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the in-memory status and persists its name under the STATUS key; the stored value stays
     * until the next call, so it can outlive the service.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status; the file name and playlist id extras are
     * added only when non-null, so receivers must allow for either one to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());

        if(fileName != null) {
            intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", fileName);
        }

        if(playlistId != null) {
            intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read only the persisted status, so they report the last recorded state, not
     * whether work is running right now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING; a pending
        // or running expander is cancelled in any state.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                // Extract the file name from the Intent

                final String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
                // Without this extra, a playlist up to one day old is accepted.
                final long maximumAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((fileName != null) && (!"".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maximumAgeInMilliseconds);

                    // Cancellation wins over a result: the flag set by CANCEL, a cancelled loader,
                    // or a cancelled expander left from an earlier EXPAND in this service instance
                    // all report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent successIntent = new Intent();

                            successIntent.setAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast goes out, so
                            // receivers can read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);

                            successIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", fileName);

                            sendBroadcast(successIntent);
                        }
                    }
                    else {
                        final Intent failureIntent = new Intent();

                        failureIntent.setAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        failureIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
                        failureIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", fileName);

                        sendBroadcast(failureIntent);
                    }
                }
                else {
                    // A null or empty file name is reported as ERROR_LOADING without any file
                    // being read.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist != null) {

                    // Kept so the error branches below can name the source playlist in their
                    // broadcasts.
                    final String parentId = sourcePlaylist.id;

                    // Extract the array resource ids from the Intent

                    final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");

                    // Saving happens only when the boolean extra is true; a null file name also
                    // passes the empty-string test, and savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveToLocalAfterExpansion = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the current playlist's details over to the expanded one
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Did we get the expected result?

                    if ((expander != null) && (expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                    }
                    else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent successIntent = new Intent();

                            successIntent.setAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            successIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(successIntent);
                        }

                        // The optional save runs after the EXPANDED broadcast, so the status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveToLocalAfterExpansion) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a file name nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.action.SAVE".equals(action)) {
                // The status is set before the inputs are checked; savePlaylist turns it into
                // ERROR_SAVING when there is no current playlist or no file name.
                updateStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");

                savePlaylist(getCurrentPlaylist(), fileName);
            } else if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread as the intent arrives, so cancellation reaches a load or
            // expansion already running on the worker thread instead of waiting behind it in the
            // queue.
            if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is also passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
