/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences, so other components can poll progress
 * through readStatus and the is... helpers. The loaded or expanded playlist is kept in a static
 * field, and an expand works on whatever that field holds, so a load or setCurrentPlaylist must
 * come before it. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * loader and expander that the worker is using. An expand can end in a save when a filename and
 * the save flag are supplied.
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

public class Audio199675_PlaylistManager extends IntentService {

    /**
     * Sent by broadcastError; it carries the current status name under EXTRA_STATUS, plus the
     * filename or playlist id when the caller passes one.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.action.SAVE";

    /**
     * onStartCommand acts on this action before the intent is queued, so onHandleIntent receives
     * it but does no work for it.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";

    /**
     * A value of 0 turns off the staleness check in loadPlaylist; when the extra is absent the
     * load uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four extras hold ids of string array resources that are passed together to the
     * expander.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file; the STATUS_PREFERENCE key holds a PlaylistStatus
     * constant name written by writeStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager";

    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last value given to writeStatus; broadcastError and the not-loaded broadcast
     * send it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for both loading and saving; each load or save replaces it, so a cancel affects only
     * the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request in onStartCommand; onHandleIntent checks it after a load returns and
     * before an expand starts.
     */
    private volatile boolean cancelled;

    public Audio199675_PlaylistManager() {
        super("Audio199675_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE)) {
                String statusStr =
                        prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }

        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can finish with
     * a save.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A running or pending loader is marked cancelled unless a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Written before the filename check, so an empty filename moves the status from
                // LOADING straight to ERROR_LOADING.
                writeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns, through the flag,
                    // the loader, or an expander left from an earlier expand in this instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means loadPlaylist wrote STALE, NOT_FOUND or
                        // ERROR_LOADING; that status goes out under EXTRA_STATUS so receivers can
                        // tell these cases apart.
                        if (loadedPlaylist != null) {

                            if (loadedPlaylist != null) {

                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Assigned before sendBroadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loadedPlaylist;

                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoadedIntent);
                            }

                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }

                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                writeStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through the expand.
                Playlist cPlaylist = currentPlaylist;
                if (cPlaylist != null) {

                    String expandingPlaylistId = cPlaylist.id;

                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException; callers must supply all
                    // four ids.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty; a null
                    // filename still passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before the expand began ends the request here, leaving
                    // currentPlaylist unchanged.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cPlaylist.id);
                        return;
                    } else {
                        if (cPlaylist != null) {

                            Resources resources = this.getResources();
                            if (resources != null) {

                                playlistExpander = new Playlist.PlaylistExpander(cPlaylist.id, cPlaylist.title);
                                if (playlistExpander != null) {

                                    String[] files =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // The expander receives only the id and title in its
                                    // constructor, so the remaining metadata is copied over before
                                    // expanding.
                                    playlistExpander.description = cPlaylist.description;
                                    playlistExpander.album = cPlaylist.album;
                                    playlistExpander.author = cPlaylist.author;
                                    playlistExpander.imageUrl = cPlaylist.imageUrl;

                                    // The four arrays are handed over together with the builder's
                                    // result becoming the new playlist.
                                    expandedPlaylist = playlistExpander.expand(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand discards any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            writeStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {

                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;

                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                sendBroadcast(playlistExpandedIntent);
                            }

                            // Runs after the expanded broadcast, so the status moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandingPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                writeStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename makes savePlaylist report
                // ERROR_SAVING instead of writing.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh; otherwise it returns
     * null with STALE, NOT_FOUND or ERROR_LOADING written. A cancelled load writes nothing and
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {

            try {
                // Read before load, so the time the load takes does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                    long age = currentTime - playlistFile.timestamp;

                    // if maxAgeMillisecs == 0 then the playlist wont become stale
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistFile.isCancelled()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before anything is written.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        writeStatus(PlaylistStatus.SAVING);

        // Replacing playlistFile lets a cancel intent reach this save, while onDestroy leaves it
        // alone because the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistSavedIntent);

            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Requests the service to stop after the loader and expander have been flagged.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first so broadcastError, called right after, sends this status.
     */
    private void writeStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever writeStatus stored last, so callers write the error status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(playlistErrorIntent);
    }
}
