/*
 * Runs playlist jobs, queued as intents, on the IntentService worker thread. ACTION_LOAD reads a
 * playlist file and checks its age. ACTION_EXPAND builds a new playlist from the current one plus
 * four string-array resources. ACTION_SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static helpers can report progress from any context without a reference to the service. Results
 * pass through the static currentPlaylist, which a load or expand replaces and a save reads, and
 * each outcome is announced by a broadcast carrying a file name or a playlist id.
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

/** Manages a playlist in a background thread.
 * 
 * The class loads, expands and saves the playlist from a background thread.
 * 
 * Also it manages a state (status), kept in the shared preferences, which can be read 
 * through the static helpers to check the working status of PlaylistManager 
 */
public class Audio199705_PlaylistManager extends IntentService {
    //------------------------------------------------------------------
    //---------------------------- Constants ---------------------------
    //------------------------------------------------------------------
    
    public static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.action.EXPAND";
    /**
     * Actions are matched with equals against the intent action in onStartCommand and
     * onHandleIntent; an intent with any other action is queued but does nothing.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.action.CANCEL";
    
    /**
     * Extras are read by onHandleIntent or written into broadcasts; the four *_RES_ID extras must
     * name string-array resources and default to 0 when absent.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name(), so a receiver can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; when absent it is one day, and zero or a negative value turns the age check
     * in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT, so receivers filtering on these actions must
     * accept that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199705.PlaylistManager.broadcast.ERROR";
    
    /**
     * Preferences file and key that hold the last status name; setStatus writes it and getStatus
     * reads it, so the value outlives the service instance.
     */
    public static final String PREFS_NAME ="com.mivorio.dev627090.app673933.Audio199705.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";
    
    //------------------------------------------------------------------
    //---------------------------- Data --------------------------------
    //------------------------------------------------------------------
    
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread by onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the most recent loader and expander so a cancel can reach the one in progress; each
     * load or save replaces playlistLoader, and each expand replaces playlistExpander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL and never reset, so within one instance every later load or expand
     * also reports as cancelled.
     */
    private volatile boolean cancelled;
    
    
    //------------------------------------------------------------------
    //------------------------------ Code ------------------------------
    //------------------------------------------------------------------
    
    public Audio199705_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Audio199705_PlaylistManager");
    }
    
    /**
     * Gets current playlist
     *
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it outlives any service instance; the worker thread and other
        // callers read and write it without locking.
        return currentPlaylist;
    }
    
    /**
     * Gets the manager status
     *
     * @param context
     * @return manager status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setStatus only ever stores name() values.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        // Like the helpers below, this reads the stored status, so it reflects the last setStatus
        // even after the service has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Indicates if the manager is loading or expanding
     *
     * @param context
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || ((status == PlaylistStatus.EXPANDING)));
    }
    
    /**
     * Sets current playlist
     *
     * @param queue
     */
    static void setCurrentPlaylist(Playlist queue) {
        currentPlaylist = queue;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier job.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by writing its state directly; the expander has its own
                // cancel method.
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // The job in progress is not interrupted; it sees the flags set above when it
                // checks them after loading or before expanding.
                stopSelf();
            }
        }
        
        // The cancel intent is still passed to super, so it is queued too and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so that a write under way is not cut short; in
        // any other status, a pending or running loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Loads the playlist from the specified file. Status can be:
     * - FRESH
     * - STALE
     * - NOT_FOUND
     * - ERROR_LOADING
     * 
     */
    private Playlist loadPlaylist(String filename, long maxMillisecondsOld) {
        // Returns a playlist only when the load succeeds and the file is fresh; every other
        // outcome returns null and leaves the reason in status.
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // ts is taken before the load, so the age is measured from when loading started.
                long ts = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load that throws nothing sets no status here, so the
                // status stays LOADING and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: a saved timestamp 1,000 ms before ts gives msOld 1000, which is
                    // FRESH under the one-day default of 86,400,000. A timestamp later than ts
                    // gives a negative age, which is STALE unless the check is off.
                    long msOld =  ts - playlistLoader.timestamp;
                    if (maxMillisecondsOld <= 0 || (msOld >= 0 && msOld <= maxMillisecondsOld)) {
                        // The playlist is built from the loader only when the file is fresh; a
                        // stale file is read but not returned.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else    
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.isFailed()) {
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
     * Saves the playlist to the specified file. Status can be:
     * - SAVING
     * - SAVED
     * - ERROR_SAVING
     */
    private void savePlaylist(Playlist playlist, String file) {
        // startedSaving stays true only when the save returns without an IOException. A null
        // playlist, a null or empty file name and a thrown IOException all leave it false, and
        // each of those ends in ERROR_SAVING plus an error broadcast.
        boolean startedSaving = false;  
        
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            startedSaving = true;
            
            // A loader built around the playlist does the writing and replaces playlistLoader, so
            // onDestroy finds it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    if (false) throw new IOException();
                    playlistLoader.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast SAVED event
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The SAVED broadcast carries only the file name, not a playlist id.
                    i.putExtra(EXTRA_FILENAME, file);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    startedSaving = false;
                }
            }
        }

        if (!startedSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error intent carries the status name, here ERROR_SAVING, and the file name
            // unless that is null.
            broadcastError(file, null);
        }
    }

    /**
     * Sets the status
     * 
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first and the preference second; commit writes synchronously, so
        // getStatus elsewhere sees the new value once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error message
     * 
     * @param filename File name
     */
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field, so every caller sets the status before calling this; a null file
        // name or playlist id is left out of the intent.
        Intent i = new Intent();
        
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        sendBroadcast(i);
    }
    
    /**
    * Executed in a background thread. 
    * 
    */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time in arrival order, so a load, an expand
        // and a save queued together run in that order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so an empty name shows LOADING
                // briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxMillisecondsOld = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxMillisecondsOld);
                    
                    // Cancellation is checked after the load whatever loadPlaylist returned, so a
                    // cancel turns a FRESH or STALE result into CANCELLED_LOADING. Any
                    // playlistExpander seen here can only be left over from an earlier
                    // ACTION_EXPAND in this instance.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                           if (playlist != null) {
                               Intent i = new Intent();
                               i.setAction(BROADCAST_PLAYLIST_LOADED);
                               i.addCategory(Intent.CATEGORY_DEFAULT);
                               
                               // The loaded playlist becomes the shared current playlist only on
                               // success, and it is stored before the broadcast is sent.
                               currentPlaylist = playlist;    
                               i.putExtra(EXTRA_FILENAME, filename);
                               sendBroadcast(i);
                           }
                        }
                        else {
                            // Broadcast what happened while loading the saved playlist
                            Intent i = new Intent();
                            // The status was set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING if the serializer was cancelled without throwing.
                            // FRESH never appears here because a FRESH load returns a playlist.
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                }
                else {
                    // Reached for a null or empty file name; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                // The local variable shadows the static field and fixes the source playlist for
                // this run, even if setCurrentPlaylist is called meanwhile.
                Playlist currentPlaylist = Audio199705_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The id is captured here so error broadcasts can still name the source
                    // playlist.
                    String playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, so saveAfterExpanding can be true with
                    // no file; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileToSave)) 
                    	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // do-while(false) lets each failing step break out to the result checks below
                    // with playlist still null, which ends in ERROR_EXPANDING.
                    do {
                        // A cancel flagged before the work starts returns at once with
                        // CANCELLED_EXPANDING and skips any save.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        }
                        
                        if (currentPlaylist == null) break;
                        
                        Resources rsc = getResources();
                        if (rsc == null) break;
                        
                        // Each expand creates a new expander and publishes it in playlistExpander,
                        // so onStartCommand and onDestroy can cancel it.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if (playlistExpander == null) break;

                        // Get parameters
                        String[] filenames = rsc.getStringArray(filesArrayResId);
                        String[] titles = rsc.getStringArray(titlesArrayResId);
                        String[] descriptions = rsc.getStringArray(descriptionsArrayResId);
                        String[] trackTypes = rsc.getStringArray(trackTypesArrayResId);

                        // Setup the expander
                        playlistExpander.author = currentPlaylist.author;
                        // The new playlist inherits the current playlist's metadata through these
                        // fields, which are set before expand runs.
                        playlistExpander.copyright = currentPlaylist.copyright;
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.imageUrl = currentPlaylist.imageUrl;

                        // Expand
                        playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                    } while(false);
                    
                    // If the expander has been cancelled the playlist could have some problems
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers calling getCurrentPlaylist already see
                                // it.
                                Audio199705_PlaylistManager.setCurrentPlaylist(playlist);    
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(i);
                            }
                            
                            // The save runs in the same job, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, fileToSave);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; with no current
                // playlist or no file name it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio199705_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handle in onStartCommand()
            }
        }
    }
}
