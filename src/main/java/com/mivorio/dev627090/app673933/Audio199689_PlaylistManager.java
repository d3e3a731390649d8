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

/**
 * A service for loading, expanding and saving playlists in a background thread. Progress is reported through
 * broadcasts and through a status kept in shared preferences.
 */
public class Audio199689_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extras for loading and expanding, and broadcast extras
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
	
	/**
	 * Touched by both the worker thread and the main thread (onStartCommand, onDestroy), hence
	 * volatile. storage is replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by every instance and by static callers. It changes only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio199689_PlaylistManager(){
		// The name passed to IntentService names its single worker thread, which handles intents
		// one at a time in arrival order.
		super("Audio199689_PlaylistManager");
	}
	
	/**
	 * @return {@link Playlist} that was most recently loaded or expanded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @param pl {@link Playlist} to make accessible via the PlaylistManager
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Check if this IntentService is expanding a playlist currently
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if this {@link IntentService} is doing any loading or expanding of playlists
	 * @param context
	 * @return true if either of loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while saving or expanding. An expand with saving requested moves from EXPANDING to
	 * SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Retrieve the current status of the PlaylistManager from shared preferences
	 * @return {@link PlaylistStatus} reflecting the current state of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key or preferences object yields UNKNOWN. valueOf throws for any stored text
		// that is not a constant name, so renaming a PlaylistStatus constant breaks values already
		// stored.
		if (preferences != null && preferences.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	/**
	 * Write the supplied {@link PlaylistStatus} status to shared preferences in order to allow status to be communicated
	 * back when called through {@link #readStatus(ContextWrapper)}
	 * @param status
	 */
	private void writeStatus(PlaylistStatus status) {
		// The field is set first so broadcasts sent on this thread carry the new status. The file
		// name and the "STATUS" key must match readStatus.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the status
				// once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error in a load, expand, or save operation involving a playlist
	 * @param filename file name of the loaded file 
	 * @param playlistId id of the {@link Playlist} involved in the operation
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed or was cancelled. Filename and id
		// are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override 
	public void onCreate() { 
		super.onCreate(); 
	} 
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	//. Default: one day
                if (filename == null || "".equals(filename)) {
                	writeStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // Leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, or LOADING if the
                // loader was cancelled.
                Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
	                /*
	                 * A cancel request may have come in while the loader was running
	                 */
                if (cancelled || storage != null && storage.isCancelled() 
                		|| expander != null && expander.isCancelled()
                       ) {
                	// Overrides the status loadPlaylist wrote. currentPlaylist keeps its previous
                	// value.
                	writeStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else if (pl == null) {
                	// There is no playlist, and the status extra says why, for example STALE or
                	// NOT_FOUND.
                	Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		sendBroadcast(broadcastIntent);
                } else if (pl != null) {
                	//If loading wasn't cancelled, broadcast PLAYLIST_LOADED
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Set before sending so receivers calling getCurrentPlaylist get the new
            		// playlist. Status stays FRESH.
            		currentPlaylist = pl;
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		sendBroadcast(broadcastIntent);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	writeStatus(PlaylistStatus.EXPANDING);
            	// Read once so a later change to currentPlaylist does not alter the source of this
            	// expansion.
            	final Playlist pl = currentPlaylist;
            	if (pl != null) {
	            	String playlistId = pl.id;
	            	// All four array ids must be supplied. The default 0 names no resource, and
	            	// getStringArray throws for it.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns saving off. A null one still reaches savePlaylist,
	                // which records ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist expandedPlaylist = null;
	                if (cancelled) {
	                	writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, pl.id);
	                	return;
	                } else {
	                	Resources r = getResources();
	                	if (r != null) {
	                		expander = new Playlist.PlaylistExpander(pl.id, pl.title);
	                		if (expander != null) {
			                	String[] files = r.getStringArray(filesResId);
			                	String[] titles = r.getStringArray(titlesResId);
			                	String[] descriptions = r.getStringArray(descsResId);
			                	String[] types = r.getStringArray(trackTypesResId);
			                	//Copy the remaining playlist details to the expanded playlist
			                	expander.author = pl.author;
			                	expander.link = pl.link;
			                	expander.description = pl.description;
			                	expander.imageUrl = pl.imageUrl;
			                	expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
	                		}
		                }
	                }
	                	
                	// A cancel from onStartCommand can arrive while expand() runs. The built
                	// playlist is then discarded and currentPlaylist is left as it was.
                	if (expander != null && expander.isCancelled()) {
                		//User cancelled expanding
                		writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
                	} else if (expandedPlaylist != null) {
                		writeStatus(PlaylistStatus.EXPANDED);
	                	if (expandedPlaylist != null) {
		                	//If expanding wasn't cancelled, broadcast PLAYLIST_EXPANDED
		            		Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replaces the source playlist, so a later ACTION_SAVE writes the
		            		// expanded version.
		            		currentPlaylist = expandedPlaylist;
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            		sendBroadcast(broadcastIntent);
	                	}
	                	// Runs after the EXPANDED broadcast. savePlaylist then moves status to
	                	// SAVING, and then to SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding) {
	                		savePlaylist(expandedPlaylist, filename);
	                	}
                	}
                	else {
                		writeStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
                	}
	            }
                else {	//. pl == null
                	writeStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	writeStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. With none, or without a filename, the result
                // is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	/*
            	 * Cancelling is handled in onStartCommand, which sets the cancelled flag and stops the service.
            	 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches a load or
    	// expand that is already running instead of waiting behind it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    	    cancelled = true;
    	    if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	    if (expander != null) {
    	        expander.cancel();
            }
    	    stopSelf();
    	}
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {	//. A save in progress is not cancelled
    		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// Unlike the loader, the expander is cancelled whatever the status.
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
	 * Load a {@link Playlist} from the stated file name, updating the status on failure or when the saved copy is too old.
	 * @param filename Name of the file containing the saved playlist
	 * @param maxAgeMillisecs Maximum age of the saved playlist; 0 or less for no limit
	 * @return {@link Playlist} loaded from the stated file, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		//. Try to load the file
		storage = new Playlist.PlaylistLoader();
	    if (storage != null) {
	    	try {
		        // Captured before loading, so the age counts from when the request began.
		        long now = System.currentTimeMillis();
		    	storage.load(this, filename);
		        if (!storage.isCancelled() && !storage.isFailed()) {
		    		//. The saved playlist is stale if it is older than the maximum age
		    	    long age = now - storage.timestamp;
		    	    // With the one-day default of 86,400,000 ms, a copy saved 90,000,000 ms
		    	    // earlier is stale and is not returned. A timestamp in the future also counts
		    	    // as stale, and a limit of 0 or less skips the check.
		    	    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		    	    	writeStatus(PlaylistStatus.STALE);
		    	    }
		    	    else {
		    	        playlist = storage.getPlaylist(this);
		    	        writeStatus(PlaylistStatus.FRESH);
		    	    }
	        	} else if (storage.isFailed()) {
	        		writeStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	    	} catch (FileNotFoundException e) {
	    		// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
	    		// rather than ERROR_LOADING.
	    		writeStatus(PlaylistStatus.NOT_FOUND);
	    		return null;
	    	} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
    	return playlist;
	}
	
	/**
	 * Save the supplied {@link Playlist} to the named file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		//. Save the playlist to persistent storage
		writeStatus(PlaylistStatus.SAVING);
		// Replaces the loader. onDestroy leaves this one running while status is SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			writeStatus(PlaylistStatus.SAVED);
			//. Let listeners know the playlist has been saved
        	Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
}
