/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the current one plus four
 * resource string arrays, and SAVE writes the current playlist to a file. Each outcome is recorded
 * through setStatus, both in a volatile field and in SharedPreferences, so the static query
 * methods can read progress from other components. Finished playlists go into the static
 * currentPlaylist and are announced by broadcasts. CANCEL is handled earlier, in onStartCommand on
 * the main thread, by flagging the loader and expander; onHandleIntent checks those flags once the
 * work returns.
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

public class Audio199671_PlaylistManager extends IntentService {

	/**
	 * Shared by every caller through the static accessors and replaced only after a successful
	 * load or expand, which is what EXPAND and SAVE then read.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
	 * same instance also reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	public Audio199671_PlaylistManager() {
		super("Audio199671_PlaylistManager");
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet; stored values come only from setStatus,
	 * which writes enum names that valueOf can parse back.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A running save is deliberately left alone so its file is not cut short, while a pending or
	 * running load or expansion is flagged as cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
		&& fileStore != null
		&& (fileStore.isRunning() || fileStore.isPending())
		) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only CANCEL is acted on here, so it can interrupt the intent already running on the
		// worker; every intent is still passed to super, which queues it for onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null)
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				// Defaults to one day; loadPlaylist treats zero or a negative value as no age
				// limit.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 24h
				if (filename != null && ! "".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is thrown away and no PLAYLIST_LOADED is sent.
					if (cancelled
					|| (fileStore != null && fileStore.isCancelled())
					|| (expander != null && expander.isCancelled())
					) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							broadcast.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Status here is whatever loadPlaylist set, for example STALE for an old
						// file or NOT_FOUND for a missing one, so receivers can tell the two
						// apart.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expanded = null;
					int filesId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
					// A null filename gets past the empty-string test; savePlaylist then rejects
					// it and reports ERROR_SAVING after the expansion succeeds.
					boolean saveAfterLoading = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id, title,
							// timestamps and tracks, so the built playlist keeps them and adds
							// whatever expand derives from the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.created = playlist.created;
								expander.expires = playlist.expires;
								expander.modified = playlist.modified;
								expander.tracks = playlist.tracks;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcast.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}

						// Saving starts only after PLAYLIST_EXPANDED has gone out, and it changes
						// the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterLoading) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * The time is read before load, and age is now minus the loader's timestamp; with a one-day
	 * limit, a file stamped two days earlier gives 172800000 > 86400000, so it is STALE and null
	 * is returned. A future timestamp, giving a negative age, is also stale. A cancelled load
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (! fileStore.isCancelled() && ! fileStore.isFailed()) {
					long fileMod = fileStore.timestamp;
					long age = now - fileMod;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (! fileStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Uses commit rather than apply so the new status is on disk before the method returns, and a
	 * status check made right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Any failure, whether a null playlist, a null or empty filename or an IOException, falls
	 * through to ERROR_SAVING and an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader now holds the playlist to save, and because the status is already SAVING,
			// onDestroy will not cancel it.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status with the filename and playlist id, adding each of these two only
	 * when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
