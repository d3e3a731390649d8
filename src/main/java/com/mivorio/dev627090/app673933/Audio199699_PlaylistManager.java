/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome with a broadcast carrying the filename,
 * playlist id or status name. Loaded and expanded playlists go into the static currentPlaylist,
 * which EXPAND uses as its source and SAVE writes out, so a LOAD or setCurrentPlaylist call must
 * come first. Every status change goes through setStatus, which also stores the status name in
 * private SharedPreferences so the static query methods can read it from any context. A CANCEL
 * intent is caught in onStartCommand and flags the running loader or expander, which the worker
 * checks after each step.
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

/**
 * <p>An <code>IntentService</code> to load and expand <code>Playlists</code>
 * and save them for future loading.</p>
 * 
 * <p>When a playlist is loaded, a <code>broadcast</code> is sent out so that
 * it can be received by activities and used.</p>
 * 
 * <p>When a playlist has been expanded, or saved, broadcasts are sent as well.</p>
 */
public class Audio199699_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and callers; it is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written by the worker thread in onHandleIntent and read or changed
	 * by onStartCommand and onDestroy on the main thread, so each thread sees the other's latest
	 * value.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the value stored in
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio199699_PlaylistManager() {
		super("Audio199699_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * <p>Load and return the playlist with the specified name.</p>
	 * 
	 * <p>If there is an error loading the playlist, <code>null</code> is returned.</p>
	 * 
	 * @param playlist Name of the playlist to load.
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(String playlist, long maxAgeMilliSecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// towards the age.
				long now = System.currentTimeMillis();
				loader.load(this, playlist);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					
					// No max age, or within max age;
					if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Too old; not treated as an error;
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) { // Don't consider no saved playlist an error;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Reads the status last committed by setStatus, so it works from any component without a
	 * reference to the service; it returns UNKNOWN if none has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			if(sharedPrefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING before touching storage.
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename; an
	 * IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String savePlaylist) {
		if(p == null || savePlaylist == null || "".equals(savePlaylist)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylist, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so onStartCommand and onDestroy see the loader that is
			// saving.
			loader = new Playlist.PlaylistLoader(p);
			if(loader != null) {
				try {
					loader.save(this, savePlaylist);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", savePlaylist);
					sendBroadcast(savedIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savePlaylist, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so getStatus callers see the new value as soon as this
	 * returns. The field is set first because broadcastError and the broadcasts read it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra tells receivers which step failed, so callers set the status before calling
	 * this. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent badIntent = new Intent();
		badIntent.setAction("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.broadcast.ERROR");
		badIntent.addCategory(Intent.CATEGORY_DEFAULT);
		badIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			badIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
		if(id != null)
			badIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(badIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while a save is running. Otherwise a running or pending loader
		// is marked CANCELLED and an active expander is cancelled, so the worker's checks after
		// each step see it.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			// LOAD: a missing or empty filename gives ERROR_LOADING, and the maximum age defaults
			// to one day.
			if ("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(playlistFile != null && !"".equals(playlistFile)) {
					Playlist p = loadPlaylist(playlistFile, maxAge);
					// Cancellation is checked after loading, through the flag, the loader and any
					// expander kept from an earlier request. Any of these turns the request into
					// CANCELLED_LOADING, even when a playlist was read.
					if(!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if(p != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers can read the new playlist
							// through getCurrentPlaylist.
							currentPlaylist = p;
							loadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", playlistFile);
							sendBroadcast(loadedIntent);
						}
						else {
							// Covers STALE, NOT_FOUND, ERROR_LOADING and a load that stopped
							// without failing; the STATUS extra tells these apart.
							Intent badIntent = new Intent();
							badIntent.setAction("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							badIntent.addCategory(Intent.CATEGORY_DEFAULT);
							badIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
							badIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", playlistFile);
							sendBroadcast(badIntent);
						}
					}
					else{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			}

			else if ("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if(source != null) {
					String sourceId = source.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylist = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
					// An absent name still passes this test, so with SAVE_AFTER_EXPANDING true,
					// savePlaylist receives null and reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(savePlaylist) &&
							intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if(source != null){
						final Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = source.description;
								expander.copyright = source.copyright;
								expander.author = source.author;
								expander.imageUrl = source.imageUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander's cancel flag takes priority over a built result, so a CANCEL
					// during expansion discards the result.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source and is what a later SAVE
							// writes.
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
						// then SAVED or an error.
						if(saveAfter) {
							savePlaylist(expanded, savePlaylist);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.action.SAVE".equals(action)) {
				// Writes currentPlaylist, so the request fails with ERROR_SAVING if nothing has
				// been loaded or expanded yet.
				setStatus(PlaylistStatus.SAVING);
				final String savePlaylist = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, savePlaylist);
			}

			else if ("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while the worker may be busy, so CANCEL takes effect at
			// once instead of waiting in the queue. The intent still goes to super, which queues
			// it, and the worker later does nothing with it.
			if("com.mivorio.dev627090.app673933.Audio199699.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
