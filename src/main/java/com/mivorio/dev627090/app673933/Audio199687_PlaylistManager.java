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
 * This service manages playlists.
 */
public class Audio199687_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Once set, cancelled stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;	
	
	/**
	 * Static, so the playlist outlives any single service instance and is shared with every caller
	 * in the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Accesses the current playlist. This will be the last one loaded or expanded.
	 * 
	 * @return The last playlist loaded or expanded. This may be null if none have been loaded or expanded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Accesses the status of the current playlist.
	 * 
	 * @param context The ContextWrapper of an Activity or Service using this service. 
	 * @return The current status of the playlist in the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Status is kept in shared preferences so other components can read it without binding;
		// UNKNOWN is returned until a status has been stored.
		PlaylistStatus response = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev627090.app673933.Audio199687.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				response = PlaylistStatus.valueOf(status);
			}
		}
		return response;
	}
	
	/**
	 * Checks whether the playlist is currently expanding.
	 * 
	 * @param context The ContextWrapper of an Activity or Service using this service. 
	 * @return true if the playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the playlist is currently loading or expanding.
	 * 
	 * @param context The ContextWrapper of an Activity or Service using this service. 
	 * @return true if the playlist is currently loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the playlist is currently saving or expanding.
	 * 
	 * @param context The ContextWrapper of an Activity or Service using this service. 
	 * @return true if the playlist is currently saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an EXPAND request can end by saving the expanded
		// playlist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Changes the current playlist in the app.
	 * 
	 * @param other The new playlist to be the current playlist.
	 */
	static void setCurrentPlaylist(Playlist other) {
		currentPlaylist = other;
	}
	
	public Audio199687_PlaylistManager() {
		super("Audio199687_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so its file write can finish; only a running or
		// pending load is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (store != null &&
			(store.isRunning() || store.isPending()))
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String cmd = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent takes intents one
			// at a time, so a queued CANCEL would only be seen after the running job ended.
			if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.action.CANCEL".equals(cmd)) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads the playlist saved under the given file name and updates the status.
	 * 
	 * @param filename the name of the file to be loaded.
	 * @param maxAgeMillis the maximum age in milliseconds. If positive, a playlist saved longer ago (or with a timestamp in the future) is not loaded.
	 * @return the loaded playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist response = null;
		
		// Stored in the field before loading so a CANCEL or onDestroy can reach it while the load
		// runs.
		store = new Playlist.PlaylistLoader();
		if (store != null) {			
			try {
				// The time is taken before loading, so time spent loading is not counted in the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.isFailed()) {
					// ERROR CASE: Returns null after setting the error status.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// With maxAgeMillis 86400000, a playlist saved two hours ago has age 7200000
					// and is FRESH; a negative age, from a future timestamp, is STALE. A
					// maxAgeMillis of zero or less skips the check.
					long age = currentTimeMillis - store.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						response = store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return response;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING without touching any
		// file.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before store is replaced so onDestroy leaves this save running.
		this.setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		try {
			if (store != null) {
				store.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(i);
				return;
			}				
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save throws an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {	
		this.status = status;
		// commit() writes synchronously, so a getStatus call from another component sees the new
		// status once this returns.
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev627090.app673933.Audio199687.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra reads the field, so callers must set the status before broadcasting.
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.action.LOAD".equals(action)) {
				// Set incoming status.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, since a cancelled load also returns null and
					// would otherwise be reported as not loaded.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(i);
						}
					}
					else {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING. A
						// load the loader reports as failed sets it to ERROR_LOADING.
						i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", this.status.name());
						i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(i);
					}
				}
			}
			else if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.action.EXPAND".equals(action)) {
				// Set incoming status.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = this.getCurrentPlaylist();
				if (playlist != null) {
					Playlist response = null;
					// Captured up front so error broadcasts can name the seed playlist.
					final String playlistId = playlist.id;
					// Each resource id defaults to 0, which names no resource, so all four must be
					// supplied for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
							"com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// Kept in the field so CANCEL and onDestroy can stop the expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] types = res
										.getStringArray(typesResId);
								// Copy info from seed playlist.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								
								// Expand the playlist.
								Playlist pl = expander.expand(files, titles,
										descriptions, types).build();
								if (pl != null) {
									response = pl;
								}
							}
						}
					}
					// Cancellation wins even if expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (response != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (response != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = response;
							i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", response.id);
							this.sendBroadcast(i);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
							savePlaylist(response, filename);
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.action.SAVE".equals(action)) {
				// Set incoming status.
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was last loaded or expanded; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = this.getCurrentPlaylist();
				String filename = intent
						.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled via onStartCommand().
			}
		}
	}
}
