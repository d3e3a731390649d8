/*
 * Runs playlist loading, expanding and saving as queued background work inside an Android
 * IntentService, so callers start it with an action intent and learn the outcome only from
 * broadcasts. Each action updates a status that is kept both in a field and in private
 * SharedPreferences, which lets other components read it through the static getStatus helpers
 * without holding the service. The resulting playlist lives in one static field shared with the
 * rest of the app through getPlaylist and setPlaylist; loading and expanding replace it, and
 * saving writes it out. Cancellation arrives through onStartCommand on the main thread and reaches
 * the loader or expander in progress through volatile fields.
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

public class Audio199662_PlaylistManager
extends IntentService {
    /**
     * The expander built by the most recent EXPAND; kept in a field so onStartCommand and
     * onDestroy, running on the main thread, can cancel it while the worker thread is using it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared in this class, so once it is set every later LOAD or
     * EXPAND handled by the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives the service instance; this class replaces it only after a successful
     * load or expansion.
     */
    private static Playlist playlist;
    
    public Audio199662_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio199662_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the stored preference keeps whatever the
        // last instance wrote until the next setStatus.
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getPlaylist() {
        return playlist;
    }
    /**
     * Holds the loader of the current load or save; onDestroy uses status to tell the two apart
     * and leaves the loader alone while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Returns null when loading was cancelled, failed, was stale, was not found or hit an IO
     * error. On cancel the status is left as the caller set it, usually LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age below is measured from when the
                // request started rather than from when reading finished.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null without touching status, a failed one records
                // ERROR_LOADING first, and only a successful load leaves the labelled block to
                // reach the age check.
                loaded: {
                    notLoaded: {
                        if (this.loader.isCancelled()) {
                            break notLoaded;
                        }
                        if (!this.loader.isFailed()) {
                            break loaded;
                        }
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - this.loader.timestamp;
                // A maxAgeMillis of zero or less turns the check off, and a negative age, meaning
                // the saved timestamp is ahead of the clock, counts as stale. For example, with
                // the one-day default of 86,400,000 ms, a playlist saved 90,000,000 ms ago is
                // STALE and no Playlist is returned.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    result = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException notFound) {
                result = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                result = null;
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Written only through setStatus so the field and the stored preference stay in step;
     * broadcastError reads it, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status;
    static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.ERROR";
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the value that setStatus commits, so the preference file name and the key must
        // match the ones used there.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }
    
    static void setPlaylist(Playlist pl) {
    	playlist = pl;
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast; on success the status becomes SAVED and BROADCAST_PLAYLIST_SAVED
     * carries the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean success = false;
        if (pl != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                	this.setStatus(PlaylistStatus.SAVING);
                	// Replaces the loader field; onDestroy does not mark it cancelled while status
                	// is SAVING, though ACTION_CANCEL in onStartCommand still sets its state to
                	// CANCELLED.
                	this.loader = new Playlist.PlaylistLoader(pl);
                	if (this.loader != null) {
	                	try {
	                		// Only IOException is caught, so any other exception from save leaves
	                		// the status at SAVING and propagates.
	                		this.loader.save(this, filename);
	                		success = true;
	                	} catch (IOException ex) {
	                		success = false;;
	                		ex.printStackTrace();
	                	}
	                	if (success) {
	                		this.setStatus(PlaylistStatus.SAVED);
	                		// Announce to the world that the playlist has been saved
			                Intent broadcast = new Intent();
			                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                broadcast.putExtra(EXTRA_FILENAME, filename);
			                this.sendBroadcast(broadcast);
	                	}
                	} else {
                		return;
                	}
                }
            }
        }
        if (!success) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so once this returns a getStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name as the reason; the filename and playlist
     * id are added only when non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcast);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts here and in isSaving too, so during an expansion both checks return
        // true.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader in use for a save is left running; any other loader that is running or pending
        // is marked CANCELLED so loadPlaylist sees isCancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
            	this.expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a rejected request
                // passes through LOADING before ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra defaults to one day, and a value of 0 or less disables the
                // staleness check in loadPlaylist.
                long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, ageLimit);
                    // A cancel from onStartCommand, or a cancelled expander left over from an
                    // earlier EXPAND in this instance, turns the result into CANCELLED_LOADING
                    // even when pl is non-null.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (pl != null) {
                            // Announce to the world that the new playlist has been loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getPlaylist see the new one.
                            setPlaylist(pl);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcast);
                        } else {
                            // Announce to the world that the new playlist has not been loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here carries the reason: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING after a cancelled loader.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcast);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist; origId is kept because pl gets
                // replaced by the expanded result, while error broadcasts still name the original.
                Playlist pl = playlist;
                if (pl != null) {
                	
                	String origId = pl.id;
                    // Each resource-id extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException when one is missing.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; with the save extra set, savePlaylist
                    // then ends in ERROR_SAVING after the EXPANDED broadcast.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                        	expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        	if (expander != null) {
		                        String[] files = resources.getStringArray(fileResId);
		                        String[] titles = resources.getStringArray(titleResId);
		                        String[] descriptions = resources.getStringArray(descriptionResId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResId);
		                        Playlist.PlaylistExpander target = this.expander;
		                        // Playback settings are copied from the old playlist so the
		                        // expanded one keeps its shuffle and repeat modes, current index
		                        // and position.
		                        target.shuffleMode = pl.shuffleMode;
		                        target.repeatMode = pl.repeatMode;
		                        target.currentIndex = pl.currentIndex;
		                        target.currentPosition = pl.currentPosition;
		                        pl = target.expand(files, titles, descriptions, trackTypes).build();
                        	} else {
                        		pl = null;
                        	}
                        } else {
                            pl = null;
                        }
                    }
                    // The expander is checked after expand returns, so a cancel during expansion
                    // discards the result and reports CANCELLED_EXPANDING with the original id.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (pl != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (pl != null) {
                                // Announce to the world that the new playlist has been expanded
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setPlaylist(pl);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                this.sendBroadcast(broadcast);
                            }
                            if (save) {
                                // Saving moves the status on from EXPANDED to SAVING and then to
                                // SAVED or ERROR_SAVING.
                                this.savePlaylist(pl, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, origId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, origId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and a null shared playlist ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist pl = playlist;
                this.savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                	this.expander.cancel();
                }
                // stopSelf without a start id asks the service to stop regardless of other queued
                // intents, and onDestroy then cancels the loader and expander again.
                this.stopSelf();
            }
        }
        // A cancel intent is still passed to super, which queues it; onHandleIntent does nothing
        // for ACTION_CANCEL.
        return super.onStartCommand(intent, startFlags, startId);
    }
}
